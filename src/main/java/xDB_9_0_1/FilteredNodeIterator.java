/*
 * Walks the subtree under contextNode in document order and yields the nodes whose DOM type equals
 * nodeType; when nodeType is TEXT_NODE, CDATA sections count as text too. getNodeForBoolean (and
 * so getFirstNode) restarts the walk from the context node, and getLastNode continues from
 * cachedNode. Both keep cachedIndex equal to the 1-based position of the current match. getSize
 * makes its own full walk and caches the count in size, where -1 means not yet counted. nextInTree
 * returns to contextNode when the walk ends, and contextNode itself is never yielded.
 */
package xDB_9_0_1;

import org.w3c.dom.Node;

public class FilteredNodeIterator extends AbstractNodeTypeIterator
{
    public FilteredNodeIterator(short nodeType) throws QueryException
    {
        super(nodeType);
    }

    /**
     * moves firstnode cursor and returns the first node
     */
    @Override
    public XmlNode getFirstNode() throws QueryException
    {
        return getNodeForBoolean();
    }

    /**
     * resets the cursor and returns the first matching node
     */
    @Override
    public XmlNode getNodeForBoolean() throws QueryException
    {
        // Index starts at 0 so the first match found below makes it 1.
        cachedIndex = 0;
            cachedNode = nextInTree(contextNode);
        while (cachedNode != null) {
            short cType = cachedNode.getNodeType();
            if (nodeType == Node.TEXT_NODE) {
                if (cType == Node.TEXT_NODE || cType == Node.CDATA_SECTION_NODE) {
                    ++cachedIndex;
                    break;
                }
            } else {
                if (cType == nodeType) {
                    ++cachedIndex;
                    break;
                }
            }
            cachedNode = nextInTree(cachedNode);
        }
        return cachedNode;
    }

    /**
     * advances the cursor and returns the next matching node
     */
    @Override
    public XmlNode getLastNode() throws QueryException
    {
        // Continues from the last cached match, so getNodeForBoolean or getFirstNode must have
        // positioned the cursor first.
        cachedNode = nextInTree(cachedNode);
        while (cachedNode != null) {
            short cType = cachedNode.getNodeType();
            if (nodeType == Node.TEXT_NODE) {
                if (cType == Node.TEXT_NODE || cType == Node.CDATA_SECTION_NODE){
                    ++cachedIndex;
                    break;
                }
            } else {
                if (cType == nodeType){
                    ++cachedIndex;
                    break;
                }
            }
            cachedNode = nextInTree(cachedNode);
        }
        return cachedNode;
    }

    /**
     * returns the number of matching nodes
     */
    @Override
    public int getSize() throws QueryException
    {
        // The count is computed once; later calls return the cached value without walking again.
        if (size != -1)
            return size;
        size = 0;
        XmlNode cNode = nextInTree(contextNode);
        while (cNode != null) {
            short cType = cNode.getNodeType();
            if (nodeType == Node.TEXT_NODE) {
                if (cType == Node.TEXT_NODE || cType == Node.CDATA_SECTION_NODE)
                    ++size;
            } else {
                if (cType == nodeType)
                    ++size;
            }
            cNode = nextInTree(cNode);
        }
        return size;
    }

    /**
     * returns next node in current document tree. root is context node.
     * return null in case root is reached.
     *
     * @param node
     * @return
     */
    private XmlNode nextInTree(XmlNode node) throws QueryException
    {
        // Goes to the first child first, then to the next sibling, then climbs. Example: with
        // context C whose children are A (child B) and D, the order is A, B, D, then null.
        if (node.hasChildNodes())
            return (XmlNode) node.getFirstChild();

        while (!node.equals(contextNode)) {
            if (node.getNextSibling() != null)
                return (XmlNode) node.getNextSibling();
            node = node.getParentWithinRoot(rootNode);
        }
        return null;
    }

    @Override
    public AbstractNodeSet copyNodeSet() throws QueryException
    {
        // The copy gets only the node type; cursor, index and cached size start fresh.
        return new FilteredNodeIterator(nodeType);
    }

}
