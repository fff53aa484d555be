/*
 * Step that yields at most one node: a candidate taken from the context node, kept only if it is a
 * type-1 node whose local-name and namespace codes equal the name test's. getNodeForBoolean and
 * getSize pick the candidate the same way; getLastNode always yields null, as there is no second
 * node.
 */
package xDB_9_0_1;

public class ElementNameStep extends NameReference {

    public ElementNameStep(NameTest name) throws QueryException {
        super(name);
    }

    @Override
	public XmlNode getFirstNode() throws QueryException {
        return this.getNodeForBoolean();
    }

    @Override
	public XmlNode getNodeForBoolean() throws QueryException {

        this.cachedIndex = 0;

        // Type 301 uses the owner node, 302 the owner of its start location, anything else the
        // parent within rootNode; a null candidate ends the step with no match.
        if (this.contextNode.getNodeType() == 301) {
            this.cachedNode = this.contextNode.getOwnerNode();
        } else if (this.contextNode.getNodeType() == 302) {
            this.cachedNode = this.contextNode.getStartLocation().getOwnerNode();
        } else {
            this.cachedNode = this.contextNode.getParentWithinRoot(this.rootNode);
        }

        if (this.cachedNode == null) {
            return this.cachedNode;
        }

        // Indices are resolved against the candidate's name base, not the context node's, before
        // its codes are compared.
        this.resolveIndices(this.cachedNode.getNameBase());

        if (this.cachedNode.getNodeType() == 1
                && ((ElementNode) this.cachedNode).getLocalNameCode() == this.localPartIndex
                && ((ElementNode) this.cachedNode).getNamespaceCode() == this.namespaceIndex) {
            this.cachedIndex++;
            return this.cachedNode;
        }

        this.cachedNode = null;

        return this.cachedNode;
    }

    @Override
	public XmlNode getLastNode() throws QueryException {
        this.cachedNode = null;
        return this.cachedNode;
    }

    @Override
	public int getSize() throws QueryException {
        // Size ends as 0 or 1; the name codes are looked up directly in the candidate's name base
        // instead of through resolveIndices.
        if (this.size != -1) {
            return this.size;
        }

        this.size = 0;

        XmlNode cNode;
        if (this.contextNode.getNodeType() == 301) {
            cNode = this.contextNode.getOwnerNode();
        } else if (this.contextNode.getNodeType() == 302) {
            cNode = this.contextNode.getStartLocation().getOwnerNode();
        } else {
            cNode = this.contextNode.getParentWithinRoot(this.rootNode);
        }

        if (cNode == null) {
            return this.size;
        }

        int localCode = cNode.getNameBase().get(this.qualifiedName.getLocalPart());
        int namespaceCode = cNode.getNameBase().get(this.qualifiedName.getNamespaceUri());

        if (cNode.getNodeType() == 1
                && ((ElementNode) cNode).getLocalNameCode() == localCode
                && ((ElementNode) cNode).getNamespaceCode() == namespaceCode) {
            this.size = 1;
        }

        return this.size;
    }

    @Override
	public AbstractNodeSet copyNodeSet() throws QueryException {
        return new ElementNameStep(this.qualifiedName);
    }

}
