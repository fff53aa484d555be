package xDB_9_0_1;

import java.util.Arrays;
import java.util.Collection;

import org.w3c.dom.Node;

/**
 * xdb:move($node, $target): moves a node under a new parent. A document or library is moved
 * from its library into the target library, given as a library node or as a library path
 * (resolved like xdb:create-library resolves it, from the query's library). Any other node
 * becomes the last child of the target node. The move is recorded as a pending update; the
 * call returns the empty sequence.
 */
public class MoveFunction extends TypedFunction {
    private static final SequenceType[] ARG_TYPES = { SequenceType.NODE_ONE, SequenceType.ITEM_ONE };

    public boolean acceptsArgCount(int nargs) {
        return nargs == 2;
    }

    @Override
    public ResultSequence evaluate(XQueryStackTraceElementImpl info, XQueryContext context, boolean ordered, ResultSequence[] args) {
        StoredNode node = args[0].nextItem().getNode();
        Item target = args[1].nextItem();
        StoredNode targetNode;
        if (isLibraryChild(node) && !(target instanceof StoredNode)) {
            targetNode = CreateLibraryFunction.resolveLibrary(context.getNamespaceResolver(), target.asString(), false, info);
        } else {
            targetNode = target.getNode();
        }
        context.addModification(new MoveModification(node, targetNode), info);
        return new EmptyNodeIterator(info);
    }

    /** Documents and libraries (node types 201 and 203) live in libraries, not in a parent node. */
    static boolean isLibraryChild(StoredNode node) {
        short kind = node.getNodeType();
        return kind == Node.DOCUMENT_NODE || kind == 201 || kind == 203;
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

    static class MoveModification extends Modification {
        private final StoredNode node;
        private final StoredNode target;

        MoveModification(StoredNode node, StoredNode target) {
            this.node = node;
            this.target = target;
        }

        @Override
        public void apply(PendingUpdates.ModificationState modState) {
            if (isLibraryChild(node)) {
                Library library = (Library) target;
                // Taken out of the library that owns it, as a deletion does.
                if (((AbstractNode) node).getOwnerLibrary() != null) {
                    ((AbstractNode) node).getOwnerLibrary().detachChild((Node) node);
                }
                if (node.getNodeType() == Node.DOCUMENT_NODE) {
                    library.appendChildNode((StoredDocument) node);
                } else {
                    library.addLibrary((LibraryNode) node);
                }
                return;
            }
            StoredNode parent = node.getParent();
            // A node of another document is imported into the target's document before it leaves
            // its own.
            StoredNode moved = node.getOwnerId() == target.getOwnerId() ? node
                    : target.getDocument().importNode(node, true);
            if (parent != null) {
                parent.removeChildNode(node);
                if (parent.getNodeType() == Node.DOCUMENT_NODE) {
                    modState.addNode(4, parent);
                }
            }
            Modifications.insertChild(modState, target, moved, null);
        }

        @Override
        public Collection<? extends StoredNode> getNodes() {
            StoredNode parent = isLibraryChild(node) ? null : node.getParent();
            return parent == null ? Arrays.asList(target) : Arrays.asList(parent, target);
        }

        @Override
        public int getOrder() {
            // Library moves come with the other library operations, node moves with insertions.
            return isLibraryChild(node) ? 5 : 1;
        }
    }
}
