/*
 * Streams long ids from a remote session in batches. It starts with the first batch and asks the
 * session for the next batch by id once the current one is used up. It stops when the session
 * returns null.
 */
package xDB_9_0_1;

import java.util.NoSuchElementException;

public final class LongValueIterator implements IdIterator {

	private final RemoteSession session;
	private final int id;
	private long[] values;
	private int index;

	public LongValueIterator(RemoteSession session, int remoteId, long[] firstValues) {
		this.session = session;
		this.id =  remoteId;
		this.values = firstValues;

	}

	@Override
	public boolean hasNext() {
		if(values == null) {
			return false;
		}
		if(index < values.length) {
			return true;
		}
		values = session.fetchValues(id);
		index = 0;
		return values != null;
	}

	@Override
	public long nextId() {
		if(!hasNext()) {
			throw new NoSuchElementException();
		}
		return values[index++];
	}
}
