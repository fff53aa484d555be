package xDB_9_0_1;

import org.w3c.dom.Attr;
import org.w3c.dom.NamedNodeMap;

/**
 * The position of a node within its document as text, so that the same node can be found again
 * in another copy of the document: the child indexes (from 0) from the document down, separated
 * by '/', with a last step "@i" for the attribute at index i of an element. The document itself
 * has the empty position.
 */
public final class NodePosition {

    private NodePosition() {
    }

    public static String toPosition(StoredNode node) {
        StringBuilder sb = new StringBuilder();
        StoredNode n = node;
        if (n instanceof Attr) {
            StoredNode owner = (StoredNode) ((Attr) n).getOwnerElement();
            NamedNodeMap attrs = owner.getAttributes();
            int index = 0;
            while (index < attrs.getLength() && !n.isSameNode(attrs.item(index))) {
                index++;
            }
            sb.insert(0, "/@" + index);
            n = owner;
        }
        for (StoredNode parent = n.getParentNode(); parent != null; parent = n.getParentNode()) {
            int index = 0;
            for (StoredNode c = n.getPreviousSibling(); c != null; c = c.getPreviousSibling()) {
                index++;
            }
            sb.insert(0, "/" + index);
            n = parent;
        }
        return (sb.length() == 0) ? "" : sb.substring(1);
    }

    /**
     * The node at the position below root (a document, or the library child that holds it), or
     * null when the document has no node there.
     */
    public static StoredNode fromPosition(String position, StoredNode root) {
        StoredNode n = root;
        if (position.length() == 0) {
            return n;
        }
        for (String step : position.split("/")) {
            if (n == null) {
                return null;
            }
            if (step.startsWith("@")) {
                NamedNodeMap attrs = n.getAttributes();
                int index = Integer.parseInt(step.substring(1));
                return (attrs == null || index >= attrs.getLength()) ? null : (StoredNode) attrs.item(index);
            }
            int index = Integer.parseInt(step);
            StoredNode c = n.getFirstChild();
            for (int i = 0; c != null && i < index; i++) {
                c = c.getNextSibling();
            }
            n = c;
        }
        return n;
    }
}
