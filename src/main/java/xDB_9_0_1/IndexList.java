package xDB_9_0_1;

import com.minetra.core.interfaces.MinetraSessionIf;
import com.minetra.index.interfaces.MinetraCCIndexIf;
import com.minetra.error.Assert;
import com.minetra.error.MinetraException;
import com.minetra.index.interfaces.MinetraIndexAdderIf;
import com.minetra.index.interfaces.MinetraIndexIf;
import com.minetra.plugin.interfaces.MinetraIndexPluginConfigurationIf;

import java.util.ArrayList;
import java.util.List;

/**
 * The indexes of a library child, kept as a linked list whose head the library child stores.
 * <p>
 * An index that is added is built at once from the content of the library child. An index list
 * obtained as an index adder collects the indexes added or rebuilt instead, and builds them all
 * in one walk over the content when doAddIndexes is called.
 */
public final class IndexList extends LinkedObjectList<PersistentIndex> implements MinetraIndexAdderIf
{
    private final AbstractNode owner;

    /**
     * True when builds wait for doAddIndexes.
     */
    private final boolean batch;

    /**
     * The indexes waiting to be built, in the order they were given.
     */
    private final List<PersistentIndex> pending = new ArrayList<PersistentIndex>();

    /**
     * Memory the builds may use for sorting keys before they are written; 0 takes half of the
     * session's page cache.
     */
    private long maxBytesUsed;

    /**
     * Plugin that stores the indexes added next, or null for the database's own storage.
     */
    private MinetraIndexPluginConfigurationIf pluginConfiguration;

    public IndexList(final AbstractNode owner)
    {
        this(owner, false);
    }

    public IndexList(final AbstractNode owner, final boolean batch)
    {
        this.owner = owner;
        this.batch = batch;
    }

    public AbstractNode getOwner()
    {
        return owner;
    }

    @Override
    public TreeElement<PersistentIndex> head()
    {
        return owner.getIndexListHead();
    }

    @Override
    public void setHead(final TreeElement<PersistentIndex> node)
    {
        owner.setIndexListHead((IndexListElement) node);
    }

    /**
     * Removes the index from the list and frees its storage.
     */
    @Override
    public void delete(final PersistentIndex index)
    {
        if (removeElement(index))
        {
            pending.remove(index);
            index.deleteStorage();
        }
    }

    @Override
    public MinetraSessionIf getSession()
    {
        return owner.getSession();
    }

    public void setPluginConfiguration(final MinetraIndexPluginConfigurationIf pluginConfiguration)
    {
        this.pluginConfiguration = pluginConfiguration;
    }

    public MinetraIndexPluginConfigurationIf getPluginConfiguration()
    {
        return pluginConfiguration;
    }

    @Override
    public long getMaxBytesUsed()
    {
        return maxBytesUsed;
    }

    @Override
    public void setMaxBytesUsed(final long maxBytesUsed)
    {
        this.maxBytesUsed = maxBytesUsed;
    }

    // ---------------------------------------------------------------------------------------
    // Lookup
    // ---------------------------------------------------------------------------------------

    /**
     * The index of the given name, or null.
     */
    @Override
    public PersistentIndex getIndex(final String name)
    {
        for (final PersistentIndex index : this)
        {
            if (index.getName().equals(name))
            {
                return index;
            }
        }
        return null;
    }

    /**
     * The library name index of this list, or null.
     */
    public LibraryNameIndex getNameIndex()
    {
        for (final PersistentIndex index : this)
        {
            if (index instanceof LibraryNameIndex)
            {
                return (LibraryNameIndex) index;
            }
        }
        return null;
    }

    /**
     * The library id index of this list, or null.
     */
    public IdIndex getIdIndex()
    {
        for (final PersistentIndex index : this)
        {
            if (index instanceof IdIndex)
            {
                return (IdIndex) index;
            }
        }
        return null;
    }

    /**
     * The element name index of this list, or null.
     */
    public ElementNameIndex getElementNameIndex()
    {
        for (final PersistentIndex index : this)
        {
            if (index instanceof ElementNameIndex)
            {
                return (ElementNameIndex) index;
            }
        }
        return null;
    }

    // ---------------------------------------------------------------------------------------
    // Adding and removing
    // ---------------------------------------------------------------------------------------

    private static int defaultOptions()
    {
        return 0;
    }

    private void checkNewName(final String name)
    {
        Assert.paramNotEmpty(name, "name");
        if (getIndex(name) != null)
        {
            throw new MinetraException(100, "An index named \"" + name + "\" already exists");
        }
    }

    /**
     * Links a new index into the list and builds it, now or at doAddIndexes.
     */
    private <T extends PersistentIndex> T add(final T index)
    {
        addFirst(IndexListElement.create(owner, index));
        pending.add(index);
        if (!batch)
        {
            doAddIndexes();
        }
        return index;
    }

    @Override
    public MinetraCCIndexIf addNodeFilterIndex(final String name, final String nodeFilterClassName)
    {
        return addNodeFilterIndex(name, nodeFilterClassName, defaultOptions());
    }

    @Override
    public MinetraCCIndexIf addNodeFilterIndex(final String name, final String nodeFilterClassName, final int options)
    {
        checkNewName(name);
        return add(DocumentIndex.create(owner, nodeFilterClassName, name));
    }

    @Override
    public MinetraIndexIf addIdAttributeIndex(final String name)
    {
        return addIdAttributeIndex(name, defaultOptions());
    }

    @Override
    public MinetraIndexIf addIdAttributeIndex(final String name, final int options)
    {
        checkNewName(name);
        return add(IdAttributeIndex.create(owner, name, options));
    }

    @Override
    public MinetraIndexIf addValueIndex(final String name, final String elementURI, final String elementName,
                                        final String attributeURI, final String attributeName)
    {
        return addValueIndex(name, elementURI, elementName, attributeURI, attributeName, defaultOptions());
    }

    @Override
    public MinetraIndexIf addValueIndex(final String name, final String elementURI, final String elementName,
                                        final String attributeURI, final String attributeName, final int options)
    {
        checkNewName(name);
        return add(ValueIndex.createIndex(owner, name, options, elementURI, elementName, attributeURI, attributeName));
    }

    @Override
    public MinetraIndexIf addFullTextIndex(final String name, final String elementURI, final String elementName,
                                           final String attributeURI, final String attributeName,
                                           final String analyzerName, final int options)
    {
        checkNewName(name);
        return add(FullTextIndex.create(owner, name, options, elementURI, elementName, attributeURI, attributeName,
                analyzerName, pluginConfiguration));
    }

    @Override
    public MinetraIndexIf addElementNameIndex(final String name)
    {
        return addElementNameIndex(name, defaultOptions());
    }

    @Override
    public MinetraIndexIf addElementNameIndex(final String name, final int options)
    {
        checkNewName(name);
        return add(ElementNameIndex.create(owner, name, options));
    }

    @Override
    public MinetraIndexIf addElementNameIndex(final String name, final String[] selectedElementNames)
    {
        return addElementNameIndex(name, selectedElementNames, defaultOptions());
    }

    @Override
    public MinetraIndexIf addElementNameIndex(final String name, final String[] selectedElements, final int options)
    {
        checkNewName(name);
        return add(SelectedElementNamesIndex.create(owner, name, selectedElements, options));
    }

    @Override
    public MinetraIndexIf addLibraryNameIndex(final String name)
    {
        return addLibraryNameIndex(name, defaultOptions());
    }

    @Override
    public MinetraIndexIf addLibraryNameIndex(final String name, final int options)
    {
        checkNewName(name);
        return add(LibraryNameIndex.create(owner, name, options));
    }

    @Override
    public MinetraIndexIf addLibraryIdIndex(final String name)
    {
        return addLibraryIdIndex(name, defaultOptions());
    }

    @Override
    public MinetraIndexIf addLibraryIdIndex(final String name, final int options)
    {
        checkNewName(name);
        return add(IdIndex.create(owner, name, options));
    }

    @Override
    public MinetraIndexIf addMetadataValueIndex(final String name, final String metadataKeyName, final int options)
    {
        checkNewName(name);
        return add(MetadataValueIndex.create(owner, name, options, metadataKeyName));
    }

    @Override
    public MinetraIndexIf addMetadataFullTextIndex(final String name, final String metadataKeyName,
                                                   final String analyzerName, final int fulltextindexoptions)
    {
        checkNewName(name);
        return add(MetadataFullTextIndex.createIndex(owner, name, fulltextindexoptions, metadataKeyName, analyzerName,
                pluginConfiguration));
    }

    @Override
    public MinetraIndexIf addPathValueIndex(final String name, final String path, final int options)
    {
        checkNewName(name);
        // the path is parsed first, so that a bad path adds nothing
        new IndexPathParser(path).parse();
        return add(PathIndex.create(owner, name, path, options));
    }

    @Override
    public void removeIndex(final MinetraIndexIf index)
    {
        delete((PersistentIndex) index);
    }

    // ---------------------------------------------------------------------------------------
    // Building
    // ---------------------------------------------------------------------------------------

    /**
     * Empties the index and queues it to be built again from the content. An index with a key
     * implementation gets a new, empty one in place of the old.
     */
    @Override
    public void rebuildIndex(final MinetraIndexIf index)
    {
        final PersistentIndex target = (PersistentIndex) index;
        if (target instanceof AbstractIndex)
        {
            final AbstractIndex valueIndex = (AbstractIndex) target;
            final KeyCodec implementation = (valueIndex.getOptions() & 0x10) == 0
                    ? valueIndex.getStandardIndex() : valueIndex.getConcurrentIndex();
            implementation.releaseLocks();
            valueIndex.initializeWithContext(owner, pluginConfiguration);
        }
        if (!pending.contains(target))
        {
            pending.add(target);
        }
    }

    /**
     * Builds the queued indexes in one walk over the content of the library child: element
     * indexes through their page updaters, metadata indexes through their cache visitors, and
     * library indexes from the library children's keys. The keys collected in memory are written
     * when the cache is cleared.
     */
    @Override
    public void doAddIndexes()
    {
        if (pending.isEmpty())
        {
            return;
        }
        final List<PersistentIndex> building = new ArrayList<PersistentIndex>(pending);
        pending.clear();

        final IndexBuildBudget cache = maxBytesUsed > 0 ? new IndexBuildBudget(maxBytesUsed) : new IndexBuildBudget(owner.getSession());
        final List<Updater> elementIndexes = new ArrayList<Updater>();
        final List<ChangeOperation> metadataIndexes = new ArrayList<ChangeOperation>();
        final List<ValueVisitor> libraryIndexes = new ArrayList<ValueVisitor>();
        for (final PersistentIndex index : building)
        {
            if (index instanceof AbstractNodeLookup)
            {
                elementIndexes.add(((AbstractNodeLookup) index).createPageUpdater(cache));
            }
            else if (index instanceof MetadataIndex)
            {
                metadataIndexes.add(((MetadataIndex) index).createCacheVisitor(cache));
            }
            else if (index instanceof IndexBase)
            {
                libraryIndexes.add(libraryKeyVisitor((IndexBase) index, cache));
            }
        }
        IndexUpdater.applyModifierLists(owner, elementIndexes, metadataIndexes, libraryIndexes);
        cache.clear();
        for (final PersistentIndex index : building)
        {
            if (index instanceof AbstractIndex)
            {
                ((AbstractIndex) index).updateStatistics();
            }
        }
    }

    /**
     * Adds the key of each library child that the walk reports to a library index.
     */
    private static ValueVisitor libraryKeyVisitor(final IndexBase index, final IndexBuildBudget cache)
    {
        final CacheClient client = index.getKeyRange(cache);
        return new ValueVisitor()
        {
            @Override
            public void visit(final LibraryNode node)
            {
                final String key = index.nodeKey(node);
                if (key != null)
                {
                    client.update(PostingKeyNode.of(key), AbstractNodeLookup.nodeIdOf(node), 0);
                }
            }
        };
    }
}
