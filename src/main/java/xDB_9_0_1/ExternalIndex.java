/*
 * Represents an index whose storage and lookups live in a plugin. Almost every operation becomes a
 * session call keyed by the triple of plugin factory class name, plugin name and name on plugin.
 * Results are adapted on the way: null query results become empty iterators, single key bounds are
 * wrapped in one-element lists, and boolean search flags become an option set. Adding or removing
 * postings and dropping the index first call hasPage on this record's page, and dropping also
 * frees the record's own pages. Several tree-specific operations, such as peeking or poking ids,
 * node and leaf counts and direct entry insertion, throw instead of acting.
 */
package xDB_9_0_1;

import com.minetra.core.interfaces.MinetraAuthorityIf;
import com.minetra.core.interfaces.MinetraSegmentIf;
import com.minetra.error.MinetraException;
import com.minetra.plugin.interfaces.MinetraExternalIndexIf;
import com.minetra.plugin.interfaces.MinetraExternalIndexOptionsIf;
import com.minetra.plugin.interfaces.MinetraFullTextQueryIf;
import com.minetra.plugin.interfaces.MinetraIndexPluginConfigurationIf;

import java.nio.channels.WritableByteChannel;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

/**
 * wrapper for an MinetraExternalIndexIf index created through a plugin-sdk.
 * implements operations like backup, optimization and posting updates by forwarding
 * them through session calls to the actual index implementation.
 */
public final class ExternalIndex extends PluginRecord 
{
    
    public ExternalIndex(Page page, int slotid) {
        super(page, slotid);
    }

    /**
     * Rejects options without a plugin configuration. It then creates the record through the
     * inherited factory, passing the name the session assigns for these options plus the
     * configuration's name and factory class; the false, 3 and keytype arguments are passed
     * through as given.
     */
    public static ExternalIndex create(Segment owner, int keytype, MinetraExternalIndexOptionsIf options) 
    {
        if( options.getPluginConfiguration() == null )
            throw new MinetraException(2, "a plugin configuration with value \"null\" should never get here");
        
        final MinetraIndexPluginConfigurationIf conf = options.getPluginConfiguration();
        String nameOnPlugin = owner.getSession().getIndexName(options);
        
        return create(owner, false, 3, keytype, 
            nameOnPlugin, 
            conf.getName(),
            conf.getFactoryClassname());
    }
       
    /**
     * Reports the plugin's entry count rather than a page count, by delegating to getNumberOfKeys.
     */
    @Override
    public long getDataPageCount() 
    {
        return getNumberOfKeys();
    }

    @Override
    public long getNumberOfKeys() 
    {
        return getSession().getIndexEntryCount(getPluginFactoryClassName(), getPluginName(), getNameOnPlugin());
    }       

    /**
     * Returns the size the session reports for this plugin index rather than a count of free
     * pages.
     */
    @Override
    public long getFreePageCount() 
    {
        return getSession().getIndexSize(getPluginFactoryClassName(), getPluginName(), getNameOnPlugin());
    }

    /**
     * Wraps the query as a full-text query and substitutes it at position ftiIndex of a copy of
     * fixedkeys, so the caller's list is left unchanged; with no fixed keys the query is sent
     * alone. For example, fixedkeys [a, b, c] with ftiIndex 1 become [a, ftq, c]. ftiIndex must
     * lie inside the list, or set throws IndexOutOfBoundsException.
     */
    @Override
    public IndexResult lookupRange(Query query, List<?> fixedkeys, int ftiIndex) 
    {
        MinetraFullTextQueryIf ftq = new FullTextQuery(query);
        List<?> keyList = null;
        if (fixedkeys != null)
        {
            ArrayList<Object> keyListObject = new ArrayList<Object>(fixedkeys);
            keyListObject.set(ftiIndex, ftq);
            keyList = keyListObject;
        }
        else
        {
            keyList = Collections.singletonList(ftq);
        }
        IndexResult results = getSession().queryIndex(getPluginFactoryClassName(), getPluginName(), getNameOnPlugin(), keyList, query.isCalculateScores());
        // A null result from the plugin becomes an empty iterator, so this method returns no null.
        if (results == null) 
        {
            return new EmptyIterator();
        }
        return results;
    }
        
    /**
     * Ignores the requested depth and asks the plugin to optimize the index instead.
     */
    @Override
    public void setDepth(int newdepth) 
    {
        getSession().optimizeIndex(getPluginFactoryClassName(), getPluginName(), getNameOnPlugin());
    }
    
    /**
     * The length and unique-check flag are not used; the posting and value go straight to the
     * plugin after the page call.
     */
    @Override
    public void insertWithUniqueCheck(PostingNode copy, long value, int length, boolean checkForUniqueIndex) {
        requirePage();
        getSession().addIndexPosting(getPluginFactoryClassName(), getPluginName(), getNameOnPlugin(), copy, value);
    }
    
    /**
     * A null node is accepted only when canRemoveByValue holds, because the plugin then has only
     * the value to identify the entry.
     */
    @Override
    public void deleteWithWalk(PostingNode node, long value, int length) {
        if( node==null && !canRemoveByValue() )
            throw new MinetraException(2, "can't update external index with null keys if it does not remove by value");
        requirePage();
        getSession().removeIndexPosting(getPluginFactoryClassName(), getPluginName(), getNameOnPlugin(), node, value);
    }
    
    /**
     * Drops the plugin-side index first and then frees this record's own pages.
     */
    @Override
    public void releaseLocks() 
    {
        requirePage();
        getSession().dropExternalIndex(getPluginFactoryClassName(), getPluginName(), getNameOnPlugin());
        freeAllPages();
    }
    
    /**
     * Backups are written only through a ServerSession; any other session type throws before
     * anything reaches the channel.
     */
    @Override
    public void writeBackup(WritableByteChannel output) 
    {
        AbstractSession session = getSession();
        if( !(session instanceof ServerSession) )
            throw new MinetraException(2, "should only ever be called locally");
        final ServerSession srv = (ServerSession)session;
        srv.backupExternalIndex(getPluginFactoryClassName(), getPluginName(), getNameOnPlugin(), output);
    }

    /**
     * Calls hasPage on this record's page with argument 1; it runs before postings are added or
     * removed and before the index is dropped.
     */
    private void requirePage() 
    {
        getSession().hasPage(this.getPageId(), 1);
    }

    @Override
    public long getLockingContextId() 
    {
        return getPageId();
    }

    @Override
    public MinetraAuthorityIf getAuthority() {
        return this;
    }

    /**
     * there is no restriction on key sizes with an external index
     */
    @Override
    public int getMaxKeySize(int pageSizeBytes) 
    {
        return Integer.MAX_VALUE;
    }

    /**
     * Divides the value from getIndexVersion by the page size using integer division, so any
     * remainder is dropped; for example, 10000 with 4096-byte pages gives 2.
     */
    @Override
    public long getStoragePages()
    {
       long storageSizeInBytes = getSession().getIndexVersion(getPluginFactoryClassName(), getPluginName(), getNameOnPlugin());
       return storageSizeInBytes / getSession().getPageSize();
    }

    @Override
    public long getPageOfKey(int mode, long nanos)
    {
        throw new MinetraException( 2, "Only applicable to concurrent indexes" );
    }

    @Override
    public KeySlot createNode(int keytype) {
        return SlotPointer.create(this, keytype);
    }

    /**
     * The node must be a SlotPointer, as produced by createNode; any other KeySlot fails the cast.
     */
    @Override
    public void attachRoot(KeySlot node) {
        setKeyType((SlotPointer) node);
    }

    /**
     * Translates the five boolean flags into GetKeysOptions and normalizes each bound. A null
     * bound is passed on as null, a List is passed as is, and any other object becomes a
     * one-element list.
     */
    @Override
    public ResultCursor search(Object start, Object end, boolean startPrefix,
            boolean endPrefix, 
            boolean startExclusive, boolean endExclusive, boolean descending) 
    {
        EnumSet<MinetraExternalIndexIf.GetKeysOptions> optionsSet = EnumSet.noneOf(MinetraExternalIndexIf.GetKeysOptions.class);
        if( startPrefix )
            optionsSet.add(MinetraExternalIndexIf.GetKeysOptions.START_PREFIX);
        if( endPrefix )
            optionsSet.add(MinetraExternalIndexIf.GetKeysOptions.END_PREFIX);
        if( startExclusive )
            optionsSet.add(MinetraExternalIndexIf.GetKeysOptions.START_EXCLUSIVE);
        if( endExclusive )
            optionsSet.add(MinetraExternalIndexIf.GetKeysOptions.END_EXCLUSIVE);
        if( descending )
            optionsSet.add(MinetraExternalIndexIf.GetKeysOptions.DESCENDING);

        List<?> startKeys = null;
        List<?> endKeys = null;
        if( start != null ) {
            if( start instanceof List )
                startKeys = (List)start;
            else
                startKeys = Collections.singletonList(start);
        }
        if( end != null ) {
            if( end instanceof List )
                endKeys = (List)end;
            else
                endKeys = Collections.singletonList(end);
        }

        // A null key iterator from the plugin gives an empty cursor; otherwise the keys are
        // wrapped in an IndexKeyCursor tied to this index.
        Iterator<List<?>> keys = getSession().getIndexKeys(getPluginFactoryClassName(), getPluginName(), getNameOnPlugin(), startKeys, endKeys, optionsSet);
        if( keys!=null )
            return new IndexKeyCursor(keys, this);
        return new EmptyKeyIterator0();
    }

    /**
     * Cursor with no elements: hasNext is false, and both next and getCursor throw
     * NoSuchElementException.
     */
    private static final class EmptyKeyIterator0 implements ResultCursor {

        @Override
        public IdIterator getCursor() {
            throw new NoSuchElementException();
        }

        @Override
        public boolean hasNext() {
            return false;
        }

        @Override
        public Object next() {
            throw new NoSuchElementException();
        }
        
    }
    /**
     * Exact lookup. The key is normalized to a list the same way search bounds are, then queried
     * without score calculation; newLockType is not used.
     */
    @Override
    public IdIterator createCursor(Object fullkey, int newLockType) 
    {
        IndexResult results = null;
        List<?> keyList;
        if (fullkey instanceof List) {
            keyList = (List<?>) fullkey;
        } 
        else 
        {
            keyList = Collections.singletonList(fullkey);
        }
        results = getSession().queryIndex(getPluginFactoryClassName(), getPluginName(), getNameOnPlugin(), keyList, false);
        if (results == null) 
        {
            return new EmptyIterator();
        }
        return results;
    }

    /**
     * Nothing is kept locally to refresh; counts and sizes are read from the plugin on each call.
     */
    @Override
    public void updateStatistics() 
    {
        
    }

    @Override
    public long getLeafCount() {
        throw new MinetraException(2, "Can only peek next id from concurrent index");
    }

    @Override
    public void setRootPage(long id) {
        throw new MinetraException(2, "Can only poke next id from concurrent index");
    }

    /**
     * Build client that sends each posting it receives straight into the index through
     * insertWithUniqueCheck, using the unique flag given at construction. Flush and clear do
     * nothing because this class holds no buffered entries.
     */
    private static final class ExternalIndexCreator extends CacheClient {
        private boolean unique;
        private final KeyCodec index;

        public ExternalIndexCreator(IndexBuildBudget cache, KeyCodec index, boolean unique) {
            super(cache);
            this.index = index;
            this.unique = unique;
        }

        @Override
        public AbstractSession getSession() {
            return index.getSession();
        }

        @Override
        public void onCacheFlush() {
        }

        @Override
        public void onCacheClear() {
        }

        @Override
        public void update(PostingNode slot, long value, int handle) {
            index.insertWithUniqueCheck(slot, value, handle, unique);
        }
    }

    @Override
    public long getNodeCount() {
        throw new MinetraException(2, "Can only get next id from concurrent index");
    }

    /**
     * True when the session reports that the plugin has this index; deleteWithWalk relies on it to
     * decide whether a null node is allowed.
     */
    public boolean canRemoveByValue() {
        return getSession().hasIndex(getPluginFactoryClassName(), getPluginName(), getNameOnPlugin());
    }

    /**
     * Index builds through the returned client end in insertWithUniqueCheck, one posting at a
     * time.
     */
    @Override
    public CacheClient openCursor(IndexBuildBudget cache, boolean unique) {
        return new ExternalIndexCreator(cache, this, unique);
    }

    /**
     * Postings reach this index through insertWithUniqueCheck and deleteWithWalk, so the
     * entry-level insert and remove calls always throw.
     */
    @Override
    public void insertEntry(Object postingslot, long value, int length, int command, boolean checkForUniqueIndex) {
        throw new MinetraException(2, "Should never be called.");
    }

    @Override
    public void removeEntry(Object postingslot, long value, int length, int mergeLength) {
        throw new MinetraException(2, "Should never be called.");
    }

    @Override
    public long getOverflowCount() {
        throw new MinetraException(2, "Should never be called. External indexes should calculate the score directly.");
    }

    @Override
    public void onInsertSuccess() {
    }

    @Override
    public void onDeleteSuccess() {
    }

    /**
     * Passes the segment state straight through to the plugin index.
     */
    public void setIndexState( MinetraSegmentIf.SegmentState state ) {
        getSession().setIndexState(getPluginFactoryClassName(), getPluginName(), getNameOnPlugin(), state);
    }

    @Override
    public MinetraExternalIndexIf.OrderedBy getOrdering() {
        return getSession().getIndexOrder(getPluginFactoryClassName(), getPluginName(), getNameOnPlugin());
    }
}
