package xDB_9_0_1;

import java.util.ArrayList;

/**
 * xdb:insert-before, xdb:insert-after, xdb:insert-into-as-first and xdb:insert-into(-as-last):
 * inserts the content given as second argument relative to the node given as first argument.
 * The position is the constructor's code: before 0, after 1, as first child 2, as last child 3.
 * The content is copied into the anchor's document the way an insert expression builds it; the
 * insertion itself is recorded as a pending update and the call returns the empty sequence.
 */
public class InsertFunction extends TypedFunction {
    private static final SequenceType[] ARG_TYPES = { SequenceType.NODE_ONE, SequenceType.ITEM_ZERO_OR_MORE };

    private final short position;

    public InsertFunction(short position) {
        this.position = position;
    }

    public boolean acceptsArgCount(int nargs) {
        return nargs == 2;
    }

    @Override
    public ResultSequence evaluate(XQueryStackTraceElementImpl info, XQueryContext context, boolean ordered, ResultSequence[] args) {
        StoredNode anchor = args[0].nextItem().getNode();
        ElementConstructor.ElementContentResult content = new ElementConstructor.ElementContentResult(context, args[1],
                anchor.getDocument(), true);
        ArrayList<StoredNode> nodes = new ArrayList<StoredNode>();
        for (Item item = content.nextItem(); item != null; item = content.nextItem()) {
            nodes.add(item.getNode());
        }
        context.addModification(new Modifications.InsertModification(info, position, anchor, nodes), info);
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
