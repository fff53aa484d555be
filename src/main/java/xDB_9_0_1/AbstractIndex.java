package xDB_9_0_1;

import com.minetra.core.interfaces.MinetraAuthorityIf;
import com.minetra.core.interfaces.MinetraSegmentIf;
import com.minetra.core.interfaces.MinetraUserIf;
import com.minetra.plugin.interfaces.MinetraExternalIndexIf;
import com.minetra.plugin.interfaces.MinetraExternalIndexOptionsIf;
import com.minetra.plugin.interfaces.MinetraIndexPluginConfigurationIf;

import java.nio.channels.WritableByteChannel;
import java.util.Date;
import java.util.List;

/**
 * Base class for indexes. Keeps track of settings (path index, unique)
 * and creates the index implementation.
 */

public abstract class AbstractIndex
	extends PersistentIndex
{

	public AbstractIndex( final Page page, final int slot )
	{
		super( page, slot );
	}

	/*
	 * The record of an index in its slot: the kind byte (see PersistentIndex.create), the options (4
	 * bytes), the ids of the name string (8), the context node (8) and the key implementation
	 * (8), then the ids of the strings that describe what is indexed (8 each, 0 for none): the
	 * element name, attribute name, element URI, attribute URI, analyzer class name, the extra
	 * string (the metadata key or the indexed path) and the serialized plugin configuration;
	 * then the bucket table of the selected names: its capacity (4) and root (8); last the id of
	 * the description string (8). The fields have
	 * a fixed size, so changing one never resizes the slot.
	 */
	private static final int OPTIONS = 1;
	private static final int NAME = 5;
	private static final int CONTEXT = 13;
	private static final int IMPL = 21;
	private static final int ELEMENT_NAME = 29;
	private static final int ATTRIBUTE_NAME = 37;
	private static final int ELEMENT_URI = 45;
	private static final int ATTRIBUTE_URI = 53;
	private static final int ANALYZER = 61;
	private static final int EXTRA = 69;
	private static final int CONFIGURATION = 77;
	private static final int BUCKET_CAPACITY = 85;
	private static final int BUCKET_ROOT = 89;
	private static final int DESCRIPTION = 97;
	private static final int LENGTH = 105;

	private static final int[] STRING_FIELDS = { NAME, ELEMENT_NAME, ATTRIBUTE_NAME, ELEMENT_URI, ATTRIBUTE_URI,
			ANALYZER, EXTRA, CONFIGURATION, DESCRIPTION };

	/** A new index record of the given kind in the storage of the context node. */
	public static <T extends AbstractIndex> T newIndex( final AbstractNode context, final int kind, final String name,
			final int options )
	{
		return newIndex( context, kind, name, options, null, null, null, null, null, null );
	}

	/** A new record of an index over the given metadata key. */
	public static <T extends AbstractIndex> T newIndex( final AbstractNode context, final int kind, final String name,
			final int options, final String metadataKey )
	{
		return newIndex( context, kind, name, options, metadataKey, null, null );
	}

	/** A new record of a metadata index with an analyzer and a plugin configuration. */
	public static <T extends AbstractIndex> T newIndex( final AbstractNode context, final int kind, final String name,
			final int options, final String metadataKey, final String analyzerClassName, final String configuration )
	{
		final T index = newIndex( context, kind, name, options, null, null, null, null, analyzerClassName, configuration );
		final AbstractIndex record = index;
		record.writeStringField( EXTRA, metadataKey );
		return index;
	}

	/** A new record of an index over the named elements or attributes. */
	public static <T extends AbstractIndex> T newIndex( final AbstractNode context, final int kind, final String name,
			final int options, final String elementName, final String attributeName, final String elementURI,
			final String attributeURI )
	{
		return newIndex( context, kind, name, options, elementName, attributeName, elementURI, attributeURI, null, null );
	}

	/** A new record with every field given; null strings are left out. */
	@SuppressWarnings("unchecked")
	public static <T extends AbstractIndex> T newIndex( final AbstractNode context, final int kind, final String name,
			final int options, final String elementName, final String attributeName, final String elementURI,
			final String attributeURI, final String analyzerClassName, final String configuration )
	{
		final AbstractSession session = context.getPageSession();
		final long ps = allocateSpace( session, context.getOwnerId(), LENGTH );
		final Page page = pageOf( session, ps );
		final int slot = toSlot( ps );
		final byte[] data = page.getWritableData();
		final int start = slotStart( data, slot );
		data[start] = (byte) kind;
		Page.writeInt( data, start + OPTIONS, options );
		final AbstractIndex record = (AbstractIndex) create( page, slot, kind );
		record.writeLongField( CONTEXT, context.getOid() );
		record.writeStringField( NAME, name );
		record.writeStringField( ELEMENT_NAME, elementName );
		record.writeStringField( ATTRIBUTE_NAME, attributeName );
		record.writeStringField( ELEMENT_URI, elementURI );
		record.writeStringField( ATTRIBUTE_URI, attributeURI );
		record.writeStringField( ANALYZER, analyzerClassName );
		record.writeStringField( CONFIGURATION, configuration );
		return (T) record;
	}

	/** The bytes of the record's page and the record's start in them, after a forward. */
	private int recordStart( final byte[][] data, final boolean writable )
	{
		final Page page = getPage();
		byte[] bytes = writable ? page.getWritableData() : page.getData();
		int start = slotStart( bytes, getSlot() );
		if (bytes[start] <= -127)
		{
			final long refps = (bytes[start] == -128) ? getOid() + zigzagDecode( readVarLong( bytes, start + 1 ) ) : getForwardOid();
			final Page refpage = loadPage( refps );
			bytes = writable ? refpage.getWritableData() : refpage.getData();
			start = slotStart( bytes, toSlot( refps ) );
		}
		data[0] = bytes;
		return start;
	}

	private long readLongField( final int field )
	{
		final byte[][] data = new byte[1][];
		final int start = recordStart( data, false );
		return Page.readLong( data[0], start + field );
	}

	private void writeLongField( final int field, final long value )
	{
		final byte[][] data = new byte[1][];
		final int start = recordStart( data, true );
		Page.writeLong( data[0], start + field, value );
	}

	private int readIntField( final int field )
	{
		final byte[][] data = new byte[1][];
		final int start = recordStart( data, false );
		return Page.readInt( data[0], start + field );
	}

	private void writeIntField( final int field, final int value )
	{
		final byte[][] data = new byte[1][];
		final int start = recordStart( data, true );
		Page.writeInt( data[0], start + field, value );
	}

	private String readStringField( final int field )
	{
		final long id = readLongField( field );
		return id == 0L ? null : readString( getPageSession(), id );
	}

	/** Stores the string (null for none) in the field and frees the one it replaces. */
	private void writeStringField( final int field, final String value )
	{
		final long old = readLongField( field );
		final long id = value == null ? 0L : storeString( getPageSession(), getOwnerId(), value );
		writeLongField( field, id );
		if (old != 0L)
			freeStringChain( getPageSession(), getOwnerId(), old );
	}

	/** The key implementation the record refers to. */
	public KeyCodec getReference()
	{
		final long id = readLongField( IMPL );
		return id == 0L ? null : KeyCodec.createIndex( loadPage( id ), toSlot( id ) );
	}

	/** The key implementation, its storage locked for writing (mode 2). */
	public KeyCodec getReferenceForWrite()
	{
		final KeyCodec impl = getReference();
		if (impl != null)
			impl.lock( 2 );
		return impl;
	}

	public void setReference( final KeyCodec impl )
	{
		writeLongField( IMPL, impl == null ? 0L : impl.getOid() );
	}

	/** The node whose index list holds the index, as the record refers to it. */
	public AbstractNode getParentNode()
	{
		final long id = readLongField( CONTEXT );
		return id == 0L ? null : (AbstractNode) StoredNode.nodeById( getPageSession(), id );
	}

	public void setParentNode( final AbstractNode context )
	{
		writeLongField( CONTEXT, context == null ? 0L : context.getOid() );
	}

	/** The node at slot 0 of the owner page of the index's storage. */
	public AbstractNode getOwnerNode()
	{
		final Page page = getPageSession().getPage( getOwnerId() );
		return AbstractNode.getNodeAt( page, 0 );
	}

	@Override
	public String readName()
	{
		return readStringField( NAME );
	}

	@Override
	public void writeName( final String name )
	{
		writeStringField( NAME, name );
	}

	@Override
	public String getDescription()
	{
		return readStringField( DESCRIPTION );
	}

	@Override
	public void setDescription( final String description )
	{
		writeStringField( DESCRIPTION, description );
	}

	@Override
	public AbstractNode getContext()
	{
		return getParentNode();
	}

	@Override
	public void setContext( final AbstractNode context )
	{
		setParentNode( context );
	}

	/** The node whose index list holds the index. */
	@Override
	public AbstractNode getIndexListOwner()
	{
		return getContext();
	}

	@Override
	public String getElementName()
	{
		return readStringField( ELEMENT_NAME );
	}

	@Override
	public String getAttributeName()
	{
		return readStringField( ATTRIBUTE_NAME );
	}

	@Override
	public String getElementURI()
	{
		return readStringField( ELEMENT_URI );
	}

	@Override
	public String getAttributeURI()
	{
		return readStringField( ATTRIBUTE_URI );
	}

	@Override
	public String getAnalyzerClassName()
	{
		return readStringField( ANALYZER );
	}

	@Override
	public String getMetadataKeyName()
	{
		return readStringField( EXTRA );
	}

	@Override
	public String getPathIndexPath()
	{
		return readStringField( EXTRA );
	}

	/** The extra string of the record: the metadata key of a metadata index, or a path. */
	protected final String getExtraString()
	{
		return readStringField( EXTRA );
	}

	/** Stores the path that a path index indexes. */
	protected final void setPathIndexPath( final String path )
	{
		writeStringField( EXTRA, path );
	}

	@Override
	public String getSerializedConfiguration()
	{
		return readStringField( CONFIGURATION );
	}

	/** The library child the index belongs to. */
	public AbstractNode getLibraryChild()
	{
		return getContext();
	}

	/** The key implementation and the bucket table with its entries are reached from the record. */
	@Override
	public void collectReachable( final java.util.Set<Long> seen, final java.util.Collection<PersistentNode> todo )
	{
		collectObject( seen, todo, getReference() );
		collectTreeCapacity( seen, getCapacity(), readLongField( BUCKET_ROOT ) );
		for (int i = 0; i < getCapacity(); i++)
			collectObject( seen, todo, getBucket( i ) );
	}

	/** Creates an empty bucket table of at least one bucket per name; the old one must be empty. */
	protected final void allocateBuckets( final int names )
	{
		final int capacity = Math.max( 1, names );
		int current = readIntField( BUCKET_CAPACITY );
		long root = readLongField( BUCKET_ROOT );
		while (current < capacity)
		{
			root = growTree( current, root );
			++current;
		}
		writeLongField( BUCKET_ROOT, root );
		writeIntField( BUCKET_CAPACITY, current );
	}

	/** The number of buckets of the selected names, 0 when there is no table. */
	protected final int getCapacity()
	{
		return readIntField( BUCKET_CAPACITY );
	}

	protected final IndexEntry getBucket( final int index )
	{
		final long id = getEntry( getCapacity(), readLongField( BUCKET_ROOT ), index );
		return id == 0L ? null : new IndexEntry( loadPage( id ), toSlot( id ) );
	}

	protected final void setBucket( final int index, final IndexEntry entry )
	{
		setEntry( getCapacity(), readLongField( BUCKET_ROOT ), index, entry == null ? 0L : entry.getOid() );
	}

	/** Frees the strings and the bucket table of the record before the record itself. */
	@Override
	public void beforeFree()
	{
		final AbstractSession session = getPageSession();
		for (final int field : STRING_FIELDS)
		{
			final long id = readLongField( field );
			if (id != 0L)
				freeStringChain( session, getOwnerId(), id );
		}
		releaseTree( getCapacity(), readLongField( BUCKET_ROOT ) );
	}

	@Override
	public PersistentIndex cloneFor( final AbstractSession session )
	{
		final Page orig = getPage();
		orig.prepareClone();
		final Page page = session.getPage( orig.getPageId() );
		return create( page, getSlot(), getSlotType( page, getSlot() ) );
	}

	/**
	 * Writes the kind, the options, the strings and the selected names of the record. The key implementation is not written:
	 * reading the index back initializes a new one (see deserializeExtra).
	 */
	@Override
	public ChainedStage serializeValue( final Serializer serializer, final ChainedStage stack ) throws java.io.IOException
	{
		serializer.writeInt( getSlotType() );
		serializer.writeInt( getOptionFlags() );
		for (final int field : STRING_FIELDS)
			serializer.writeString( readStringField( field ) );
		final int capacity = getCapacity();
		serializer.writeInt( capacity );
		for (int i = 0; i < capacity; i++)
		{
			int count = 0;
			for (IndexEntry e = getBucket( i ); e != null; e = e.getNext())
				count++;
			serializer.writeInt( count );
			for (IndexEntry e = getBucket( i ); e != null; e = e.getNext())
				serializer.writeString( e.getName() );
		}
		return stack;
	}

	@Override
	public DeserializeStack deserializeValue( final Deserializer deserializer, final DeserializeStack stack ) throws java.io.IOException
	{
		final AbstractNode context = (AbstractNode) deserializer.getOwner();
		final int kind = deserializer.readInt();
		final int options = deserializer.readInt();
		final String[] strings = new String[STRING_FIELDS.length];
		for (int i = 0; i < strings.length; i++)
			strings[i] = deserializer.readString();
		final AbstractIndex index = newIndex( context, kind, strings[0], options, strings[1], strings[2],
				strings[3], strings[4], strings[5], strings[7] );
		reposition( index.getPage(), index.getSlot() );
		writeStringField( EXTRA, strings[6] );
		writeStringField( DESCRIPTION, strings[8] );
		final int capacity = deserializer.readInt();
		if (capacity > 0)
			allocateBuckets( capacity );
		for (int i = 0; i < capacity; i++)
		{
			final int count = deserializer.readInt();
			IndexEntry last = null;
			for (int k = 0; k < count; k++)
			{
				final IndexEntry e = IndexEntry.create( context, deserializer.readString() );
				if (last == null)
					setBucket( i, e );
				else
					last.setNext( e );
				last = e;
			}
		}
		return stack;
	}

	/** Create an instance of the correct Index type, given the tag and page */
	public final static AbstractIndex fromSlotOfType( final Page page, final int slot, final int tag )
	{
		// The cast throws ClassCastException when the slot holds something that is not an
		// AbstractIndex.
		return (AbstractIndex) create( page, slot, tag );
	}

	/** Create an instance of the correct Index type, given the page */
	public final static AbstractIndex fromSlot( final Page page, final int slot )
	{
		return (AbstractIndex) load( page, slot );
	}

	/** Tells the type of concurrency for this index. */
	public int getConcurrencyLevel()
	{
		return getConcurrentIndex().getIndexType();
	}

	/**
	 * Manage the concurrent index implementation of this xml index. All support
	 * for a certain set of key types is here.
	 * 
	 * @return the concurrent index implementation of this xml index.
	 */
	public KeyCodec getConcurrentIndex()
	{
		return getReference();
	}

	/**
	 * Manage the standard index implementation of this xml index. All support
	 * for a certain set of key types is here.
	 * 
	 * @return the standard index implementation of this xml index.
	 */
	public KeyCodec getStandardIndex()
	{
		return getReference();
	}

	/** Set the index implementation of this xml index. */
	public void setIndexImpl( final KeyCodec impl )
	{
		setReference( impl );
	}

	/**
	 * Picks the implementation from the options: bit 0x10 gives the concurrent BTreeIndex;
	 * otherwise a plugin gives an external index and bit 0x20 a compressed B-tree. Plugins and
	 * compression are rejected for concurrent indexes, and compression is rejected for external
	 * ones.
	 */
	@Override
	public final void initialize( final AbstractNode context, final Segment segment, final MinetraIndexPluginConfigurationIf plugin )
	{
		setContext( context );
		final int keyType = getKeyType();
		final boolean hasPosition = hasPosition(), hasLength = hasTextLength();
		final int options = getOptions();
		final KeyCodec index;

		// there are two types can create an indexImpl, concurrent (0x10) and
		// non-concurrent

		if ((options & 0x10) == 0)
		{
			if (plugin == null)
			{
				// 0x20 marks a compressed index
				if ((options & 0x20) == 0)
				{
					// non concurrent indexImpl
					final StringIndex btreeIndex = StringIndex.create( segment, keyType, hasPosition, hasLength );
					btreeIndex.attachRoot( this );
					index = btreeIndex;
				} else
				{
					// non concurrent indexImpl using CompressedBtreeIndex
					final CompressedBtreeIndex btreeIndex = CompressedBtreeIndex.create( segment, keyType, hasPosition,
							hasLength );
					btreeIndex.attachRoot( this );
					index = btreeIndex;
				}
			} else
			{
				// external indexImpl and using the plugin implementation

				if ((options & 0x20) != 0)
					throw new UnsupportedOperationException( "External indexes cannot be set as COMPRESSED" );
				final MinetraExternalIndexOptionsIf externalIndexOptions = createExternalOptions( plugin, options );
				final ExternalIndex externalIndex = ExternalIndex.create( segment, keyType, externalIndexOptions );
				externalIndex.setContainingIndex( this );
				index = externalIndex;
			}
		} else
		{
			// concurrent indexImpl, default implementation is BTreeIndex

			// not implement the plugin in the concurrent indexImpl yet
			if (plugin != null)
				throw new UnsupportedOperationException( "External concurrent indexes are not supported" );
			if ((options & 0x20) != 0)
				throw new UnsupportedOperationException( "Compressed concurrent indexes not yet supported" );
			index = BTreeIndex.create( context, segment, keyType, hasPosition, hasLength, options );
		}

		// The implementation is registered before a key path is defined on it; only key type 12
		// gets the path index spec.
		setIndexImpl( index );
		if (keyType == 12)
		{
			final IndexSpec pathIndexSpec = getPathIndexSpec();
			index.defineKeyPath( pathIndexSpec );
		}
	}

	/**
	 * Default key type 0; subclasses override it, and only 12 makes initialize define a key path.
	 */
	public int getKeyType()
	{
		return 0;
	}

	/**
	 * Reached only for a non-concurrent, uncompressed index with a plugin, so subclasses that
	 * accept plugins must override it.
	 */
	public MinetraExternalIndexOptionsIf createExternalOptions( final MinetraIndexPluginConfigurationIf plugin, final int options )
	{
		throw new UnsupportedOperationException();
	}

	public <T extends IndexPathSpec<T>> T getFromFactory( final NodeFactory<T> factory )
	{
		// The default gives no spec, so getPathIndexSpec returns null unless a subclass overrides
		// this.
		return null;
	}

	final public IndexSpec getPathIndexSpec()
	{
		return getFromFactory( IndexSpec.FACTORY );
	}

	final public long getDataPageCount()
	{
		return getConcurrentIndex().getDataPageCount();
	}

	final public long getNumberOfKeys()
	{
		return getConcurrentIndex().getNumberOfKeys();
	}

	final public long getNodeCount()
	{
		return getConcurrentIndex().getNodeCount();
	}

	final public IndexStatistics getStatistics()
	{
		return new IndexStatistics( getNumberOfKeys(), getNodeCount(), getAverageFanout() );
	}

	/**
	 * Only an ExternalIndex implementation can remove by value; every other one answers false.
	 */
	final public boolean canRemoveByValue()
	{
		final KeyCodec indexImpl = getActiveIndex();
		if (!(indexImpl instanceof ExternalIndex)) return false;
		return ((ExternalIndex) indexImpl).canRemoveByValue();
	}

	public boolean hasPosition()
	{
		return false;
	}

	public boolean hasTextLength()
	{
		return false;
	}

	public final boolean isUnique()
	{
		// Bit 0x4 of the options is the unique flag, passed to every insert and cursor open.
		return (getOptions() & 4) != 0;
	}

	/**
	 * Bit 0x10 decides which implementation takes inserts, removals, statistics and release; most
	 * reads go to the concurrent one either way.
	 */
	private KeyCodec getActiveIndex()
	{
		if ((getOptions() & 0x10) == 0)
			return getStandardIndex();
		else
			return getConcurrentIndex();
	}

	/** Insert a key and value (iteratorId) into the index */
	final public void insertKey( final PostingNode iter, final long id )
	{
		insertKey( iter, id, 0 );
	}

	/**
	 * Insert a key and value (iteratorId) into the index
	 * 
	 * @param textLength the textLength is set here
	 */
	final public void insertKey( final PostingNode iter, final long id, final int textLength )
	{
		// textLength is 0 when the two-argument overload is used.
		getActiveIndex().insertWithUniqueCheck( iter, id, textLength, isUnique() );
	}

	/** Remove keys and values from the index */
	final public void removeKey( final PostingNode iter, final long id )
	{
		removeKey( iter, id, 0 );
	}

	/**
	 * Remove keys and values from the index
	 * 
	 * @param textLength the textLength is set here
	 */
	final public void removeKey( final PostingNode iter, final long id, final int textLength )
	{
		getActiveIndex().deleteWithWalk( iter, id, textLength );
	}

	/**
	 * Insert if apply is true, else remove.
	 */
	final public void updateKey( final PostingNode iter, final long id, final boolean apply )
	{
		updateKey( iter, id, 0, apply );
	}

	/**
	 * keyLength is passed on as the text length.
	 */
	final public void updateKey( final PostingNode iter, final long id, final int keyLength, final boolean apply )
	{
		if (apply)
			insertKey( iter, id, keyLength );
		else
			removeKey( iter, id, keyLength );
	}

	/** The options the index was created with, as stored in its record. */
	public int getOptionFlags()
	{
		return readIntField( OPTIONS );
	}

	/**
	 * Returns the active options for the index.
	 * <p>
	 * The default implementation returns getOptionFlags().
	 * 
	 * @return the options to use for this index.
	 */
	public int getOptions()
	{
		// Every flag test in this class goes through getOptions, so an override changes which
		// implementation initialize builds and which one getActiveIndex picks.
		return getOptionFlags();
	}

	public abstract int getType();

	@Override
	public abstract String toString();

	/*
	 * Cursor
	 */
	/**
	 * Opens a new {@link CacheClient} for this index.
	 * 
	 * @param segment the buffer to create a new {@link CacheClient} in
	 * @return A new {@link CacheClient} for this index.
	 */
	final public CacheClient getKeyRange( final IndexBuildBudget segment )
	{
		return getConcurrentIndex().openCursor( segment, isUnique() );
	}


	/** Get a key range */
	@Override
	final public ResultCursor openKeyIterator( final Object start, final Object end, final boolean first, final boolean last, final boolean startCan, final boolean endCan, final boolean reverse )
	{
		return getConcurrentIndex().search( start, end, first, last, startCan, endCan, reverse );
	}

	// Get one key
	@Override
	final public IdIterator openIterator( final Object key, final int position )
	{
		return getConcurrentIndex().createCursor( key, position );
	}

	/**
	 * Look up the iteratorId of the search argument, using the concurrent
	 * index.
	 */
	final public IndexResult search( final Query access, final List<?> parameters, final int defaultKind )
	{
		return getConcurrentIndex().lookupRange( access, parameters, defaultKind );
	}

	/**
	 * Returns whether keys in this index are sorted reflecting the node order.
	 * 
	 * @return true if the keys are sorted.
	 */
	public boolean isKeySorted()
	{
		return true;
	}


	/*
	 * Save/Restore
	 */

	public long getFirstKeyId()
	{
		return getConcurrentIndex().getNodeCount();
	}

	public long getLastKeyId()
	{
		return getConcurrentIndex().getLeafCount();
	}

	public void setLastKeyId( final long lastKeyPage )
	{
		getConcurrentIndex().setRootPage( lastKeyPage );
	}

	public void writeTo( final WritableByteChannel buffer )
	{
		getConcurrentIndex().writeBackup( buffer );
	}


	/*
	 * Service
	 */

	public final void appendQuoted( final StringBuilder result, final String token )
	{
		if (token == null)
		{
			// A null token is written bare, so it reads apart from the quoted string "null".
			result.append( "null" );
		} else
		{
			result.append( "\"" );
			result.append( token );
			result.append( "\"" );
		}
	}


	@Override
	public void release()
	{
		final int options = getOptions();
		getActiveIndex().setDepth( options );
	}

	/**
	 * Frees the pages of the key implementation, then the index record.
	 */
	@Override
	public void deleteStorage()
	{
		getActiveIndex().releaseLocks();
		deallocate();
	}

	public void updateStatistics()
	{
		getActiveIndex().updateStatistics();
	}

	public final long getStoragePages()
	{
		return getConcurrentIndex().getStoragePages();
	}

	@Override
	public void reload()
	{
		// Locks are released before the superclass reloads.
		getConcurrentIndex().releaseLocks();
		super.reload();
	}


	// Locking

	public void lock( final int mode )
	{
		getConcurrentIndex().lock( mode );
	}

	public long getLockingContextId()
	{
		return getConcurrentIndex().getLockingContextId();
	}


	/*
	 * Support node
	 */
	@Override
	public MinetraSegmentIf getSegment()
	{
		return getConcurrentIndex().getSegment();
	}

	public MinetraAuthorityIf getAuthority()
	{
		return getConcurrentIndex().getAuthority();
	}

	@Override
	public Date getCreated()
	{
		return getConcurrentIndex().getCreated();
	}

	@Override
	public Date getLastModified()
	{
		return getConcurrentIndex().getLastModified();
	}

	@Override
	public MinetraUserIf getOwner()
	{
		return getConcurrentIndex().getOwner();
	}

	public double getAverageFanout()
	{
		// Node count over key count: 1000 nodes and 250 keys give 4.0. No keys gives 0, and -1 for
		// either count gives Double.MAX_VALUE.
		final long nkeys = getNumberOfKeys();
		if (nkeys == 0) return 0d;
		if (nkeys == -1) return Double.MAX_VALUE;
		final long nnodes = getNodeCount();
		if (nnodes == -1) return Double.MAX_VALUE;
		return ((double) nnodes) / nkeys;
	}

	/** Get a name for a type tag */
	public static String typeName( final int type )
	{
		// Listed tags are multiples of 256; any other value, including those between 1792 and
		// 3328, gives "unexpected type".
		switch (type)
		{
			case 0:
				return "xs:string";
			case 256:
				return "xs:int";
			case 512:
				return "xs:long";
			case 768:
				return "xs:float";
			case 1024:
				return "xs:double";
			case 1280:
				return "xs:dateTime";
			case 1536:
				return "xs:date";
			case 1792:
				return "xs:time";
			case 3328:
				return "xs:yearMonthDuration";
			case 3584:
				return "xs:dayTimeDuration";
		}
		return "unexpected type";
	}

	public MinetraExternalIndexIf.OrderedBy getOrdering()
	{
		return getConcurrentIndex().getOrdering();
	}

	public String getOrderingName()
	{
		final MinetraExternalIndexIf.OrderedBy orderedBy = getOrdering();

		// Any other ordering gives an empty string; getOrdering must not return null.
		if (orderedBy.equals( MinetraExternalIndexIf.OrderedBy.ASCENDING_VALUE ))
			return "ascending value";

		else if (orderedBy.equals( MinetraExternalIndexIf.OrderedBy.DESCENDING_SCORE ))
			return "descending score";

		else if (orderedBy.equals( MinetraExternalIndexIf.OrderedBy.UNORDERED ))
			return "unordered";

		else
			return "";

	}

}
