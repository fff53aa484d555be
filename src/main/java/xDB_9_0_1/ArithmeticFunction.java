package xDB_9_0_1;

/**
 * Binary arithmetic operator on two values of one type: numeric values (type 450), or
 * yearMonthDuration (345) and dayTimeDuration (346) values for the additions and subtractions.
 * The operation code is add 0, subtract 1, multiply 2, divide 3, integer-divide 4, mod 5; the
 * work itself is done by the first operand's own arithmetic.
 */
public class ArithmeticFunction extends FunctionCallExpr {
    private final short operation;
    private final SequenceType[] argTypes;
    private final SequenceType resultType;

    public ArithmeticFunction(short operation, short type) {
        this.operation = operation;
        SequenceType argType = SequenceType.ofSchemaType(type);
        this.argTypes = new SequenceType[] { argType, argType };
        this.resultType = argType;
    }

    public boolean acceptsArgCount(int nargs) {
        return nargs == 2;
    }

    @Override
    public Item compute(XQueryStackTraceElementImpl info, XQueryContext context, Item[] args) {
        switch (operation) {
            case 0:
                return args[0].plus(info, args[1]);
            case 1:
                return args[0].minus(info, args[1]);
            case 2:
                return args[0].multiply(info, args[1]);
            case 3:
                return args[0].divide(info, args[1]);
            case 4:
                return args[0].integerDivide(info, args[1]);
            case 5:
                return args[0].modulo(info, args[1]);
            default:
                throw new IllegalStateException("unknown arithmetic operation " + operation);
        }
    }

    public SequenceType getSignature() {
        return resultType;
    }

    @Override
    public SequenceType[] getArgumentTypes(int argc) {
        return argTypes;
    }
}
