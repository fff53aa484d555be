package xDB_9_0_1;

import java.util.Iterator;

/**
 * Iterates over the keys that an index scan finds, in key order. After next, getNodes gives the
 * nodes indexed under the current key and getCurrentPosition the place of the scan.
 */
public interface ResultIterator extends Iterator<Object> {

	/**
	 * The nodes indexed under the key that next returned last.
	 */
	IndexNodeIterator getNodes();

	/**
	 * The position of the scan at the key that next returned last.
	 */
	CursorPosition getCurrentPosition();
}
