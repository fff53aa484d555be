/*
 * Presents one B-tree, identified by its root page number, through the AbstractBTree operations.
 * Each call is forwarded to a RemoteSession together with that root page. The handle keeps no
 * keys, counts or iterator state of its own, so each result is whatever the matching session call
 * returns.
 */
package xDB_9_0_1;

import java.util.List;

public final class BTreeIndexHandle extends AbstractBTree {
	private final RemoteSession session;
	/**
	 * Final, so setRoot passes a new id to the session but never changes the page this handle
	 * sends on later calls.
	 */
	private final long rootPage;

	public BTreeIndexHandle(RemoteSession session, long rootpage) {
		this.session = session;
		this.rootPage = rootpage;

	}

	@Override
	public void insert(byte[] searchKey) {
		session.addKey(rootPage, searchKey);
	}

	@Override
	public void remove(byte[] searchKey) {
		session.removeKey(rootPage, searchKey);
	}

	@Override
	public long getEntryCount() {
		return session.getKeyCount(rootPage);
	}

	@Override
	public BTreeIterator iterate(byte start[], byte end[], boolean startPrefix, boolean endPrefix, boolean startExclusive, boolean endExclusive, boolean descending) {
		// The iterator is built with the end bound, its prefix and exclusivity flags and the
		// direction, and only then handed to openIterator with the start bound, so the session
		// works on the same object the caller receives.
		BTreeIterator iterator = new BTreeIterator(session, rootPage, end, endPrefix, endExclusive, descending);
		session.openIterator(iterator, rootPage, start, startPrefix, startExclusive, descending);
		return iterator;
	}

	@Override
	public void close(BTreeIterator iterator) {
		session.nextIteratorBatch(iterator);
	}

	@Override
	public IdIterator lookup(byte[] key, int lockType) {
		return session.lookupKey(rootPage, key, lockType);
	}

	@Override
	public IndexResult query(List<Integer> keyTypeList, Query query, List<?> fixedKeys, int ftiIndex, long numberOfIndexedValues) {
		return session.searchFullText(rootPage, keyTypeList, query, fixedKeys, ftiIndex, numberOfIndexedValues);
	}

	@Override
	public long getPageId(int lockType, long timeout) {
		return session.acquireLock(rootPage, lockType, timeout);
	}

	@Override
	public long[] getFreePages() {
		return session.getIndexStatistics(rootPage);
	}

	@Override
	public long getStoragePages() {
		return session.getNodeCount(rootPage);
	}

	@Override
	public void compact() {
		session.clearIndex(rootPage);
	}

	@Override
	public long getDepth() {
		return session.getTreeDepth(rootPage);
	}

	@Override
	public long getLeafCount() {
		return session.getTreeLeafCount(rootPage);
	}

	@Override
	public void setRoot(long id) {
		session.setTreeRoot(rootPage, id);
	}
}
