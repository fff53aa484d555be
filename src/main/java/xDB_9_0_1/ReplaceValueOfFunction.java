package xDB_9_0_1;

/**
 * xdb:replace-value-of($node, $value): replaces the string value of a node; an element's
 * content becomes a single text node. The atomized value is joined with single spaces. The
 * replacement is recorded as a pending update; the call returns the empty sequence.
 */
public class ReplaceValueOfFunction extends TypedFunction {
    private static final SequenceType[] ARG_TYPES = { SequenceType.NODE_ONE,
            SequenceType.ofSchemaTypeCardinality((short) 348, (short) 1) };

    public boolean acceptsArgCount(int nargs) {
        return nargs == 2;
    }

    @Override
    public ResultSequence evaluate(XQueryStackTraceElementImpl info, XQueryContext context, boolean ordered, ResultSequence[] args) {
        StoredNode node = args[0].nextItem().getNode();
        StringBuilder value = new StringBuilder();
        for (Item item = args[1].nextItem(); item != null; item = args[1].nextItem()) {
            if (value.length() > 0) {
                value.append(' ');
            }
            value.append(item.asString());
        }
        context.addModification(new Modifications.ReplaceValueModification(info, node, value.toString()), info);
        return new EmptyNodeIterator(info);
    }

    public SequenceType getSignature() {
        return SequenceType.ofSchemaTypeCardinality((short) 350, (short) 4);
    }

    public boolean isUpdating() {
        return true;
    }

    @Override
    public SequenceType[] getArgumentTypes(int argc) {
        return ARG_TYPES;
    }
}
