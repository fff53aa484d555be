package xDB_9_0_1;

/**
 * This class represents the node set of the parent axis:
 * at most the parent of the context node.
 */
public class ParentNodeSet extends AbstractNodeSet {

    /** Construct an Empty Node Set **/
    public ParentNodeSet () throws DatabaseException {
	super ();
    }

    /** Return the first node of the Set **/
    @Override
    public XmlNode getFirstNode () throws DatabaseException {
	return getNodeForBoolean();
    }

    /** Return The First Node to find Out whether or not the context Node has a parent **/
    @Override
    public XmlNode getNodeForBoolean () throws DatabaseException {
	// cachedIndex stays 0 when no parent is found and becomes 1 only when one is, so it counts the
	// nodes returned so far.
	cachedIndex = 0;
	// Node type 301 takes its owner node as the parent, and type 302 takes the owner of its start
	// location. All other nodes look for a parent only within rootNode.
	if (contextNode.getNodeType () == 301) {
            cachedNode = contextNode.getOwnerNode ();
        } else if (contextNode.getNodeType () == 302) {
            cachedNode = contextNode.getStartLocation ().getOwnerNode ();
        } else {
            cachedNode = contextNode.getParentWithinRoot (rootNode);
        }
	if (cachedNode == null) return cachedNode;
	cachedIndex ++;
	return cachedNode;
    }

    /** Return the last Node **/
    @Override
    public XmlNode getLastNode () throws DatabaseException {
	cachedNode = null;
	return cachedNode;
    }

    /** Return the Node Count **/
    @Override
    public int getSize () throws DatabaseException {
	XmlNode cNode;
	// A size of -1 means not yet computed. Once computed it is cached and is always 0 or 1.
	if (size != -1 ) return size;
	size = 0;
	if (contextNode.getNodeType () == 301) {
            cNode = contextNode.getOwnerNode ();
        } else if (contextNode.getNodeType () == 302) {
            cNode = contextNode.getStartLocation ().getOwnerNode ();
        } else {
            cNode = contextNode.getParentWithinRoot (rootNode);
        }
	if (cNode == null) return size;
	size = 1;
	return size;
    }

    @Override
    public AbstractNodeSet copyNodeSet () throws DatabaseException {
	return new ParentNodeSet ();
    }
}
