package xDB_9_0_1;

import java.util.Iterator;

/**
 * Index over metadata entries. An index covers a single key name or, when getKeyName returns null,
 * every entry.
 */
public abstract class MetadataIndex
 extends AbstractIndex
{
	public MetadataIndex(Page page, int slot)
{ super(page, slot); }

	/**
	 * Gets the name of the metadata entry indexed by this Index. Returns null if this index indexes all metadata entries.
	 */
	@Override public final String getMetadataKeyName()
{ return getKeyName(); }

	/**
	 * Gets the name of the metadata entry indexed by this Index. Returns null if this index indexes all metadata entries.
	 */
	public String getKeyName()
{ return getExtraString(); }

	public static long getEntryRef(MetadataEntry entry) { return entry.getOid(); }
	
	@Override
	public StoredNode loadNode(long value, int lockType)
	{
		Page p = loadPage(value);
		// The owner is the library found at slot 0 of the page that readOwner returns.
		long p2 = p.readOwner(lockType);
		return LibraryNode.loadLibrary(getPageSession().getPage(p2),0);
	}
	
	/**
	 * Adds/registers a metadata entry to/with a pageCacheClient.
	 */
	public abstract void registerEntry(CacheClient pageCacheClient, String metadataValue, MetadataEntry entry);

	/**
	 * Adds/removes a metadata entry for this Index instance. Sub-classes will implement this to add/remove the key for a metadata entry.
	 */
	public abstract void updateEntry(MetadataEntry entry, boolean add);

	/**
	 * Visits a metadata entry, visiting it only if the key name corresponds to the key name of this index. If the key name of this
	 * index is null then all entries will be visited.
	 */
	public final void visitEntry(MetadataEntry entry, boolean add)
	{
		String keyName = getKeyName();
		// Only entries whose key equals this index's key name are passed on; a null key name
		// accepts every entry.
		if (keyName == null || keyName.equals(entry.getKey()))
			updateEntry(entry, add);
	}

	/**
	 * Gets the metadata key type flags of this index.
	 */
	public abstract int getKeyTypeFlags();

	@Override public <T extends IndexPathSpec<T>> T getFromFactory(NodeFactory<T> factory)
	{
		// Builds a metadata path spec from this index's key name and type flags, then passes it as
		// the nested spec of the returned outer spec.
		T mdSpec = factory.create( false, false, false, true, null,null,null,null, getKeyTypeFlags(), null, getKeyName(), 1, getSpecProvider());
		return factory.create( false, true, false, false, mdSpec,null,null,null, 0, null, null, 0, null);
	}

	/**
	 * Returns null by default.
	 */
	public FullTextIndexer getSpecProvider(){ return null; }

	/**
	 * Returns an operation that adds or removes this index's keys for the matching entries of a
	 * library. Libraries without metadata are skipped.
	 */
	public ChangeOperation createEntryVisitor( final boolean add)
	{
		return new ChangeOperation( add)
		{
			private String keyName = MetadataIndex.this.getKeyName();

			@Override
			public void apply(LibraryNode libNode){
				HashIndex md = libNode.getMetadataTable();
				if( md==null)
					return;
				if(keyName==null)
				{
					Iterator<MetadataEntry> itr = md.entryIterator();
					while(itr.hasNext())
					{
						MetadataEntry entry = itr.next();
						MetadataIndex.this.updateEntry(entry, adding);
					}
				}
				else
				{
					MetadataEntry entry = md.getEntry(keyName);
					if(entry!=null)
						MetadataIndex.this.updateEntry(entry, adding);
				}
			}
		};
	}

	public ChangeOperation createCacheVisitor( final IndexBuildBudget cache)
	{
		return new ChangeOperation( true)
		{
			private String keyName = MetadataIndex.this.getKeyName();
			// The key name and cache client are taken once, when the operation is created, and
			// reused for every library it is applied to.
			private CacheClient cacheClient = MetadataIndex.this.getKeyRange( cache);

			@Override
			public void apply(LibraryNode libNode)
			{
				HashIndex md = libNode.getMetadataTable();
				if( md==null)
					return;
				if(keyName==null)
				{
					Iterator<MetadataEntry> itr = md.entryIterator();
					while(itr.hasNext())
					{
						MetadataEntry entry = itr.next();
						MetadataIndex.this.registerEntry(cacheClient, entry.getValue(), entry);
					}
				}
				else
				{
					MetadataEntry entry = md.getEntry(keyName);
					if(entry!=null)
						MetadataIndex.this.registerEntry(cacheClient, entry.getValue(), entry);
				}
			}
		};
	}
}
