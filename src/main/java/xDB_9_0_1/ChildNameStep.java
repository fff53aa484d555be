/*
 * Name step that walks from the context node to the node stored under the resolved name, then
 * along getOwnerElement links. getFirstNode and getNodeForBoolean restart the walk and yield its
 * first node, getLastNode takes one more link from the cached node, and getSize counts the whole
 * chain once and keeps the count.
 */
package xDB_9_0_1;

public class ChildNameStep extends NameReference {

    public ChildNameStep(NameTest name) throws QueryException {
        super(name);
    }

    @Override
	public XmlNode getFirstNode() throws QueryException {
        return this.getNodeForBoolean();
    }

    @Override
	public XmlNode getNodeForBoolean() throws QueryException {
        // resolveIndices runs against the context node's name base before localPartIndex and
        // namespaceIndex are read below.
        this.resolveIndices(this.contextNode.getNameBase());

        this.cachedIndex = 0;

        this.cachedNode = (XmlNode) this.contextNode.getNodeAt(this.localPartIndex, this.namespaceIndex);

        if (this.cachedNode != null) {
            this.cachedIndex++;
        }

        return this.cachedNode;
    }

    @Override
	public XmlNode getLastNode() throws QueryException {
        // Needs a non-null cachedNode left by an earlier call; each call moves one owner-element
        // link and counts it in cachedIndex.
        this.cachedNode = (XmlNode) this.cachedNode.getOwnerElement();

        if (this.cachedNode != null) {
            this.cachedIndex++;
        }

        return this.cachedNode;
    }

    @Override
	public int getSize() throws QueryException {
        // Only -1 triggers a count; e.g. a first node with two owner elements above it gives 3.
        if (this.size != -1) {
            return this.size;
        }

        final int localCode = this.contextNode.getNameBase().get(this.qualifiedName.getLocalPart());
        final int namespaceCode = this.contextNode.getNameBase().get(this.qualifiedName.getNamespaceUri());

        this.size = 0;

        XmlNode cNode = (XmlNode) this.contextNode.getNodeAt(localCode, namespaceCode);
        if (cNode != null) {
            this.size++;
        } else {
            return this.size;
        }

        cNode = (XmlNode) cNode.getOwnerElement();
        while (cNode != null) {
            this.size++;
            cNode = (XmlNode) cNode.getOwnerElement();
        }

        return this.size;
    }

    @Override
	public AbstractNodeSet copyNodeSet() throws QueryException {
        return new ChildNameStep(this.qualifiedName);
    }

}
