package xDB_9_0_1;

/**
 * Base of the log records of external (plugin) indexes. After the common header the record names
 * its index: the plugin's factory class, the plugin name and the index name, each as a 2-byte
 * length and the string's bytes, from offset 17. The fields of a record type follow at
 * {@link #getPluginInfoEnd(String, String, String)}.
 */
public abstract class ExternalIndexRecord extends LogRecordHandler {

    /** Offset of the plugin info. */
    static final int PLUGIN_INFO_OFFSET = 17;

    /** The offset after the plugin info of a record for the given index. */
    public static int getPluginInfoEnd(String pluginFactoryClassname, String pluginName, String indexName) {
        return PLUGIN_INFO_OFFSET + 2 + Page.encodedLength(pluginFactoryClassname) + 2
                + Page.encodedLength(pluginName) + 2 + Page.encodedLength(indexName);
    }

    /** Writes the session's previous LSN and the names of the index into the record. */
    public static void writePluginInfo(byte[] record, ServerSession session, String pluginFactoryClassname,
            String pluginName, String indexName) {
        writePrevLSN(record, session.getRecentLsn());
        int pos = PLUGIN_INFO_OFFSET;
        pos = writeName(record, pos, pluginFactoryClassname);
        pos = writeName(record, pos, pluginName);
        writeName(record, pos, indexName);
    }

    private static int writeName(byte[] record, int pos, String name) {
        Page.writeShort(record, pos, Page.encodedLength(name));
        return Page.writeString(record, pos + 2, name);
    }

    /** Redoes the change on the index the record names. */
    @Override
    public void redo(ServerSession session, byte[] record, long lsn) {
        int pos = PLUGIN_INFO_OFFSET;
        int len = Page.readShort(record, pos);
        String pluginFactoryClassname = Page.readString(record, pos + 2, pos + 2 + len);
        pos += 2 + len;
        len = Page.readShort(record, pos);
        String pluginName = Page.readString(record, pos + 2, pos + 2 + len);
        pos += 2 + len;
        len = Page.readShort(record, pos);
        String indexName = Page.readString(record, pos + 2, pos + 2 + len);
        pos += 2 + len;
        apply(session, record, pos, lsn, pluginFactoryClassname, pluginName, indexName);
    }

    /** A change of an external index never ends its transaction. */
    @Override
    public boolean checkApplied(ServerSession session, byte[] record, long lsn) {
        return false;
    }

    /**
     * Applies the record, logged at lsn, to the named index; the record's own fields start at
     * pluginInfoEnd.
     */
    public abstract void apply(ServerSession session, byte[] record, int pluginInfoEnd, long lsn,
            String pluginFactoryClassname, String pluginName, String indexName);
}
