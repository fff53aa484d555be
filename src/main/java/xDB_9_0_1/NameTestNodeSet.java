/*
 * Presents the elements below a stored context node that match a qualified name as a node set,
 * fetched lazily from an element walker. getNodeForBoolean, and getFirstNode through it, starts a
 * walker and returns the first match. getLastNode then advances that same walker, and cachedIndex
 * counts the nodes returned so far. getSize counts the matches with its own walker and keeps the
 * total in size.
 */
package xDB_9_0_1;

import com.minetra.dom.interfaces.MinetraTreeWalkerIf;

public class NameTestNodeSet extends NameReference {
    /**
     * The walker is kept between getNodeForBoolean and getLastNode. It is transient, so default
     * Java serialization leaves it out.
     */
    private transient MinetraTreeWalkerIf walker;

    public NameTestNodeSet(NameTest qname) throws QueryException {
        super(qname);
    }

    @Override
    public XmlNode getFirstNode() throws QueryException {
        return this.getNodeForBoolean();
    }

    @Override
    public XmlNode getNodeForBoolean() throws QueryException {
        this.cachedIndex = 0;
        // Context nodes of types 301 and 302 give no match, and no walker is created for them.
        if (this.contextNode.getNodeType() == 301 || this.contextNode.getNodeType() == 302) {
            this.cachedNode = null;
        } else {
            this.cachedNode = this.contextNode;
            StoredNode root = (StoredNode)this.cachedNode;
            this.walker = root.createElementWalker(this.qualifiedName.getNamespaceUri(), this.qualifiedName.getLocalPart());
            this.cachedNode = (XmlNode)this.walker.firstNode();
            if (this.cachedNode != null) {
                ++this.cachedIndex;
            }
        }
        return this.cachedNode;
    }

    @Override
    public XmlNode getLastNode() throws QueryException {
        // Needs the walker from an earlier getNodeForBoolean or getFirstNode call; before such a
        // call, walker is null.
        this.cachedNode = (XmlNode)this.walker.nextNode();
        if (this.cachedNode != null) {
            ++this.cachedIndex;
        }
        return this.cachedNode;
    }

    @Override
    public int getSize() throws QueryException {
        // A size of -1 means the count has not been computed yet. After the first call, the stored
        // total is returned.
        if (this.size != -1) {
            return this.size;
        }
        int npfCode = 0;
        int nnsCode = 0;
        this.size = 0;
        if (this.contextNode.getNodeType() == 301 || this.contextNode.getNodeType() == 302) {
            return this.size;
        }
        XmlNode cNode = this.contextNode;
        StoredNode root = (StoredNode)cNode;
        // A separate walker is used, so counting does not move the walker that getLastNode
        // advances.
        MinetraTreeWalkerIf currentWalker = root.createElementWalker(this.qualifiedName.getNamespaceUri(), this.qualifiedName.getLocalPart());
        for (cNode = (XmlNode)currentWalker.firstNode(); cNode != null; cNode = (XmlNode)currentWalker.nextNode()) {
            ++this.size;
        }
        return this.size;
    }

    @Override
    public AbstractNodeSet copyNodeSet() throws QueryException {
        // The copy is built from the name only.
        return new NameTestNodeSet(this.qualifiedName);
    }
}
