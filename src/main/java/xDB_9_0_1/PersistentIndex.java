/*
 * Base class for stored indexes. create maps a kind number to a concrete index class, and load
 * reads that kind from the slot type. Key lookups go through openIterator, and loadNode turns the
 * returned ids into stored nodes, either singly in getNode or through a node iterator wrapper. Key
 * scans go through openKeyIterator, wrapped so that the current key and a running count are
 * tracked. On deserialization, the segment id written by serializeExtra is resolved and the
 * subclass's stored plugin configuration is decoded before initialize runs. The configuration is
 * stored as a string with one char for each Java-serialized byte.
 */
package xDB_9_0_1;

import com.minetra.dom.interfaces.MinetraNodeIf;
import com.minetra.error.Assert;
import com.minetra.error.MinetraException;
import com.minetra.index.interfaces.MinetraIndexAdderIf;
import com.minetra.index.interfaces.MinetraIndexKeyIteratorIf;
import com.minetra.plugin.interfaces.MinetraIndexPluginConfigurationIf;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;

public abstract class PersistentIndex extends PersistentNode implements IndexPlugin {
	public PersistentIndex(Page owner, int startSlot) {
		super(owner, startSlot);
	}

	/**
	 * Kinds 1 and 2 both open a full-text index, and kinds 10 and 11 both open a metadata
	 * full-text index. Any kind outside 0-12 throws, naming the page and slot.
	 */
	public static PersistentIndex create(Page page, int slot, int kind) {
		switch (kind) {
		case 0:
			return new ValueIndex(page, slot);

		case 1:
		case 2:
			return new FullTextIndex(page, slot);

		case 3:
			return new LibraryNameIndex(page, slot);

		case 4:
			return new PathIndex(page, slot);

		case 5:
			return new ElementNameIndex(page, slot);

		case 6:
			return new SelectedElementNamesIndex(page, slot);

		case 7:
			return new DocumentIndex(page, slot);

		case 8:
			return new IdAttributeIndex(page, slot);
			
		case 9:
			return new MetadataValueIndex(page, slot);

		case 10:
		case 11:
			return new MetadataFullTextIndex(page, slot);

		case 12:
			return new IdIndex(page, slot);

		default:
			throw new MinetraException(2, "Unknown index type " + kind + " (page: " + page.getPageId() + " slot: " + slot + ")");
		}
	}

	/**
	 * The kind is read from the stored slot type, so load works only on slots written by a PersistentIndex
	 * subclass.
	 */
	public static PersistentIndex load(Page page, int slot) {
		int slotType = getSlotType(page, slot);
		return create(page, slot, slotType);
	}

	public abstract void initialize(AbstractNode context, Segment segment, MinetraIndexPluginConfigurationIf pluginConfig);

	/**
	 * The segment passed to initialize is the context's document ref.
	 */
	public final void initializeWithContext(AbstractNode context, MinetraIndexPluginConfigurationIf pluginConfig) {
		final AbstractNode context2 = context;
		final Segment segment = context2.getDocumentRef();
		initialize(context, segment, pluginConfig);
	}

	public abstract String readName();

	public abstract void writeName(String name);

	public String getName() {
		return readName();
	}

	public void setName(String name) {
		Assert.paramNotEmpty(name, "name");
		writeName(name);
	}

	public abstract AbstractNode getContext();

	public abstract void setContext(AbstractNode context);

	/**
	 * Opens a raw cursor over the keys between first and last and wraps it. Callers can then read
	 * the current key, a running count and the nodes under each key.
	 */
	public final KeyIteratorWrapper keyIterator(Object first, Object last, boolean inclFirst, boolean inclLast, boolean desc, boolean inclOrg, boolean reverse) {
		ResultCursor iterator = openKeyIterator(first, last, inclFirst, inclLast, desc, inclOrg, reverse);
		return new KeyIteratorWrapper(iterator);
	}

	public abstract ResultCursor openKeyIterator(Object first, Object last, boolean inclFirst, boolean inclLast, boolean desc, boolean inclOrg, boolean reverse);

	public final KeyIteratorWrapper getKeys() {
		// Null bounds with every flag false. The three variants below change only the first bound
		// or the last (reverse) flag.
		return keyIterator(null, null, false, false, false, false, false);
	}

	public final KeyIteratorWrapper getKeysFrom(Object first) {
		return keyIterator(first, null, false, false, false, false, false);
	}

	public final KeyIteratorWrapper getKeysDescending() {
		return keyIterator(null, null, false, false, false, false, true);
	}

	public final KeyIteratorWrapper getKeysDescendingFrom(Object first) {
		return keyIterator(first, null, false, false, false, false, true);
	}

	public abstract StoredNode loadNode(long docIdNodeId, int lockMode);

	public final IndexNodeIterator getNodesByKey(Object key) {
		// Uses lock mode 0, the same mode as getNodeByKey and the key iterator's getNodes.
		return getNodes(key, 0);
	}

	public final IndexNodeIterator getNodes(Object key, int lockMode) {
		// openIterator may return null. The wrapper checks for that in hasNext, so a missing key
		// reads as an empty iterator.
		IdIterator iterator = openIterator(key, lockMode);
		return newNodeIterator(iterator, lockMode, key);
	}

	private IndexNodeIterator newNodeIterator(IdIterator iterator, int lockMode, Object key) {
		// A wrapper around no entry reads as empty.
		return new NodeIteratorWrapper(iterator, lockMode, key);
	}

	public final StoredNode  getNodeByKey(Object key) {
		return getNode(key, 0);
	}

	public final StoredNode  getNode(Object key, int lockLevel) {
		IdIterator iterator = openIterator(key, lockLevel);
		// Only the first id under the key is loaded. The result is null when openIterator gives
		// null or no ids.
		if (iterator != null && iterator.hasNext()) {
			long docIdNodeId = iterator.nextId();
			return loadNode(docIdNodeId, lockLevel);
		}
		return null;
	}

	public abstract IdIterator openIterator(Object key, int lockMode);

	public String getElementURI() {
		return null;
	}

	public String getElementName() {
		return null;
	}

	public String getAttributeURI() {
		return null;
	}

	public String getAttributeName() {
		return null;
	}

	public String[] getSelectedElementIndexNames() {
		return null;
	}

	public String getMetadataKeyName() {
		return null;
	}

	public String getAnalyzerClassName() {
		return null;
	}

	public String getPathIndexPath() {
		return null;
	}

	public final void rebuildIndex() {
		// Queues this index for rebuilding with the context's adder, then runs the queued
		// additions. Without the second call, nothing is rebuilt here.
		final AbstractNode context = getContext();
		MinetraIndexAdderIf indexAdder = context.getIndexAdder();
		indexAdder.rebuildIndex(this);
		indexAdder.doAddIndexes();
	}

	public abstract void release();

	/**
	 * Frees the storage of the index, its own record included; the index must not be used
	 * afterwards.
	 */
	public abstract void deleteStorage();

	public static final PostingNode createKey(Object key)
	{
		return PostingKeyNode.of(key);
	}

	@Override
	public void serializeExtra(Serializer serializer) throws IOException {
		// Only the segment id is written. deserializeExtra reads it back and rebuilds everything
		// else from the stored configuration.
		Segment segment = getSegmentNode();
		serializer.writeString(segment.getId());
	}

	public static String serializeConfiguration(MinetraIndexPluginConfigurationIf pluginConfig) {
		// A null configuration stays null, and deserializeConfiguration maps null back to null.
		if (pluginConfig == null) {
			return null;
		}
		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			ObjectOutputStream oos = new ObjectOutputStream(baos);

			oos.writeObject(pluginConfig);
			oos.close();
			
			// Each serialized byte becomes one char in the range 0-255.
			final char[] charArray = new char[baos.size()];
			// ByteArrayOutputStream.writeTo passes its whole buffer in one write(array, 0, count)
			// call, which the override below copies. Masking with 0xFF keeps negative bytes in
			// 0-255; for example, byte -1 becomes char 255.
			baos.writeTo(new OutputStream() {
				public void write(int b) {
					// Not used.
					throw new UnsupportedOperationException();
				}
				public void write(byte[] array, int off, int len) {
					assert off == 0;
					for (int i = 0; i < len; ++i) {
						charArray[i] = (char)(array[i] & 0xFF);
					}
				}
			});

			return new String(charArray);
		} catch (IOException e) {
			// The IOException is wrapped as a MinetraException with code 2.
			throw new MinetraException(2, e);
		}
	}

	public abstract AbstractNode getIndexListOwner();

	@Override
	public void deserializeExtra(Deserializer deserializer) throws IOException {
		// The order is needed: the segment is resolved first, then the configuration is decoded,
		// so initialize receives both together.
		String segmentId = deserializer.readString();
		Segment segment = deserializer.findSegment(segmentId);

		AbstractNode context = getIndexListOwner();

		String serializedPluginConfiguration = getSerializedConfiguration();
		MinetraIndexPluginConfigurationIf pluginConfiguration = deserializeConfiguration(serializedPluginConfiguration);

		initialize(context, segment, pluginConfiguration);
	}

	public String getSerializedConfiguration() {
		// Should be re-implemented in subclasses that have a configuration.
		return null;
	}

	/**
	 * Reverses serializeConfiguration: each char becomes one byte, so char 255 turns back into
	 * byte -1.
	 */
	private static MinetraIndexPluginConfigurationIf deserializeConfiguration(String serializedPluginConfiguration) {
		if (serializedPluginConfiguration == null) {
			return null;
		}

		int length = serializedPluginConfiguration.length();

		final byte[] byteArray = new byte[length];

		for (int i = 0; i < length; ++i) {
			char c = serializedPluginConfiguration.charAt(i);

			// A char above 0xFF cannot come from serializeConfiguration. It is rejected with code
			// 200 rather than silently truncated by the byte cast.
			if (c > 0xFF) {
				throw new MinetraException(200, "Illegal external index configuration character: " + (int)c);
			}

			byteArray[i] = (byte)c;
		}

		ByteArrayInputStream bais = new ByteArrayInputStream(byteArray);

		try {
			ObjectInputStream ois = new ObjectInputStream(bais);
			
			Object object = ois.readObject();

			return (MinetraIndexPluginConfigurationIf)object;
		} catch (IOException e) {
			throw new MinetraException(2, e);
		} catch (ClassNotFoundException e) {
			throw new MinetraException(1201, e);
		}
	}

	public void reload() {
		deallocate();
	}

	/**
	 * Decodes the stored string afresh on every call, so each caller gets a newly deserialized
	 * object.
	 */
	public final MinetraIndexPluginConfigurationIf getPluginConfiguration() {
		String serializedConfiguration = getSerializedConfiguration();
		return deserializeConfiguration(serializedConfiguration);
	}

	public AbstractSession getSession() {
		return super.getPageSession();
	}

	/**
	 * Remembers the last key returned and how many keys have been read, so getCurrentPosition can
	 * capture the point the scan has reached.
	 */
	private final class KeyIteratorWrapper extends IterableIteratorBase<Object> implements MinetraIndexKeyIteratorIf, ResultIterator {
		private final ResultCursor iterator;
		private Object currentKey;
		private long keyCount;

		public KeyIteratorWrapper(ResultCursor iterator) {
			this.iterator = iterator;
		}

		@Override
		public boolean hasNext() {
			return this.iterator.hasNext();
		}

		@Override
		public Object next() {
			// keyCount counts calls to next, so after the first key the reported count is 1.
			this.currentKey = this.iterator.next();
			++this.keyCount;
			return this.currentKey;
		}

		public CursorPosition getCurrentPosition() {
			return new CursorPosition(this.currentKey, this.keyCount);
		}

		public IndexNodeIterator getNodes() {
			// Nodes under the current key come from the cursor's id iterator and are loaded with
			// lock mode 0.
			IdIterator values = this.iterator.getCursor();
			return newNodeIterator(values, 0, currentKey);
		}

		public com.minetra.core.interfaces.MinetraNodeIteratorIf getNodeIterator() {
			return getNodes();
		}
	}

	/**
	 * Each id is loaded as a stored node using the lock mode fixed at construction. A null id
	 * iterator counts as empty.
	 */
	private final class NodeIteratorWrapper extends IterableIteratorBase<MinetraNodeIf>  implements IndexNodeIterator {
		private final IdIterator iterator;
		private final int lockMode;
		private final Object key;

		private NodeIteratorWrapper(IdIterator iterator, int lockMode, Object key) {
			this.iterator = iterator;
			this.lockMode = lockMode;
			this.key = key;
		}

		public boolean hasNext() {
			return this.iterator != null && this.iterator.hasNext();
		}

		public StoredNode next() {
			long docIdNodeId = this.iterator.nextId();
			return loadNode(docIdNodeId, this.lockMode);
		}

		public int size() {
			// Opens a fresh iterator for the same key and counts every id. This leaves this
			// wrapper's position untouched, but costs a full pass on each call.
			IdIterator tmpIterator = openIterator(this.key, this.lockMode);
			int size = 0;
			if (tmpIterator != null) {
				while (tmpIterator.hasNext()) {
					tmpIterator.nextId();
					++size;
				}
			}
			return size;
		}
	}
}
