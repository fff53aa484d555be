/*
 * Writes and replays log record type 55, which removes an external index or only its entries.
 * write lays out the type, the plugin and index names and one flag byte, then logs the record.
 * apply reads that flag back at the same offset and calls the matching delete with the record's
 * LSN.
 */
package xDB_9_0_1;

import com.minetra.plugin.interfaces.MinetraExternalIndexIf;

public class IndexDeleteRecord extends ExternalIndexRecord {
   public static void write(ServerSession session, String pluginFactoryClassname, String pluginName, String indexName, boolean onlyKeys) {
      int pluginInfoEnd = getPluginInfoEnd(pluginFactoryClassname, pluginName, indexName);
      // Room for exactly one byte after the plugin info.
      int length = pluginInfoEnd + 1;
      byte[] record = new byte[length];
      writeType(record, 55);
      writePluginInfo(record, session, pluginFactoryClassname, pluginName, indexName);
      // The byte after the plugin info tells whether only the entries are deleted.
      Page.writeByte(record, pluginInfoEnd, onlyKeys ? 1 : 0);
      session.logRecord(record, length);
   }

   @Override
   public int getType() {
      return 55;
   }

   @Override
   public void apply(ServerSession session, byte[] record, int pluginInfoEnd, long lsn, String pluginFactoryClassname, String pluginName, String indexName) {
      boolean onlyKeys = Page.readByte(record, pluginInfoEnd) != 0;
      MinetraExternalIndexIf index = session.getExternalIndex(pluginFactoryClassname, pluginName, indexName);
      // Nothing is done when the session cannot find the index.
      if (index != null) {
         if (onlyKeys) {
            index.deleteAllEntries(lsn);
         } else {
            index.deleteIndex(lsn);
         }
      }

   }
}
