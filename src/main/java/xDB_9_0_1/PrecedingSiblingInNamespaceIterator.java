/*
 * Returns the element siblings before the context node whose namespace code equals namespaceIndex.
 * getNodeForBoolean scans forward from the first child of the parent within the root and stops at
 * the context node. It returns the first match and sets cachedIndex to the total count from
 * getSize. getLastNode continues forward from cachedNode and lowers cachedIndex, so the positions
 * count down toward the context node. Attribute-like node types 2, 202, 301 and 302 and the root
 * node give an empty axis.
 */
package xDB_9_0_1;

/**
 * Axis over the matching element siblings that precede the context node.
 */

public class PrecedingSiblingInNamespaceIterator extends NameReference {
    public PrecedingSiblingInNamespaceIterator(NameTest name) throws QueryException {
        super(name);
    }

    @Override
    public XmlNode getFirstNode() throws QueryException {
        return getNodeForBoolean();
    }

    @Override
    public XmlNode getNodeForBoolean() throws QueryException {
        resolveIndices(this.contextNode.getNameBase());

        // The position is reset before any early return.
        this.cachedIndex = 0;

        // we are under an attribute
        if (
            this.contextNode.getNodeType() == 2 || this.contextNode.getNodeType() == 202
                || this.contextNode.getNodeType() == 301 || this.contextNode.getNodeType() == 302
        ) {

            this.cachedNode = null;
            return this.cachedNode;
        }

        if (this.contextNode.equals(this.rootNode)) {
            this.cachedNode = null;
            return this.cachedNode;
        }
        // The scan runs in document order, so the first match returned is the farthest preceding
        // sibling.
        this.cachedNode = (XmlNode) this.contextNode.getParentWithinRoot(this.rootNode).getFirstChild();
        while (!this.contextNode.equals(this.cachedNode)) {
            if (
                this.cachedNode.getNodeType() == 1
                    && ((ElementNode) this.cachedNode).getNamespaceCode() == this.namespaceIndex
            ) {
                // The first match takes the highest position. Example: with matching siblings A
                // then B before the context node, A gets 2 and the next getLastNode call returns B
                // with 1.
                this.cachedIndex = this.getSize();
                return this.cachedNode;
            }

            this.cachedNode = (XmlNode) this.cachedNode.getNextSibling();
        }

        // contextNode not found, so not in this axis
        this.cachedNode = null;
        return this.cachedNode;
    }

    @Override
    public XmlNode getLastNode() throws QueryException {
        // Steps on from the node that was returned last, so a prior call must have left a non-null
        // cachedNode.
        this.cachedNode = (XmlNode) this.cachedNode.getNextSibling();
        while (!this.contextNode.equals(this.cachedNode)) {
            if (
                this.cachedNode.getNodeType() == 1
                    && ((ElementNode) this.cachedNode).getNamespaceCode() == this.namespaceIndex
            ) {
                --this.cachedIndex;
                return this.cachedNode;
            }
            this.cachedNode = (XmlNode) this.cachedNode.getNextSibling();
        }
        // contextNode not found, so not in this axis
        this.cachedNode = null;
        return this.cachedNode;
    }

    @Override
    public int getSize() throws QueryException {
        // A size of -1 means not yet counted; the first count is kept and returned on later calls.
        if (this.size != -1) {
            return this.size;
        }

        this.size = 0;

        // we are under an attribute
        if (
            this.contextNode.getNodeType() == 2
                || this.contextNode.getNodeType() == 202
                || this.contextNode.getNodeType() == 301
                || this.contextNode.getNodeType() == 302
        ) {

            return this.size;

        }

        // no parent within root
        if (this.contextNode.equals(this.rootNode)) {
            return this.size;
        }

        this.contextNode.getNameBase().get(this.qualifiedName.getLocalPart());
        // The count compares against the code the name base gives for the namespace URI. It walks
        // backward from the previous sibling to the first one.
        int nnsCode = this.contextNode.getNameBase().get(this.qualifiedName.getNamespaceUri());
        XmlNode cNode = (XmlNode) this.contextNode.getPreviousSibling();

        while (cNode != null) {
            if (
                cNode.getNodeType() == 1
                    && ((ElementNode) cNode).getNamespaceCode() == nnsCode
            ) {
                ++this.size;
            }

            cNode = (XmlNode) cNode.getPreviousSibling();
        }

        return this.size;
    }

    @Override
    public AbstractNodeSet copyNodeSet() throws QueryException {
        // The copy gets only the name test, so it starts with no cached node, position or size.
        return new PrecedingSiblingInNamespaceIterator(this.qualifiedName);
    }

}
