/*
 * Self step: tests the context node, or the start location of a type-302 context node, against the
 * wanted node type and yields it or nothing. A wanted type of 3 also accepts type 4; getLastNode
 * always yields null, since at most one node matches.
 */
package xDB_9_0_1;

public class NodeTypeStep extends AbstractNodeTypeIterator {

    public NodeTypeStep(short nodeType) throws QueryException {
        super(nodeType);
    }

    @Override
	public XmlNode getFirstNode() throws QueryException {
        return this.getNodeForBoolean();
    }

    @Override
	public XmlNode getNodeForBoolean() throws QueryException {

        this.cachedIndex = 0;

        if (this.contextNode.getNodeType() == 302) {
            this.cachedNode = this.contextNode.getStartLocation();
        } else {
            this.cachedNode = this.contextNode;
        }

        // cachedIndex ends as 1 on a match and 0 otherwise.
        final short cType = this.cachedNode.getNodeType();

        // type 3 also matches type 4
        if (this.nodeType == 3) {
            if (cType == 3 || cType == 4) {
                this.cachedIndex++;
                return this.cachedNode;
            }
        } else {
            if (cType == this.nodeType) {
                this.cachedIndex++;
                return this.cachedNode;
            }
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
        if (this.size != -1) {
            return this.size;
        }

        XmlNode cNode;
        if (this.contextNode.getNodeType() == 302) {
            cNode = this.contextNode.getStartLocation();
        } else {
            cNode = this.contextNode;
        }

        final short cType = cNode.getNodeType();

        if (this.nodeType == 3) {
            if (cType == 3 || cType == 4) {
                this.size = 1;
            }
        } else {
            if (cType == this.nodeType) {
                this.size = 1;
            }
        }

        // With no match size stays -1, so the test is redone on every call and the ternary turns
        // -1 into 0.
        return this.size == -1 ? 0 : this.size;
    }

    @Override
    public AbstractNodeTypeIterator copyNodeSet() throws QueryException {
        // The copy is built from the node type alone; cached state of this instance isn't passed
        // on.
        return new NodeTypeStep(this.nodeType);
    }

}
