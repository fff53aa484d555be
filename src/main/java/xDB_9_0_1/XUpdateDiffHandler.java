package xDB_9_0_1;

import org.w3c.dom.Node;

/**
 * Builds an XUpdate modifications document from the deletes and inserts a DocumentDiffer reports.
 * <p>
 * Deletes are reported first, the later nodes of the old document before the earlier ones, so the
 * positional path of each node, taken in the unchanged old document, still selects it when its
 * removal is applied. Inserts follow in document order of the new document: once the deletes are
 * applied, every node that remains has the position its match has in the new document, so each
 * inserted node goes to the position it has there.
 */
public class XUpdateDiffHandler {

    public static final String XUPDATE_NAMESPACE = "http://www.xmldb.org/xupdate";

    private final StoredDocument oldDocument;
    private final StringBuilder operations = new StringBuilder();
    private int operationCount;

    public XUpdateDiffHandler(StoredDocument oldDocument) {
        this.oldDocument = oldDocument;
    }

    public StoredDocument getOldDocument() {
        return oldDocument;
    }

    /**
     * Records the removal of a node of the old document.
     */
    public void deleteNode(StoredNode node) {
        operations.append("  <xupdate:remove select=\"")
            .append(escape(pathOf(node), true))
            .append("\"/>\n");
        operationCount++;
    }

    /**
     * Records the insertion of node, a node of the new document. When node is targetNode itself,
     * the root of a pair that is replaced whole, it takes the place of sourceNode: after
     * sourcePrev, or as the first child of sourceParent. Any other node goes to the position it has
     * in the new document.
     */
    public void insertNode(StoredNode node, StoredNode sourceNode, StoredNode sourcePrev, StoredNode sourceParent, StoredNode targetNode) {
        String select;
        String element;
        String childAttribute = null;
        if (node == targetNode) {
            if (sourcePrev != null) {
                element = "xupdate:insert-after";
                select = pathOf(sourcePrev);
            }
            else if (sourceParent != null) {
                element = "xupdate:append";
                select = pathOf(sourceParent);
                childAttribute = "1";
            }
            else {
                // A document node that is replaced whole: its content goes into the document.
                element = "xupdate:append";
                select = "/";
            }
        }
        else {
            StoredNode parent = node.parent();
            element = "xupdate:append";
            select = parent == null ? "/" : pathOf(parent);
            childAttribute = Integer.toString(positionOf(node));
        }

        operations.append("  <").append(element).append(" select=\"").append(escape(select, true)).append('"');
        if (childAttribute != null)
            operations.append(" child=\"").append(childAttribute).append('"');
        operations.append(">");
        appendContent(node);
        operations.append("</").append(element).append(">\n");
        operationCount++;
    }

    /**
     * The modifications document with every operation recorded so far.
     */
    public DiffResult getResult() {
        StringBuilder doc = new StringBuilder(operations.length() + 128);
        doc.append("<xupdate:modifications version=\"1.0\" xmlns:xupdate=\"")
            .append(XUPDATE_NAMESPACE).append("\">\n");
        doc.append(operations);
        doc.append("</xupdate:modifications>\n");
        return new DiffResult(doc.toString(), operationCount);
    }

    /**
     * Writes a node as XUpdate content: elements as they are, the other kinds through the
     * XUpdate instructions that create them.
     */
    private void appendContent(StoredNode node) {
        switch (node.getNodeType()) {
        case Node.TEXT_NODE:
        case Node.CDATA_SECTION_NODE:
            operations.append("<xupdate:text>").append(escape(node.getNodeValue(), false)).append("</xupdate:text>");
            break;
        case Node.COMMENT_NODE:
            operations.append("<xupdate:comment>").append(escape(node.getNodeValue(), false)).append("</xupdate:comment>");
            break;
        case Node.PROCESSING_INSTRUCTION_NODE:
            operations.append("<xupdate:processing-instruction name=\"").append(escape(node.getNodeName(), true))
                .append("\">").append(escape(node.getNodeValue(), false)).append("</xupdate:processing-instruction>");
            break;
        case Node.DOCUMENT_NODE:
            for (StoredNode child = node.firstChild(); child != null; child = child.nextSibling())
                appendContent(child);
            break;
        default:
            operations.append(node.toXml());
        }
    }

    /**
     * The positional path of a node from its document: "/node()[i]" for each step, "/" for the
     * document itself.
     */
    static String pathOf(StoredNode node) {
        StringBuilder path = new StringBuilder();
        for (StoredNode n = node; n != null && n.parent() != null; n = n.parent()) {
            path.insert(0, "/node()[" + positionOf(n) + "]");
        }
        return path.length() == 0 ? "/" : path.toString();
    }

    /**
     * The 1-based position of a node among its parent's children.
     */
    static int positionOf(StoredNode node) {
        int position = 1;
        for (StoredNode prev = node.previousSibling(); prev != null; prev = prev.previousSibling())
            position++;
        return position;
    }

    private static String escape(String s, boolean attribute) {
        if (s == null)
            return "";
        StringBuilder sb = null;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            String rep = null;
            if (c == '<')
                rep = "&lt;";
            else if (c == '&')
                rep = "&amp;";
            else if (c == '>')
                rep = "&gt;";
            else if (attribute && c == '"')
                rep = "&quot;";
            if (rep != null) {
                if (sb == null)
                    sb = new StringBuilder(s.length() + 16).append(s, 0, i);
                sb.append(rep);
            }
            else if (sb != null) {
                sb.append(c);
            }
        }
        return sb == null ? s : sb.toString();
    }
}
