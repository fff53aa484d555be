package xDB_9_0_1;

/**
 * fn:string: the string value of the argument; the empty sequence gives "".
 */
public class StringFunction extends FunctionCallExpr {
    private static final SequenceType[] ARG_TYPES = { SequenceType.ITEM_OPTIONAL };

    public boolean acceptsArgCount(int nargs) {
        return nargs == 1;
    }

    @Override
    public Item compute(XQueryStackTraceElementImpl info, XQueryContext context, Item[] args) {
        // The string value of a node, or the canonical form of an atomic value.
        return new StringAtomicValue(args[0] == null ? "" : args[0].asString());
    }

    @Override
    public boolean acceptsNullArgs() {
        return false;
    }

    public SequenceType getSignature() {
        return SequenceType.ofSchemaType((short) 318);
    }

    @Override
    public SequenceType[] getArgumentTypes(int argc) {
        return ARG_TYPES;
    }
}
