/*
 * Deletes nodes in two phases. evaluate drains the one argument into a list of stored nodes,
 * records a RemoveModification with the context and returns an empty sequence. apply later
 * detaches each node: attributes leave their owner element, documents and node types 201 or 203
 * leave their owning library, and all other nodes leave their parent.
 */
package xDB_9_0_1;

import java.util.ArrayList;
import java.util.Collection;

import org.w3c.dom.Node;

/**
 * An internal deletion function.
 * It accepts the input sequence of nodes that should be deleted and registers their removal as a modification.
 */
public class RemoveNodesFunction extends TypedFunction {
    private SequenceType[] argTypes = new SequenceType[] {SequenceType.NODE_ZERO_OR_MORE};

    @Override
    public ResultSequence evaluate(XQueryStackTraceElementImpl position, XQueryContext context, boolean canLazy, ResultSequence[] args) {
        ArrayList<StoredNode> nodes = new ArrayList<>();
        // Items are taken until nextItem returns null; an empty sequence still registers a
        // modification, holding an empty list.
        for (Item value = args[0].nextItem(); value != null; value = args[0].nextItem()) {
            StoredNode node = value.getNode();
            nodes.add(node);
        }
        // Nothing is removed during evaluation; the modification is handed to the context together
        // with the call position.
        context.addModification(new RemoveModification(nodes), position);
        return new EmptyNodeIterator(position);
    }

    public boolean acceptsArgCount(int count) {
        return count == 1;
    }

    public SequenceType getSignature() {
        return SequenceType.ITEM_ZERO_OR_MORE;
    }

    static class RemoveModification extends Modification {
        private final Collection<StoredNode> nodes;

        public RemoveModification(Collection<StoredNode> nodes) {
            this.nodes = nodes;
        }

        @Override
        public Collection<? extends StoredNode> getNodes() {
            return nodes;
        }

        /* ------------------------------------------------------------------------ */
        @Override
        public void apply(PendingUpdates.ModificationState modState) {
            for (StoredNode node : nodes) {
                switch (node.getNodeType()) {
                    case Node.ATTRIBUTE_NODE: {
                        // An attribute without an owner element skips the detach but is still
                        // passed to modState.removeNode.
                        if (((StoredAttribute) node).getOwnerElement() != null)
                            ((StoredAttribute) node).getOwnerElement().removeAttributeNode((StoredAttribute) node);
                        modState.removeNode(3, node);
                        break;
                    }
                    case Node.DOCUMENT_NODE:
                    case 201:
                    case 203:
                        // removed from the library that owns it
                        if (((AbstractNode) node).getOwnerLibrary() != null)
                            ((AbstractNode) node).getOwnerLibrary().detachChild((Node)node);
                        break;
                    default: {
                        // A node without a parent is left unchanged and nothing is recorded for
                        // it.
                        StoredNode parent = node.getParent();
                        if (parent != null) {
                            parent.removeChildNode(node);
                            // After losing a child, only a document parent is recorded with
                            // modState.
                            if (parent.getNodeType() == Node.DOCUMENT_NODE) {
                                modState.addNode(4, parent);
                            }
                        }
                    }
                }
            }
        }

        @Override
        public int getOrder() {
            return 4;
        }
    }

    @Override
    public SequenceType[] getArgumentTypes(int argscount) {
        return argTypes;
    }

    @Override
    public boolean isUpdating() {
        return true;
    }

}
