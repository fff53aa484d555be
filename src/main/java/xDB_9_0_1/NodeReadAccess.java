/*
 * Abstract node step that can be copied with a read flag and costed; its static check lets a
 * session whose user id is 0 read anything, otherwise it asks the owning library node's authority.
 */
package xDB_9_0_1;

public abstract class NodeReadAccess extends NodeStep {



 	abstract public NodeReadAccess withFlag(boolean readTrue);

	static public boolean isNodeReadable(Item node) {
		StoredNode domNode = node.getNode();
		AbstractSession session = domNode.getPageSession();
		if (session.getUserIdValue() == 0) {
			return true;
		}

		LibraryNode lc;
		if (domNode.getNodeType() == 203) {
			lc = (LibraryNode) node;
		}
		else {
			lc = domNode.getLibraryNode();
		}

		return lc.getAuthority().isReadable();
	}

	abstract public double computeCost(EvalContext anExecutionRouter, Item starttable, NodeStep next);


}
