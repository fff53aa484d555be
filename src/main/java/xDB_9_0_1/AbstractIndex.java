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
	extends Index3
{

	public AbstractIndex( final Page page, final int slot )
	{
		super( page, slot );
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
	public abstract KeyCodec getConcurrentIndex();

	/**
	 * Manage the standard index implementation of this xml index. All support
	 * for a certain set of key types is here.
	 * 
	 * @return the standard index implementation of this xml index.
	 */
	public abstract KeyCodec getStandardIndex();

	/** Set the index implementation of this xml index. */
	public abstract void setIndexImpl( KeyCodec impl );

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
		return getConcurrentIndex().getFreePageCount();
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

	public abstract int getOptionFlags();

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
	final public CacheClient getKeyRange( final PageCache segment )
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
	final public IndexEntry2 openIterator( final Object key, final int position )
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
