/*
 * Keeps, for each session, three arrays of node ids, one per node type 0, 1 and 2, created on
 * first use and held through SessionLocal. Ids sit packed at the front of each array, with -1
 * filling the unused slots, and adding and removing keep that layout. When the session downgrades
 * its locks or closes, every listed node is released and the arrays are dropped.
 */
package xDB_9_0_1;

import com.minetra.core.interfaces.MinetraSegmentIf;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;

/**
 * Registry for external nodes, per session.
 */
public final class SessionNodeRegistry extends SessionLocal<long[][]>
{
	/**
	 * One shared instance serves the static methods; the data itself is per session.
	 */
	private static final SessionNodeRegistry INSTANCE = new SessionNodeRegistry();	

	private long[][] getNodes(final AbstractSession session)
	{
		long[][]externalNodes = getLocal(session);
		if (externalNodes == null)
		{
			externalNodes = new long[3][];
			setLocal(session, externalNodes);
		}
		return externalNodes;
	}

	private long[][] getNodesFor(final StoredNode node)
	{
		AbstractSession session = node.getSession();
		return getNodes(session);
	}
		
	/**
	 * Example: on an empty slot, adding 7 gives [7]; adding 9 doubles it to [7, 9]; adding 11
	 * doubles it to [7, 9, 11, -1]; adding 13 fills index 3. Duplicates are not checked, so an id
	 * added twice takes two entries.
	 */
	private void addToSlot(final StoredNode node, final int type)
	{
		long[][] externalNodes = getNodesFor(node);
		long nodeId = node.getNodeId();
		if (externalNodes[type] == null)
		{
			externalNodes[type] = new long[] { nodeId };
		}
		else
		{
			if (externalNodes[type][externalNodes[type].length - 1] == -1L)
			{
				int i = externalNodes[type].length - 1;
				// Scans back over the -1 padding to find the first free slot.
				while (i > 0 && externalNodes[type][i - 1] == -1L)
					i--;
				externalNodes[type][i] = nodeId;
			}
			else
			{
				int len = externalNodes[type].length;
				long[] grown = new long[len * 2];
				System.arraycopy(externalNodes[type], 0, grown, 0, len);
				grown[len] = nodeId;
				Arrays.fill(grown, len + 1, grown.length, -1L);
				externalNodes[type] = grown;
			}
		}
	}

	public static void addNode(final StoredNode node, final int type)
	{
		INSTANCE.addToSlot(node, type);
	}
	
	/**
	 * Only the first matching entry is removed, by moving the last live id into its place and
	 * clearing that end slot; removing 7 from [7, 9, 11, -1] gives [11, 9, -1, -1], so id order is
	 * not kept.
	 */
	private void removeFromSlot(final StoredNode node, final int type)
	{
		long[][] externalNodes = getNodesFor(node);
		if (externalNodes[type] == null)
			return;
		long nodeId = node.getNodeId();
		int i = 0;
		while (i < externalNodes[type].length && externalNodes[type][i] != nodeId)
			i++;
		if (i == externalNodes[type].length)
			return;
		int last = externalNodes[type].length - 1;
		while (externalNodes[type][last] == -1L)
			last--;
		externalNodes[type][i] = externalNodes[type][last];
		externalNodes[type][last] = -1L;
	}
	
	public static void removeNode(final StoredNode node, final int type)
	{
		INSTANCE.removeFromSlot(node, type);
	}
	
	/**
	 * Release all nodes registered for the session.
	 */
	private void releaseNodes(final AbstractSession session)
	{
		long[][] externalNodes = getNodes(session);
		for (int type = 0; type < 3; type++)
		{
			if (externalNodes[type] != null)
			{
				for (int i = 0; i < externalNodes[type].length; i++)
				{
					long nodeId = externalNodes[type][i];
					// -1 marks the end of the live ids, and 0 marks an id already released in an
					// earlier pass.
					if (nodeId == -1L)
						break;
					if (nodeId != 0L)
					{
						switch (type)
						{
						case 0:
							// Type 0 is looked up with findNode and types 1 and 2 with getNode,
							// the same split nodesOfType uses.
							StoredNode node = StoredNode.findNode(session, nodeId);
							node.releaseNode();
							break;
						case 1:
							node = StoredNode.getNode(session, nodeId);
							node.releaseNode();
							break;
						case 2:
							LibraryNode library = (LibraryNode) StoredNode.getNode(session, nodeId);
							// Segment ids are read before releaseLibrary, and only from a
							// detachable Library. Those segments are marked UNUSED after the
							// release.
							Collection<String> segments = null;
							if (library instanceof Library && ((Library) library).isDetachable())
								segments = ((Library) library).getAllSegmentIds();
							library.releaseLibrary();
							if (segments != null)
							{
								for (String segment : segments)
									session.getDatabase().getSegment(segment).setUsage(MinetraSegmentIf.SegmentUsage.UNUSED);
							}
							break;
						default:
							break;
						}
						// Each entry is zeroed right after its release, so a repeated call skips
						// it. A release that removed the entry moved the last one into its place,
						// which is taken next.
						if (externalNodes[type][i] == nodeId)
							externalNodes[type][i] = 0L;
						else
							i--;
					}
				}
				// After the pass the slot is dropped, so the next addNode starts a new one-element
				// array.
				externalNodes[type] = null;
			}
		}
	}
	
	@Override
	public void onDowngradeLocks(final AbstractSession session, boolean downgradeLocks)
	{
		releaseNodes(session);
	}
	
	@Override
	public void onSessionClose(final AbstractSession session)
	{
		releaseNodes(session);
	}

	public static Iterator<StoredNode> nodesOfType(final AbstractSession session, final int type)
	{
		// The array is captured now: an addNode that must grow it installs a new array this
		// iterator never sees, while ids written into its free slots do show up before the first
		// -1.
		final long[] externalNodes = INSTANCE.getNodes(session)[type];
		if (externalNodes == null)
			return Collections.<StoredNode>emptySet().iterator();
		return new IterableIteratorBase<StoredNode>()
		{
			public int index;

			@Override
			public boolean hasNext()
			{
				return index < externalNodes.length && externalNodes[index] != -1L;
			}

			@Override
			public StoredNode next()
			{
				long nodeId = externalNodes[index++];
				if (type == 0)
					return StoredNode.findNode(session, nodeId);
				return StoredNode.getNode(session, nodeId);
			}
		};
	}
	
	public static boolean containsNode(final StoredNode node)
	{
		return INSTANCE.hasNodeInSlots(node);
	}
	
	/**
	 * Scans every entry of all three slots, the -1 padding included.
	 */
	private boolean hasNodeInSlots(final StoredNode node)
	{
		long[][] externalNodes = getNodesFor(node);
		long nodeId = node.getNodeId();
		for (int type = 0; type < 3; type++)
		{
			if (externalNodes[type] != null)
			{
				for (int i = 0; i < externalNodes[type].length; i++)
				{
					if (externalNodes[type][i] == nodeId)
						return true;
				}
			}
		}
		return false;
	}
}
