/*
 * Implements unary minus on one argument. Type codes 303, 302 and 304 give a negated double, float
 * and decimal. Code 305 gives a negated integer. Every other value is converted with asDouble and
 * negated as a double.
 */
package xDB_9_0_1;

public class NegateFunction extends FunctionCallExpr {

    private static final SequenceType[] argTypes = {
        SequenceType.ofSchemaType((short) 450)
    };

    public boolean acceptsArgCount(int nargs) {
        return nargs == 1;
    }

    @Override
    public Item compute(XQueryStackTraceElementImpl info, XQueryContext context, Item[] args) {
        short type = args[0].getTypeCode();
        if (type == 303) {
            return new DoubleValue(-args[0].asDouble());
        } else if (type == 302) {
            return new FloatValue(-args[0].asFloat());
        } else if (type == 304) {
            return new DecimalValue(args[0].asDecimal().negate());
        } else if (type == 305) {
            // The integer branch reuses this variable to pass the argument's getNodeType() result
            // to IntegerValue, so the result carries that code rather than 305.
            type = args[0].getNodeType();
            return new IntegerValue(args[0].asInteger().negate(), type);
        } else {
            // Try to cast to double
            return new DoubleValue(-args[0].asDouble());
        }
    }

    public SequenceType getSignature() {
        return SequenceType.ofSchemaType((short) 450);
    }

    @Override
    public SequenceType[] getArgumentTypes(int argc) {
        return argTypes;
    }
}
