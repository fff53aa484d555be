/*
 * Presents the remote client's long options as a Map of String to Number. The key set is fetched
 * once at construction, while every get and put calls the server. Keys outside that set read as
 * null and ignore writes. The entry set and its iterator are views over the same keys, so entry
 * values are fetched fresh each time, and setValue, add and iterator remove all go through put.
 */
package xDB_9_0_1;

import java.util.AbstractMap;
import java.util.AbstractSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * Adaptor class for the longOption functions of the remote client.
 */
public final class RemoteStatisticsMap extends AbstractMap<String, Number> {

	private final RemoteClient server;
	/**
	 * Fixed after construction; containsKey, size and iteration answer from it without calling the
	 * server.
	 */
	private final Set<String> keys;

	private final RemoteStatisticsEntrySet entrySetView = new RemoteStatisticsEntrySet();

	public RemoteStatisticsMap(RemoteClient server) {
		this.server = server;
		this.keys = server.getClientNames();
	}

	@Override
	public boolean containsKey(Object key) {
		return keys.contains(key);
	}

	@Override
	public Number get(Object key) {
		if (keys.contains(key)) {
			return server.getLongOption((String) key);
		}
		else {
			return null;
		}
	}

	@Override
	public Number put(String key, Number value) {
		if (keys.contains(key)) {
			// A null value is sent as 0, so remove("x") becomes setLongOption("x", 0) and the key
			// stays in the map.
			long newValue = (value == null ? 0L : value.longValue());
			return server.setLongOption(key, newValue);
		}
		else {
			return null;
		}
	}

	@Override
	public Number remove(Object key) {
		return put((String) key, null);
	}

	@Override
	public Set<Map.Entry<String, Number>> entrySet() {
		return entrySetView;
	}

	private final class RemoteStatisticsEntrySetIterator implements Iterator<Map.Entry<String, Number>> {

		private final Iterator<String> keyIterator = keys.iterator();
		private String lastKey;

		@Override
		public boolean hasNext() {
			return keyIterator.hasNext();
		}

		@Override
		public Map.Entry<String, Number> next() {
			final String key = keyIterator.next();
			lastKey = key;
			Map.Entry<String, Number> result = new Map.Entry<String, Number>() {
				@Override
				public String getKey() {
					return key;
				}

				@Override
				public Number getValue() {
					return server.getLongOption(key);
				}

				@Override
				public Number setValue(Number value) {
					return put(key, value);
				}
			};
			return result;
		}

		@Override
		public void remove() {
			// lastKey is set only by next, so remove before the first next throws. A repeated
			// remove just sets the same option to 0 again.
			if (lastKey == null) {
				throw new IllegalStateException();
			}
			RemoteStatisticsMap.this.remove(lastKey);
		}

	}

	private final class RemoteStatisticsEntrySet extends AbstractSet<Map.Entry<String, Number>> {

		@Override
		public Iterator<Map.Entry<String, Number>> iterator() {
			return new RemoteStatisticsEntrySetIterator();
		}

		@Override
		public int size() {
			return keys.size();
		}

		@Override
		public boolean add(Map.Entry<String, Number> entry) {
			Object oldValue = put(entry.getKey(), entry.getValue());
			// Unknown keys make put return null, so add reports false for them.
			return oldValue != null;
		}

	}

}
