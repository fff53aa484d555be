package xDB_9_0_1;

/**
 * fn:string-length: the number of characters of the argument; the empty sequence gives 0.
 */
public class StringLengthFunction extends FunctionCallExpr {
    private static final SequenceType[] ARG_TYPES = { SequenceType.ofSchemaTypeCardinality((short) 318, (short) 3) };

    public boolean acceptsArgCount(int nargs) {
        return nargs == 1;
    }

    @Override
    public Item compute(XQueryStackTraceElementImpl info, XQueryContext context, Item[] args) {
        if (args[0] == null) {
            return new IntegerValue(0);
        }
        // Counted in characters (code points), not in UTF-16 units.
        String s = args[0].asString();
        return new IntegerValue(s.codePointCount(0, s.length()));
    }

    @Override
    public boolean acceptsNullArgs() {
        return false;
    }

    public SequenceType getSignature() {
        return SequenceType.ofSchemaType((short) 305);
    }

    @Override
    public SequenceType[] getArgumentTypes(int argc) {
        return ARG_TYPES;
    }
}
