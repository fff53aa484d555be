/*
 * Metadata index whose keys are typed values parsed from entry strings. The key type comes from
 * bits 0xFF00 of the options. Registration and updates both run the string through
 * ValueIndex.parseTyped before they build a posting key that points at the entry's reference.
 */
package xDB_9_0_1;

public final class MetadataValueIndex extends MetadataIndex {

    public MetadataValueIndex(Page page, int recPos) {
        super(page, recPos);
    }
    
    public static MetadataValueIndex create(AbstractNode context, String name, int options, String keyName) {
        MetadataValueIndex index = newIndex(context, 9, name, options, keyName);
        index.initializeWithContext(context, null);
        return index;
    }

    @Override
    public int getKeyTypeFlags() {
        // Example: options 0x0312 give flags 0x0300.
        return getOptions () & 0xFF00;
    }
    
    private Object toKey(String s) {
        // A null value gives a null key, and updateEntry then skips the entry, so entries without
        // a value are neither inserted nor removed.
        if (s == null)
            return null;
        final int type = getKeyTypeFlags();
        return ValueIndex.parseTyped(s, type, this);
    }
    
    @Override
    public void registerEntry(CacheClient creator, String key, MetadataEntry value) {
        creator.update(createKey(toKey(key)), getEntryRef(value), 0);
    }
    
    @Override
    public void updateEntry(MetadataEntry entry, boolean add) {
        final Object key = toKey(entry.getValue());
        if (key != null) {
            final long val = getEntryRef(entry);
            PostingNode p = createKey(key);
            // The same entry reference is inserted under the key when add is true and removed from
            // it otherwise.
            if (add) {
                insertKey(p, val);
            } else {
                removeKey(p, val);
            }
        }
    }
    
    @Override
    public int getType() {
        return 8;
    }

    @Override
    public int getKeyType() {
        final int type = getKeyTypeFlags();
        return ValueIndex.keyTypeOf(type);
    }
    
    @Override
    public String toString() {
        return "Metadata value index [" + getKeyName() + "]";
    }

}
