package xDB_9_0_1;

import java.util.AbstractSet;
import java.util.Iterator;
import java.util.Map;

/**
 * A Set view on the metadata entries stored in some node in the Library.
 */
public final class MetadataEntrySet extends AbstractSet<Map.Entry<String, String>> {
	private final LibraryNode libraryChild;
	private final boolean versionable;

	/*
	 * If versionable is set, newly added entries are stored as versionable
	 */
	public MetadataEntrySet(LibraryNode libraryChild, boolean versionable) {
		this.libraryChild = libraryChild;
		this.versionable = versionable;
	}

	/**
	 * Re-read from the node on every call. A null index counts as empty in size, contains and
	 * remove.
	 */
	private HashIndex getEntries() {
		return libraryChild.getMetadataTable();
	}

	/* methods from superclass */
	@Override
	public Iterator<Map.Entry<String, String>> iterator() {
		HashIndex md = getEntries();
		MetadataEntryIterator iterator = new MetadataEntryIterator(md);
		return IterableIterators.wrap(iterator);
	}

	@Override
	public int size() {
		HashIndex md = getEntries();
		return md == null ? 0 : md.getNumEntries();
	}

	@Override
	public boolean contains(Object o) {
		if (o instanceof Map.Entry) {
			HashIndex md = getEntries();
			if (md != null)
				return md.containsEntry((Map.Entry) o);
		}
		return false;
	}

	/**
	 * Add a new entry to the set of extended metadata
	 * 
	 * @param entry
	 *            the MetadataEntry to add
	 * @return <tt>true</tt> if this set did not already contain the specified key, or its value differs from the value
	 *         of the specified argument
	 */
	@Override
	public boolean add(Map.Entry<String, String> entry) {
		String key = entry.getKey();
		String newValue = entry.getValue();

		HashIndex md = getEntries();
		// Checked before put so an absent key can be told apart from a key mapped to null. Adding
		// an absent key always returns true, even with a null value.
		boolean oldContains = md.containsKey(key);
		// Requires existing metadata on the node. The versionable flag decides how new entries are
		// stored.
		String oldValue = md.put(entry.getKey(), entry.getValue(), libraryChild, versionable);
		boolean equals = oldContains && (newValue == null ? oldValue == null : newValue.equals(oldValue));
		return !equals;
	}

	@Override
	public boolean remove(Object o) {
		if (o instanceof Map.Entry) {
			HashIndex md = getEntries();
			if (md != null)
				return md.removeEntry((Map.Entry) o, libraryChild);
		}
		return false;
	}
}
