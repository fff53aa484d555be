package xDB_9_0_1;

import org.w3c.dom.Node;

/**
 * Follows a child sequence: each step is the 1-based position of a child element among the child
 * elements of the node reached so far.
 */
public final class NodePathResolver {

    private NodePathResolver() {
    }

    /**
     * Returns the node the sequence leads to from start, or null if a step has no such child.
     */
    public static XmlNode resolve(Node start, OperandEnumeration steps) {
        steps.reset();
        Node node = start;
        while (node != null && steps.hasMoreElements()) {
            int wanted = ((Integer) steps.nextElement()).intValue();
            Node found = null;
            int position = 0;
            for (Node child = node.getFirstChild(); child != null; child = child.getNextSibling()) {
                if (child.getNodeType() == Node.ELEMENT_NODE && ++position == wanted) {
                    found = child;
                    break;
                }
            }
            node = found;
        }
        return (XmlNode) node;
    }
}
