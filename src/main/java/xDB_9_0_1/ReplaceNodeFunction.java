/*
 * evaluate takes the one target node and builds the new content through ElementConstructor's
 * content evaluation for the target's owner document. It collects the resulting nodes into a list
 * and registers a single ReplaceNodeModification with the context. isUpdating marks the call as an
 * updating expression.
 */
package xDB_9_0_1;

import java.util.ArrayList;

/**
 * xdb:replace($node, $content): replaces a node by the content, copied into the node's
 * document. The replacement is recorded as a pending update; the call returns the empty
 * sequence.
 */
public class ReplaceNodeFunction extends TypedFunction {
    private static final SequenceType[] ARG_TYPES = { SequenceType.NODE_ONE, SequenceType.ITEM_ZERO_OR_MORE };

    public boolean acceptsArgCount(int nargs) {
        return nargs == 2;
    }

    @Override
    public ResultSequence evaluate(XQueryStackTraceElementImpl info, XQueryContext context, boolean ordered, ResultSequence[] args) {
        StoredNode node = args[0].nextItem().getNode();
        ElementConstructor.ElementContentResult content = new ElementConstructor.ElementContentResult(context, args[1],
                node.getOwnerDocument(), true);
        ArrayList<StoredNode> nodes = new ArrayList<StoredNode>();
        // The content is drained in full here, so the modification holds a fixed list of nodes.
        // Empty content gives an empty list.
        for (Item item = content.nextItem(); item != null; item = content.nextItem()) {
            nodes.add(item.getNode());
        }
        // The node is not changed yet. The modification waits in the context until the pending
        // updates are applied.
        context.addModification(new Modifications.ReplaceNodeModification(info, node, nodes), info);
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
