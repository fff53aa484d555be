/*
 * Presents the metadata of a library node as a String-to-String map backed by a HashIndex that the
 * owner holds. The table is created lazily: reads treat a missing table as an empty map, and only
 * put and a non-empty putAllVersionable create one and store it on the owner. Each entry carries
 * its own versionable flag; put uses the map's default, while putAllVersionable copies the source
 * entry's flag.
 */
package xDB_9_0_1;

import com.minetra.dom.interfaces.MinetraLibraryChildIf;
import com.minetra.dom.interfaces.MinetraMetadataEntryIf;
import com.minetra.dom.interfaces.MinetraMetadataMapIf;

import java.util.AbstractMap;
import java.util.Iterator;

/**
 * Container class for the metadata for a library Document or Collection.
 */
public final class MetadataMap extends AbstractMap<String, String> implements MinetraMetadataMapIf {

	private final LibraryNode owner;
	private final boolean versionable;

	/**
	 * Constructs a new <code>MetadataMap</code> with the given owner and
	 * versioning state (<code>true</code> iff the metadata of the owner is
	 * versionable)
	 */
	public MetadataMap(LibraryNode owner, boolean versionable) {
		this.owner = owner;
		this.versionable = versionable;
	}

	/**
	 * Fetched from the owner on every call, so a table the owner creates or replaces later is seen
	 * at once.
	 */
	private HashIndex getMetadataTable() {
		return owner.getMetadataTable();
	}

	/**
	 * @see com.minetra.dom.interfaces.MinetraMetadataMapIf#getOwnerLibraryChild()
	 */
	public MinetraLibraryChildIf getOwnerLibraryChild() {
		return owner;
	}

	/**
	 * @see com.minetra.dom.interfaces.MinetraMetadataMapIf#isVersionable()
	 */
	public boolean isVersionable() {
		return versionable;
	}

	/**
	 * @see com.minetra.dom.interfaces.MinetraMetadataMapIf#isVersionableKey(java.lang.String)
	 */
	public boolean isVersionableKey(String key) {
		// A key with no entry falls back to the map-wide flag, so an absent key reports the
		// versioning state given at construction.
		MinetraMetadataEntryIf e = getEntry(key);
		if (e == null)
			return isVersionable();
		else
			return e.isVersionable();
	}

	/**
	 * @see com.minetra.dom.interfaces.MinetraMetadataMapIf#getEntry(java.lang.String)
	 */
	public MinetraMetadataEntryIf getEntry(String key) {
		HashIndex t = getMetadataTable();
		if (t == null)
			return null;
		return t.getEntry(key);
	}

	/**
	 * @see com.minetra.dom.interfaces.MinetraMetadataMapIf#putAllVersionable(com.minetra.dom.interfaces.MinetraMetadataMapIf)
	 */
	public void putAllVersionable(MinetraMetadataMapIf map) {
		// Returns before touching the table when the source is empty, so copying an empty map
		// never creates a table.
		Iterator<MinetraMetadataEntryIf> iter = map.iterator();
		if (!iter.hasNext())
			return;
		HashIndex t = getMetadataTable();
		if (t == null) {
			t = HashIndex.create(owner);
			owner.setMetadataTable(t);
		}
		do {
			MinetraMetadataEntryIf e = iter.next();
			t.put(e.getKey(), e.getValue(), owner, e.isVersionable());
		} while (iter.hasNext());
	}

	/**
	 * @see com.minetra.dom.interfaces.MinetraMetadataMapIf#iterator()
	 */
	public Iterator<MinetraMetadataEntryIf> iterator() {
		final HashIndex t = getMetadataTable();
		final MetadataEntryIterator hashIter = new MetadataEntryIterator(t);

		return IterableIterators.wrap(hashIter);
	}

	/**
	 * @see java.util.Map#containsKey(java.lang.Object)
	 */
	@Override
	public boolean containsKey(Object key) {
		// Non-String keys cannot be stored and are reported as absent; get and remove likewise
		// return null for them.
		if (key instanceof String) {
			HashIndex t = getMetadataTable();
			return t != null && t.containsKey((String) key);
		}
		return false;
	}

	/**
	 * @see java.util.Map#get(java.lang.Object)
	 */
	@Override
	public String get(Object key) {
		if (key instanceof String) {
			HashIndex t = getMetadataTable();
			return t != null ? t.get((String) key) : null;
		}
		return null;
	}

	/**
	 * @see java.util.Map#put(java.lang.Object, java.lang.Object)
	 */
	@Override
	public String put(String key, String value) {
		HashIndex t = getMetadataTable();
		if (t == null) {
			t = HashIndex.create(owner);
			owner.setMetadataTable(t);
		}
		return t.put(key, value, owner, versionable);
	}

	/**
	 * @see java.util.Map#remove(java.lang.Object)
	 */
	@Override
	public String remove(Object key) {
		if (key instanceof String) {
			final HashIndex t = getMetadataTable();
			return t != null ? t.remove((String) key, owner) : null;
		}
		return null;
	}

	/**
	 * @see java.util.AbstractMap#entrySet()
	 */
	@Override
	public MetadataEntrySet entrySet() {
		// Returns a new view on each call, built from the same owner and flag.
		return new MetadataEntrySet(owner, versionable);
	}
}
