package xDB_9_0_1;

/**
 * op:to: the integers from the first operand up to the second, both included.
 */
public class RangeFunction implements FunctionDefinition {
    public ResultSequence createResult(XQueryStackTraceElementImpl info, XQueryContext context, boolean ordered, AbstractFunction[] args) {
        return new RangeExpression.ToSequenceResult(info, context, args[0], args[1]);
    }

    public boolean acceptsArgCount(int argc) {
        return argc == 2;
    }

    public SequenceType getSignature() {
        return SequenceType.ofSchemaTypeCardinality((short) 305, (short) 1);
    }


    public boolean isUpdating() {
        return false;
    }
}
