/*
 * Writes and replays log record type 54, which holds the options of a plugin index. write turns
 * the options into bytes with Java serialization, stores their count and the bytes after the
 * plugin info, and hands the record to the session's log. On redo the base class reads the plugin
 * info and calls apply with the offset just past it; apply reads the bytes back into an options
 * object and passes it with the names and LSN to the session's redoCreateIndex.
 */
package xDB_9_0_1;

import com.minetra.error.MinetraException;
import com.minetra.plugin.interfaces.MinetraExternalIndexOptionsIf;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * Log record of the creation of an external index. The layout is the type, then the plugin info,
 * then an int length and the serialized options the index was created with; redo creates the
 * index again with the same options and name.
 */
public class ExternalIndexOptionsRecord extends ExternalIndexRecord {
   public static void write(ServerSession session, String pluginFactoryClassname, String pluginName, String indexName,
         MinetraExternalIndexOptionsIf options) {
      byte[] serialized;
      try {
         ByteArrayOutputStream bos = new ByteArrayOutputStream();
         ObjectOutputStream oos = new ObjectOutputStream(bos);
         // The options object must be serializable; otherwise the stream throws an IOException,
         // which is turned into error 2006 below.
         oos.writeObject(options);
         // Closing flushes the object stream's buffered bytes into bos, so toByteArray must come
         // after it or the end of the data could be missing.
         oos.close();
         serialized = bos.toByteArray();
      } catch (IOException e) {
         throw new MinetraException(2006, e);
      }
      int pluginInfoEnd = getPluginInfoEnd(pluginFactoryClassname, pluginName, indexName);
      // 4 bytes for the int length. For example, plugin info ending at 40 with 100 serialized
      // bytes gives a 144-byte record.
      int length = pluginInfoEnd + 4 + serialized.length;
      byte[] record = new byte[length];
      writeType(record, 54);
      writePluginInfo(record, session, pluginFactoryClassname, pluginName, indexName);
      Page.writeInt(record, pluginInfoEnd, serialized.length);
      System.arraycopy(serialized, 0, record, pluginInfoEnd + 4, serialized.length);
      session.logRecord(record, length);
   }

   @Override
   public int getType() {
      return 54;
   }

   @Override
   public void apply(ServerSession session, byte[] record, int pluginInfoEnd, long lsn, String pluginFactoryClassname, String pluginName, String indexName) {
      int size = Page.readInt(record, pluginInfoEnd);
      MinetraExternalIndexOptionsIf options;
      try {
         // The stream is bounded by the stored length, so it reads only the serialized bytes and
         // not past them.
         ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(record, pluginInfoEnd + 4, size));
         options = (MinetraExternalIndexOptionsIf) in.readObject();
      } catch (IOException e) {
         throw new MinetraException(2006, e);
      } catch (ClassNotFoundException e) {
         // Raised when the class of the stored options cannot be loaded at replay time.
         throw new MinetraException(2006, e);
      }
      session.redoCreateIndex(lsn, pluginFactoryClassname, pluginName, indexName, options);
   }
}
