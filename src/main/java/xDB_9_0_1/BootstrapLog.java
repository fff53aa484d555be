/*
 * Encodes bootstrap-log records as byte arrays and replays them against a DatabaseServer. Each
 * public factory method picks a subtype from 1 to 17 and passes up to four ints and four strings
 * to buildRecord, which writes a fixed 34-byte header followed by the string characters. replay
 * reads the same layout back: the subtype, the first int and the first three strings. It then
 * dispatches on the subtype to redo the logged server, database, segment or plugin change. An
 * optional PathMapper lets replay rewrite logged file paths.
 */
package xDB_9_0_1;

import com.minetra.core.interfaces.MinetraFederationFactoryIf;
import com.minetra.core.interfaces.MinetraSegmentIf;
import com.minetra.error.MinetraException;

import java.io.IOException;

/**
 * Creates and replays the records of the bootstrap log.
 */
public final class BootstrapLog
{
    /**
     * Private constructor; every member is static, so no instances are made.
     */
    private BootstrapLog()
    {
    }

    /**
     * Bytes a string takes in the character area: two per char, and zero for null. Null and empty
     * strings therefore both add nothing, and replay uses this same rule to advance its read
     * position.
     */
    static private int encodedLength(String str)
    {
        return str == null ? 0 : str.length() * 2;
    }

    /**
     * Writes the char count of str as an int at the fixed header slot offset, or -1 for null, then
     * writes its chars two bytes each starting at pos. Returns the position after the last char so
     * the next string follows directly. Example: "ab" at pos 34 fills bytes 34 to 37 and returns
     * 38.
     */
    static private int writeString(byte[] record, int offset, int pos, String str)
    {
        // Null is marked by -1 rather than 0, so readString can tell null apart from the empty
        // string.
        if (str == null)
            Page.writeInt(record, offset, -1);
        else {
            int n = str.length();
            Page.writeInt(record, offset, n);
            for (int i = 0; i < n; i++) {
                Page.writeChar(record, pos, str.charAt(i));
                pos += 2;
            }
        }
        return pos;
    }

    /**
     * Layout: byte 1 holds the subtype; ints at 2, 6, 10 and 14 hold v1 to v4; ints at 18, 22, 26
     * and 30 hold the lengths of s1 to s4; characters follow from byte 34 in s1 to s4 order.
     * Example: keyRecord("abc") gives length 34 + 6 = 40, a count of 3 at 18, chars at 34, 36 and
     * 38, and -1 at 22, 26 and 30.
     */
    private static byte[] buildRecord(int type, int v1, int v2, int v3, int v4, String s1,
            String s2, String s3, String s4)
    {
        int s1len = encodedLength(s1);
        int s2len = encodedLength(s2);
        int s3len = encodedLength(s3);
        int s4len = encodedLength(s4);
        // The array is sized exactly: 34 header bytes plus two per character of each non-null
        // string.
        int length = 34 + s1len + s2len + s3len + s4len;
        byte[] record = new byte[length];
        // Stamps the record with its log-record type through LogRecordHandler; the bootstrap
        // subtype is a separate field at byte 1.
        LogRecordHandler.writeType(record, 17);
        Page.writeByte(record, 1, type);
        Page.writeInt(record, 2, v1);
        Page.writeInt(record, 6, v2);
        Page.writeInt(record, 10, v3);
        Page.writeInt(record, 14, v4);
        int pos = 34;
        // The strings must be written in this order, because each call starts where the previous
        // one ended; replay advances its offset in the same order.
        pos = writeString(record, 18, pos, s1);
        pos = writeString(record, 22, pos, s2);
        pos = writeString(record, 26, pos, s3);
        pos = writeString(record, 30, pos, s4);
        return record;
    }

    /**
     * Subtype 1; the key travels in the first string slot, which replay hands to setLicenseKey.
     */
    public static byte[] keyRecord(String key)
    {
        return buildRecord(1, 0, 0, 0, 0, key, null, null, null);
    }

    /**
     * Subtype 2; the password travels in the first string slot and is replayed through
     * setPassword.
     */
    public static byte[] passwordRecord(String password)
    {
        return buildRecord(2, 0, 0, 0, 0, password, null, null, null);
    }

    /**
     * Subtype 3; numInSegment goes in v1, and replay passes it to redoCreateDatafile together with
     * the path from the third slot, mapped when a PathMapper is given.
     */
    public static byte[] attachSegmentRecord(int numInSegment, String database, String segment,
            String path)
    {
        return buildRecord(3, numInSegment, 0, 0, 0, database, segment, path, null);
    }

    /**
     * Subtype 4; the boolean is stored as v1 = 1 or 0, and replay turns it back with number != 0.
     */
    public static byte[] temporaryAttachRecord(String database, String segment, String path,
            boolean temporary)
    {
        return buildRecord(4, temporary ? 1 : 0, 0, 0, 0, database, segment, path, null);
    }

    /**
     * Subtype 5; replay skips it quietly when the database or the segment can no longer be found.
     */
    public static byte[] closeSegmentRecord(String database, String segment)
    {
        return buildRecord(5, 0, 0, 0, 0, database, segment, null, null);
    }

    public static byte[] createDatabaseRecord(String database, String path)
    {
        // Subtype 6; the path sits in the second string slot, so replay reads it from the variable
        // it calls segmentName.
        return buildRecord(6, 0, 0, 0, 0, database, path, null, null);
    }

    public static byte[] removeDatabaseRecord(String database)
    {
        return buildRecord(7, 0, 0, 0, 0, database, null, null, null);
    }

    /**
     * Subtype 8; the new name is the second string, and replay ignores the record when the old
     * database is absent.
     */
    public static byte[] renameDatabaseRecord(String databaseName, String newDatabaseName)
    {
        return buildRecord(8, 0, 0, 0, 0, databaseName, newDatabaseName, null, null);
    }

    /**
     * Subtypes 9 and 10 store the factory class name and the name in the first two slots; replay
     * rebuilds an IndexPluginConfig from them.
     */
    public static byte[] registerPluginRecord(String factoryClassName, String name)
    {
        return buildRecord(9, 0, 0, 0, 0, factoryClassName, name, null, null);
    }

    public static byte[] unregisterPluginRecord(String factoryClassName, String name)
    {
        return buildRecord(10, 0, 0, 0, 0, factoryClassName, name, null, null);
    }

    /**
     * Subtypes 11 to 17 each carry only a database and segment name; replay looks both up with
     * getDatabase and getSegmentById before changing the segment.
     */
    public static byte[] activateSegmentRecord(String database, String segment)
    {
        return buildRecord(11, 0, 0, 0, 0, database, segment, null, null);
    }

    public static byte[] deactivateSegmentRecord(String database, String segment)
    {
        return buildRecord(12, 0, 0, 0, 0, database, segment, null, null);
    }

    public static byte[] lockSegmentRecord(String database, String segment)
    {
        return buildRecord(13, 0, 0, 0, 0, database, segment, null, null);
    }

    public static byte[] unlockSegmentRecord(String database, String segment)
    {
        return buildRecord(14, 0, 0, 0, 0, database, segment, null, null);
    }

    public static byte[] nonDetachableSegmentRecord(String database, String segment)
    {
        return buildRecord(15, 0, 0, 0, 0, database, segment, null, null);
    }

    public static byte[] detachableSegmentRecord(String database, String segment)
    {
        return buildRecord(16, 0, 0, 0, 0, database, segment, null, null);
    }

    public static byte[] unusedSegmentRecord(String database, String segment)
    {
        return buildRecord(17, 0, 0, 0, 0, database, segment, null, null);
    }

    /**
     * Reverses writeString: reads the count at the header slot offset, returns null for -1, and
     * otherwise reads that many two-byte chars from pos. A count of 0 yields the empty string. The
     * caller must supply the right pos, which depends on the lengths of the strings stored before
     * this one.
     */
    public static String readString(byte[] record, int offset, int pos)
    {
        int n = Page.readInt(record, offset);
        if (n == -1)
            return null;
        char[] buf = new char[n];
        for (int i = 0; i < n; i++) {
            buf[i] = Page.readChar(record, pos);
            pos += 2;
        }
        return new String(buf);
    }

    /**
     * Reads the header and the first three strings, then redoes the change for the subtype; the
     * fourth string slot is never read. A non-null mapper rewrites logged file paths given the
     * database and segment names; otherwise the logged path is used as is.
     */
    public static void replay(DatabaseServer server, byte[] record,
            MinetraFederationFactoryIf.PathMapper mapper) throws IOException
    {
        int type = Page.readByte(record, 1);
        int number = Page.readInt(record, 2);
        // Characters start right after the 34-byte header, and each string's encodedLength moves
        // the offset on to the next, matching how buildRecord packed them.
        int offset = 34;
        String databaseName = readString(record, 18, offset);
        offset += encodedLength(databaseName);
        String segmentName = readString(record, 22, offset);
        offset += encodedLength(segmentName);
        String filePath = readString(record, 26, offset);
        offset += encodedLength(filePath);
        switch (type) {
        case 1: // key record
            server.setLicenseKey(databaseName, true);
            break;
        case 2: // password record
            server.setPassword(databaseName, true);
            break;
        case 3: {
            // attach segment record
            ServerDatabase database = server.getDatabase(databaseName);
            AbstractSegment segment = database.getSegmentById(segmentName);
            String path = filePath;
            if (mapper != null) {
                // The mapped path replaces the logged one before the datafile is recreated.
                path = mapper.getPath(path, databaseName, segmentName);
            }
            segment.redoCreateDatafile(path, number);
            break;
        }
        case 4: {
            // temporary attach record
            ServerDatabase database = server.getDatabase(databaseName);
            String path = filePath;
            if (mapper != null) {
                path = mapper.getPath(path, databaseName, segmentName);
            }
            // number holds the temporary flag written by temporaryAttachRecord: 0 means false and
            // any other value means true.
            database.createSegment(null, segmentName, path, 0L, number != 0, true);
            break;
        }
        case 5: {
            // close segment record
            ServerDatabase database = server.getDatabaseOrNull(databaseName);
            if (database == null) {
                break;
            }
            AbstractSegment segment = database.getSegmentById(segmentName);
            if (segment == null) {
                break;
            }
            segment.removeSegment(true);
            break;
        }
        case 6: {
            // create db record
            String path = segmentName;
            if (mapper != null) {
                // A new database has no segment name in its record, so the mapper gets the literal
                // "default" as the segment name.
                path = mapper.getPath(path, databaseName, "default");
            }
            server.createDatabase(null, databaseName, null, path, 0L, true);
            break;
        }
        case 7: {
            // remove db record
            server.deleteDatabase(databaseName, true);
            break;
        }
        case 8: {
            // rename db record
            ServerDatabase database = server.getDatabaseOrNull(databaseName);
            if (database == null) {
                break;
            }
            database.rename(segmentName, true);
            break;
        }
        case 9: {
            // register plugin record
            IndexPluginConfig plugin = new IndexPluginConfig(databaseName, segmentName);
            PluginRegistry.registerPlugin(server, plugin, true);
            break;
        }
        case 10: {
            // unregister plugin record
            IndexPluginConfig plugin = new IndexPluginConfig(databaseName, segmentName);
            PluginRegistry.unregisterPlugin(server, plugin, true);
            break;
        }
        case 11: // activate segment
        {
            ServerDatabase database = server.getDatabase(databaseName);
            AbstractSegment segment = database.getSegmentById(segmentName);
            segment.setDetached(true, true);
            break;
        }
        case 12: // deactivate segment
        {
            ServerDatabase database = server.getDatabase(databaseName);
            AbstractSegment segment = database.getSegmentById(segmentName);
            segment.setDetached(false, true);
            break;
        }
        case 13: // lock segment
        {
            ServerDatabase database = server.getDatabase(databaseName);
            AbstractSegment segment = database.getSegmentById(segmentName);
            segment.setReadOnly(true);
            break;
        }
        case 14: // unlock segment
        {
            ServerDatabase database = server.getDatabase(databaseName);
            AbstractSegment segment = database.getSegmentById(segmentName);
            segment.setReadWrite(true);
            break;
        }
        case 15: // non detachable segment
        {
            ServerDatabase database = server.getDatabase(databaseName);
            AbstractSegment segment = database.getSegmentById(segmentName);
            segment.setUsage(MinetraSegmentIf.SegmentUsage.NON_DETACHABLE, true);
            break;
        }
        case 16: // detachable segment
        {
            ServerDatabase database = server.getDatabase(databaseName);
            AbstractSegment segment = database.getSegmentById(segmentName);
            segment.setUsage(MinetraSegmentIf.SegmentUsage.DETACHABLE, true);
            break;
        }
        case 17: // unused segment
        {
            ServerDatabase database = server.getDatabase(databaseName);
            AbstractSegment segment = database.getSegmentById(segmentName);
            segment.setUsage(MinetraSegmentIf.SegmentUsage.UNUSED, true);
            break;
        }
        // Any subtype outside 1 to 17 is rejected with MinetraException code 2 rather than
        // ignored.
        default:
            throw new MinetraException(2, "Unknown bootstrap log record type " + type);
        }
    }
}
