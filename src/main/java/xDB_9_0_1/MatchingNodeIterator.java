/*
 * Builds a node set of the context node's ancestors whose element name matches the name test.
 * getNodeForBoolean walks from the starting node up to the root, collects the matches with the
 * topmost first and primes an iterator. getLastNode then steps through the rest while counting
 * cachedIndex down. getSize walks the same chain on its own to count the matches and caches the
 * count in size. Name codes are looked up per name base, so they are resolved again when the walk
 * leaves a child that does not lock with its parent.
 */
package xDB_9_0_1;

import com.minetra.dom.interfaces.MinetraLibraryChildIf;

import org.w3c.dom.Node;

import java.util.Iterator;
import java.util.Vector;

public class MatchingNodeIterator extends NameReference {

    private transient Vector matches;
    private transient Iterator matchIterator;

    public MatchingNodeIterator (final NameTest name) throws QueryException {
        super(name);
    }

    @Override
    public XmlNode getFirstNode() throws QueryException {
        return getNodeForBoolean();
    }

    @Override
    public XmlNode getNodeForBoolean () throws QueryException {

        matches   = new Vector();

        XmlNode cNode = null;

        // Types 301 and 302 start from an owner node, and other nodes start from their parent
        // within the root, so the context node itself is never tested.
        if (contextNode.getNodeType() == 301) {
            cNode = contextNode.getOwnerNode();
        }
        else if (contextNode.getNodeType() == 302) {
            cNode = contextNode.getStartLocation().getOwnerNode();
        }
        else {
            cNode = contextNode.getParentWithinRoot(rootNode);
        }

        if (cNode != null) {
            resolveIndices(cNode.getNameBase());
        }

        while (cNode != null) {
            if (    cNode.getNodeType() == Node.ELEMENT_NODE &&
                    ((ElementNode) cNode).getLocalNameCode () == localPartIndex &&
                    ((ElementNode) cNode).getNamespaceCode () == namespaceIndex ) {

                // Inserting at index 0 reverses the upward walk, so the outermost match comes
                // first: with ancestors a/b/c where a and c match, the order is [a, c].
                matches.insertElementAt(cNode, 0);
            }

            XmlNode oldNode = cNode;
            cNode = cNode.getParentWithinRoot(rootNode);

            if (    cNode != null &&
                    oldNode instanceof MinetraLibraryChildIf &&
                    !((MinetraLibraryChildIf) oldNode).locksWithParent()) {

                resolveIndices(cNode.getNameBase());
            }

        }

        cachedIndex = 0;
        cachedNode = null;

        matchIterator = matches.iterator();

        if (matchIterator.hasNext()) {
            cachedNode = (XmlNode) matchIterator.next();
        }

        if (cachedNode != null) {
            // cachedIndex starts at the match count and getLastNode lowers it, so 3 matches give
            // 3, then 2, then 1.
            cachedIndex = matches.size();
        }

        return cachedNode;
    }

    @Override
    public XmlNode getLastNode () throws QueryException {
        // matchIterator is set only in getNodeForBoolean, so that method must run first.
        if (matchIterator.hasNext()) {
            cachedNode = (XmlNode) matchIterator.next();
            cachedIndex--;
        }
        else {
            cachedNode = null;
        }

        return cachedNode;
    }

    @Override
    public int getSize () throws QueryException {
        // A size of -1 means not yet counted, and after the first walk the stored count is
        // returned.
        if (size != -1) {
            return size;
        }
        else {
            size = 0;
        }

        XmlNode cNode      = null;
        int npfCode         = 0;
        int nnsCode         = 0;

        if (contextNode.getNodeType() == 301) {
            cNode = contextNode.getOwnerNode();
        }
        else if ( contextNode.getNodeType() == 302) {
            cNode = contextNode.getStartLocation().getOwnerNode();
        }
        else {
            cNode = contextNode.getParentWithinRoot(rootNode);
        }

        if (cNode != null) {

            npfCode = cNode.getNameBase().get(qualifiedName.getLocalPart());
            nnsCode = cNode.getNameBase().get(qualifiedName.getNamespaceUri());

        }

        while (cNode != null) {

            if (    cNode.getNodeType() == Node.ELEMENT_NODE &&
                    ((ElementNode) cNode).getLocalNameCode () == npfCode &&
                    ((ElementNode) cNode).getNamespaceCode () == nnsCode) {

                size++;
            }

            XmlNode oldNode = cNode;
            cNode = cNode.getParentWithinRoot(rootNode);

            if (    cNode != null &&
                    oldNode instanceof MinetraLibraryChildIf &&
                    !((MinetraLibraryChildIf) oldNode).locksWithParent()) {

                npfCode = cNode.getNameBase().get(qualifiedName.getLocalPart());
                nnsCode = cNode.getNameBase().get(qualifiedName.getNamespaceUri());

            }
        }
        return size;
    }

    /**
     * Create a fresh copy of this node set (with a position before the first node).
     */
    @Override
    public AbstractNodeSet copyNodeSet () throws QueryException {
        // The copy takes only the name test, so matches and position are rebuilt on first use.
        return new MatchingNodeIterator(this.qualifiedName);
    }

}
