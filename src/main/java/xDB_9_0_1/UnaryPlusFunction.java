package xDB_9_0_1;

/**
 * Unary plus on a numeric value (op:numeric-unary-plus): the value itself, promoted from untyped input.
 */
public class UnaryPlusFunction extends FunctionCallExpr {
    private static final SequenceType[] ARG_TYPES = { SequenceType.ofSchemaType((short) 450) };

    public boolean acceptsArgCount(int nargs) {
        return nargs == 1;
    }

    @Override
    public Item compute(XQueryStackTraceElementImpl info, XQueryContext context, Item[] args) {
        return args[0].unaryPlus();
    }

    public SequenceType getSignature() {
        return SequenceType.ofSchemaType((short) 450);
    }

    @Override
    public SequenceType[] getArgumentTypes(int argc) {
        return ARG_TYPES;
    }
}
