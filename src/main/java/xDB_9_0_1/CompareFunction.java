package xDB_9_0_1;

/**
 * Divides a yearMonthDuration by a number (op:divide-yearMonthDuration).
 */
public class CompareFunction extends FunctionCallExpr {
    private static final SequenceType[] ARG_TYPES = { SequenceType.ofSchemaType((short) 345), SequenceType.ofSchemaType((short) 303) };

    public boolean acceptsArgCount(int nargs) {
        return nargs == 2;
    }

    @Override
    public Item compute(XQueryStackTraceElementImpl info, XQueryContext context, Item[] args) {
        return args[0].divide(info, args[1]);
    }

    public SequenceType getSignature() {
        return SequenceType.ofSchemaType((short) 345);
    }

    @Override
    public SequenceType[] getArgumentTypes(int argc) {
        return ARG_TYPES;
    }
}
