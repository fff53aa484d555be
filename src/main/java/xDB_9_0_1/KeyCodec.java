/*
 * Abstract base for stored indexes: it builds the concrete index object for a page slot from the
 * slot's type code, and it turns index keys into byte arrays whose unsigned byte order follows the
 * keys' value order, and back again. Inserts and deletes are driven by a PostingTreeTraverser that
 * calls back into this index. onInsertSuccess or onDeleteSuccess runs only when that traverser
 * reports success. Compound keys (key type 12) are described by a chain of KeySlot nodes starting
 * at getHeadNode, built by defineKeyPath. Sizing, encoding and decoding walk that chain in step
 * with the list of key parts, so keyListSize and encodeKeyList must stay in agreement.
 */
package xDB_9_0_1;

import com.google.common.collect.Lists;
import com.minetra.core.interfaces.MinetraAuthorityIf;
import com.minetra.error.MinetraException;
import com.minetra.plugin.interfaces.MinetraExternalIndexIf;

import java.nio.channels.WritableByteChannel;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public abstract class KeyCodec extends PersistentNode implements MinetraAuthorityIf, IndexIf {

    public KeyCodec(Page page, int slot) {
        super(page, slot);
    }

    /**
     * Builds the subclass that matches a slot type code. Any code outside the four cases throws
     * MinetraException code 2, naming the page id and the slot.
     */
    public static KeyCodec createIndex(Page page, int slot, int type) {
        switch (type) {
            case 3: {
                return new ExternalIndex(page, slot);
            }
            case 0: {
                return new StringIndex(page, slot);
            }
            case 1: {
                return new BTreeIndex(page, slot);
            }
            case 2: {
                return new CompressedBtreeIndex(page, slot);
            }
        }
        throw new MinetraException(2, "Unknown index type " + type + " (page: " + page.getPageId() + " slot: " + slot + ")");
    }

    /**
     * Reads the type code stored in the slot and passes it to the three-argument factory, so an
     * unknown code fails there in the same way.
     */
    public static KeyCodec createIndex(Page page, int slot) {
        int type = getSlotType(page, slot);
        return createIndex(page, slot, type);
    }

    public int getIndexType() {
        return getSlotType(getPage(), getSlot());
    }

    public abstract int getKeyType();

    /**
     * PostingTreeTraverser walks the posting tree and calls back into this index. The final true
     * argument selects insertion, and onInsertSuccess runs only when addToIndex returns true.
     */
    public void insertWithUniqueCheck(PostingNode tree, long nodeID, int textLength, boolean unique) {
        PostingTreeTraverser walker = new PostingTreeTraverser();
        if (walker.addToIndex(this, tree, nodeID, unique, textLength, true)) {
            this.onInsertSuccess();
        }
    }

    public abstract void insertEntry(Object key, long nodeId, int position, int textLength, boolean unique);

    /**
     * Same walk as insertWithUniqueCheck, but the last argument is false and unique is forced to
     * false. onDeleteSuccess runs only when addToIndex returns true.
     */
    public void deleteWithWalk(PostingNode tree, long nodeID, int textLength) {
        PostingTreeTraverser walker = new PostingTreeTraverser();
        if (walker.addToIndex(this, tree, nodeID, false, textLength, false)) {
            this.onDeleteSuccess();
        }
    }

    public abstract void onInsertSuccess();

    public abstract void onDeleteSuccess();

    public abstract void removeEntry(Object key, long nodeId, int position, int textLength);

    public abstract ResultCursor search(Object lowerKey, Object upperKey, boolean includeLower, boolean includeUpper, boolean descending, boolean keysOnly, boolean distinct);

    public abstract IdIterator createCursor(Object key, int mode);

    public abstract IndexResult lookupRange(Query query, List<?> values, int options);

    public abstract long getPageOfKey(int level, long nodeId);

    public abstract CacheClient openCursor(IndexBuildBudget cache, boolean forUpdate);

    /**
     * Builds the bytes of one index entry. They are the encoded key, then a zero byte at offset
     * keylen left by the fresh array, then the 8-byte value at keylen+1, then extra fields chosen
     * by valueSize: 8 adds none, 9 adds a text-length byte, 10 adds a 2-byte position, and 11 adds
     * the position and then the text-length byte. For example, a 4-byte key with valueSize 10
     * gives 15 bytes: key 0-3, zero at 4, value 5-12 and position 13-14.
     */
    public final byte[] buildSearchKey(Object key, long value, int position, int textLength, int valueSize, boolean checkSize) {
        int keylen = this.searchKeySize(key);
        int total = keylen + valueSize + 1;
        // The size check runs before allocation, so an oversized key throws before any array is
        // built. The total counts the separator byte and the value fields as well as the key.
        if (checkSize) {
            this.checkKeySize(total, key);
        }
        byte[] searchKey = new byte[total];
        this.writeKey(searchKey, 0, key);
        Page.writeLong(searchKey, keylen + 1, value);
        switch (valueSize) {
            case 8: {
                break;
            }
            case 10: {
                Page.writeShort(searchKey, keylen + 9, position);
                break;
            }
            case 9: {
                Page.writeByte(searchKey, keylen + 9, KeyCodec.encodeTextLength(textLength));
                break;
            }
            case 11: {
                Page.writeShort(searchKey, keylen + 9, position);
                Page.writeByte(searchKey, keylen + 11, KeyCodec.encodeTextLength(textLength));
                break;
            }
            default: {
                throw new MinetraException(2, "Unknown valueSize " + valueSize);
            }
        }
        return searchKey;
    }

    /**
     * The limit comes from the subclass for the session's page size. Going over it throws
     * MinetraException code 1820, with the key and the limit as arguments.
     */
    public final void checkKeySize(int total, Object key) {
        int pagesize = this.getPageSession().getPageSize();
        int maxLength = this.getMaxKeySize(pagesize);
        if (total > maxLength) {
            Object[] args = new Object[]{key, maxLength};
            throw new MinetraException(1820, args);
        }

    }

    public abstract int getMaxKeySize(int pageSize);

    /**
     * Compares unsigned bytes. Returns -2/2 when the ranges differ at some byte,
     * -1/1 when one range is a prefix of the other, 0 when equal.
     */
    public static final int compareBytes(byte[] buf1, int off1, int len1, byte[] buf2, int off2, int len2) {
        // For example, {1,2} against {1,2,3} gives -1 because it is a prefix. {1,5} against
        // {1,2,9} gives 2, because the second byte decides before the lengths are looked at.
        int compareLen = Math.min(len1, len2);
        for (int i = 0; i < compareLen; ++i) {
            // Masking with 255 turns Java's signed bytes into 0..255, so 0x80 sorts above 0x7F, as
            // the encodings written by encodeKey require.
            int b1 = buf1[off1 + i] & 255;
            int b2 = buf2[off2 + i] & 255;
            if (b1 == b2) continue;
            return b1 < b2 ? -2 : 2;
        }
        if (len1 == len2) {
            return 0;
        }
        return len1 == compareLen ? -1 : 1;
    }

    /**
     * Compares all of searchKey with keylen bytes of other, starting at offset inside that larger
     * buffer.
     */
    public static final int compareBytesAt(byte[] searchKey, byte[] other, int offset, int keylen) {
        return KeyCodec.compareBytes(searchKey, 0, searchKey.length, other, offset, keylen);
    }

    /**
     * Compares two whole arrays and returns results on the same -2..2 scale.
     */
    public static final int compareKeys(byte[] key1, byte[] key2) {
        return KeyCodec.compareBytesAt(key1, key2, 0, key2.length);
    }

    public abstract KeySlot getHeadNode();

    /**
     * Only types 0 and 6, whose encodings end in a Page.writeString string, have a length that
     * depends on the value. Compound encodings put a zero separator after such parts.
     */
    public static boolean isVariableLength(int keytype) {
        switch (keytype) {
            case 0: 
            case 6: {
                return true;
            }
        }
        return false;
    }

    /**
     * Gives the encoded byte length of one key part. Most types have fixed sizes, type 0 takes the
     * string's Page.encodedLength, and type 6 takes 8 bytes of node id plus that length. Type 12
     * is not handled here and throws, because compound keys are sized by keyListSize.
     */
    public static int keySize(Object key, int keytype) {
        int nodekeysize;
        switch (keytype) {
            case 1: 
            case 3: {
                nodekeysize = 4;
                break;
            }
            case 2: 
            case 4: 
            case 5: 
            case 8: 
            case 9: 
            case 11: {
                nodekeysize = 8;
                break;
            }
            case 10: 
            case 7: {
                nodekeysize = 12;
                break;
            }
            case 6: {
                nodekeysize = 8 + Page.encodedLength(((DocumentIndex.DocumentString)key).string);
                break;
            }
            case 0: {
                nodekeysize = Page.encodedLength((String)key);
                break;
            }
            default: {
                throw new MinetraException(2, "Unknown keytype " + keytype);
            }
        }
        return nodekeysize;
    }

    /**
     * Sums the encoded size of list[start..end) for a compound key, pairing each part with the
     * KeySlot at the same position; node.copy() steps along the chain and a null result ends it.
     * It returns 0 when the chain is shorter than start or the list has no element at start. It
     * stops early at a null part, at the end of the list, or at the end of the chain. Example:
     * Integer and Long parts on types 1 and 2 give 4 + 8 = 12, while a type 0 String followed by
     * an Integer gives the string's length + 1 + 4.
     */
    public final int keyListSize(List<?> list, int start, int end) {
        KeySlot node = this.getHeadNode();
        for (int i = 0; i < start; ++i) {
            node = node.copy();
            if (node != null) continue;
            return 0;
        }
        Iterator<?> iterator = list.listIterator(start);
        if (!iterator.hasNext()) {
            return 0;
        }
        int total = 0;
        for (int i = start; i < end; ++i) {
            Object nodekey = iterator.next();
            if (nodekey == null) break;
            int nodekeytype = node.getKeyType();
            total += KeyCodec.keySize(nodekey, nodekeytype);
            // The separator is added only after checking that another part and another node
            // follow, so the last part never gets one. encodeKeyList moves its offset in this same
            // order, which keeps this size equal to the bytes it writes.
            if (!iterator.hasNext()) break;
            node = node.copy();
            if (node == null) break;
            if (!KeyCodec.isVariableLength(nodekeytype)) continue;
            // separator byte after a variable-length part
            ++total;
        }
        return total;
    }

    /**
     * Gives the length of the key without the value fields. Type 12 means a compound key, sized
     * from its List of parts.
     */
    public final int searchKeySize(Object key) {
        int keysize;
        int keytype = this.getKeyType();
        if (keytype == 12) {
            List keyList = (List)key;
            keysize = this.keyListSize(keyList, 0, keyList.size());
        } else {
            keysize = KeyCodec.keySize(key, keytype);
        }
        return keysize;
    }

    /**
     * Computes the same length as searchKeySize. toSearchKey uses it to size its array.
     */
    public final int encodedKeyLength(Object key) {
        int keysize;
        int keytype = this.getKeyType();
        if (keytype == 12) {
            List keyList = (List)key;
            keysize = this.keyListSize(keyList, 0, keyList.size());
        } else {
            keysize = KeyCodec.keySize(key, keytype);
        }
        return keysize;
    }

    /**
     * Writes a key so that unsigned byte comparison matches the natural ordering;
     * sign bits are flipped and negative floating point values are inverted.
     */
    public static void encodeKey(byte[] buf, int offset, Object key, int keytype) {
        // Worked examples. For type 1, 5 becomes 0x80000005 and -1 becomes 0x7FFFFFFF, so -1 sorts
        // first. For floats, 1.0f (0x3F800000) becomes 0xBF800000, -1.0f (0xBF800000) is inverted
        // to 0x407FFFFF, and -2.0f (0xC0000000) becomes 0x3FFFFFFF, which sorts below -1.0f.
        switch (keytype) {
            case 1: {
                Page.writeInt(buf, offset, (Integer)key ^ Integer.MIN_VALUE);
                break;
            }
            case 2: {
                Page.writeLong(buf, offset, (Long)key ^ Long.MIN_VALUE);
                break;
            }
            case 3: {
                int floatbits = Float.floatToRawIntBits(((Float)key).floatValue());
                Page.writeInt(buf, offset, floatbits >= 0 ? floatbits ^ Integer.MIN_VALUE : ~floatbits);
                break;
            }
            case 4: {
                long doublebits = Double.doubleToRawLongBits((Double)key);
                Page.writeLong(buf, offset, doublebits >= 0 ? doublebits ^ Long.MIN_VALUE : ~doublebits);
                break;
            }
            case 5: {
                // Node ids are written as they are, without the sign flip used for numbers.
                Page.writeLong(buf, offset, ((StoredDocument)key).getNodeId());
                break;
            }
            case 7: {
                DateTimeKey dt = new DateTimeKey((String)key);
                dt.normalize();
                int dtYear = dt.getYear();
                // Packs month, day, hour, minute and second into one count using 31-day months,
                // written after the year and before the nanos. Month 2, day 3, 04:05:06 gives
                // 5630706, which decodeKey splits back apart with 2678400 and 86400.
                int dtSeconds = dt.getSecond() + 60 * (dt.getMinute() + 60 * (dt.getHour() + 24 * (dt.getDay() + 31 * dt.getMonth())));
                int dtNanoSeconds = dt.getNanos();
                Page.writeInt(buf, offset, dtYear ^ Integer.MIN_VALUE);
                Page.writeInt(buf, offset + 4, dtSeconds ^ Integer.MIN_VALUE);
                Page.writeInt(buf, offset + 8, dtNanoSeconds ^ Integer.MIN_VALUE);
                break;
            }
            case 8: {
                DateKey d = new DateKey((String)key);
                d.normalize();
                int dYear = d.getYear();
                // Uses the same 31-per-month packing without the time. Month 12, day 25 gives 397,
                // which decodes as 397 / 31 = 12 and 397 % 31 = 25.
                int dDays = d.getDay() + 31 * d.getMonth();
                Page.writeInt(buf, offset, dYear ^ Integer.MIN_VALUE);
                Page.writeInt(buf, offset + 4, dDays ^ Integer.MIN_VALUE);
                break;
            }
            case 9: {
                TimeValue t = new TimeValue((String)key);
                t.normalize();
                int tSseconds = t.getSecond() + 60 * (t.getMinute() + 60 * t.getHour());
                int tNanoSeconds = t.getNanos();
                Page.writeInt(buf, offset, tSseconds ^ Integer.MIN_VALUE);
                Page.writeInt(buf, offset + 4, tNanoSeconds ^ Integer.MIN_VALUE);
                break;
            }
            case 10: {
                DayTimeDuration dtd = new DayTimeDuration((String)key);
                // Days, hours and minutes are folded into seconds using long arithmetic, so the
                // 8-byte field can hold totals beyond int range. The nanos follow in their own 4
                // bytes.
                long dtdSeconds = (long)dtd.getSecond() + 60L * ((long)dtd.getMinute() + 60L * ((long)dtd.getHour() + 24L * (long)dtd.getDay()));
                int dtdNanoSeconds = dtd.getNanos();
                Page.writeLong(buf, offset, dtdSeconds ^ Long.MIN_VALUE);
                Page.writeInt(buf, offset + 8, dtdNanoSeconds ^ Integer.MIN_VALUE);
                break;
            }
            case 0: {
                Page.writeString(buf, offset, (String)key);
                break;
            }
            case 11: {
                YearMonthDuration ymd = new YearMonthDuration((String)key);
                // Years and months become one month count; for example, 2 years 3 months gives 27.
                long ymdMonths = (long)ymd.getMonth() + 12L * (long)ymd.getYear();
                Page.writeLong(buf, offset, ymdMonths ^ Long.MIN_VALUE);
                break;
            }
            case 6: {
                DocumentIndex.DocumentString ds = (DocumentIndex.DocumentString)key;
                // The document node id comes first, so these keys order by document and then by
                // string.
                Page.writeLong(buf, offset, ds.document.getNodeId());
                Page.writeString(buf, offset + 8, ds.string);
                break;
            }
            default: {
                throw new MinetraException(2, "Unknown keytype " + keytype);
            }
        }
    }

    /**
     * Writes list[start..end) at offset, using the same chain walk, stopping rules and separator
     * placement as keyListSize. The caller must size buf with that method.
     */
    public final void encodeKeyList(byte[] buf, int offset, List<?> list, int start, int end) {
        KeySlot node = this.getHeadNode();
        for (int i = 0; i < start; ++i) {
            node = node.copy();
            if (node != null) continue;
            return;
        }
        Iterator<?> iterator = list.listIterator(start);
        if (!iterator.hasNext()) {
            return;
        }
        for (int i = start; i < end; ++i) {
            Object nodekey = iterator.next();
            if (nodekey == null) break;
            int nodekeytype = node.getKeyType();
            KeyCodec.encodeKey(buf, offset, nodekey, nodekeytype);
            if (!iterator.hasNext()) break;
            node = node.copy();
            if (node == null) break;
            offset += KeyCodec.keySize(nodekey, nodekeytype);
            if (!KeyCodec.isVariableLength(nodekeytype)) continue;
            buf[offset++] = 0;
        }
    }

    /**
     * Writes the key bytes only. buildSearchKey calls this at offset 0 after sizing the array with
     * searchKeySize.
     */
    public final void writeKey(byte[] buf, int offset, Object key) {
        int keytype = this.getKeyType();
        if (keytype == 12) {
            List keyList = (List)key;
            this.encodeKeyList(buf, offset, keyList, 0, keyList.size());
        } else {
            KeyCodec.encodeKey(buf, offset, key, keytype);
        }
    }

    public final void writeKeyValue(byte[] buf, int offset, Object key) {
        int keytype = this.getKeyType();
        if (keytype == 12) {
            List keyList = (List)key;
            this.encodeKeyList(buf, offset, keyList, 0, keyList.size());
        } else {
            KeyCodec.encodeKey(buf, offset, key, keytype);
        }
    }

    /**
     * Encodes the bare key with no separator or value fields, and a null key gives null rather
     * than an empty array. Compared with an entry that buildSearchKey made from the same key, the
     * result is therefore a prefix, and compareBytes returns -1.
     */
    public final byte[] toSearchKey(Object key) {
        if (key == null) {
            return null;
        }
        int searchKeyLen = this.encodedKeyLength(key);
        byte[] searchKey = new byte[searchKeyLen];
        this.writeKeyValue(searchKey, 0, key);
        return searchKey;
    }

    /**
     * Reverses encodeKey: it flips sign bits back, rebuilds the date and duration objects from
     * their packed counts, and resolves node ids through StoredNode.getNode with the session. The
     * length argument is used only by types 0 and 6, to find where the string ends.
     */
    private static Object decodeKey(byte[] buf, int offset, int length, int keytype, AbstractSession session) {
        switch (keytype) {
            case 1: {
                return Page.readInt(buf, offset) ^ Integer.MIN_VALUE;
            }
            case 2: {
                return Page.readLong(buf, offset) ^ Long.MIN_VALUE;
            }
            case 3: {
                // A stored float with the top bit clear came from a negative value that was
                // inverted, so it is inverted back. Otherwise only the sign bit is flipped.
                int floatbits = Page.readInt(buf, offset);
                return Float.valueOf(Float.intBitsToFloat(floatbits >= 0 ? ~floatbits : floatbits ^ Integer.MIN_VALUE));
            }
            case 4: {
                long doublebits = Page.readLong(buf, offset);
                return Double.valueOf(Double.longBitsToDouble(doublebits >= 0 ? ~doublebits : doublebits ^ Long.MIN_VALUE));
            }
            case 5: {
                return StoredNode.getNode(session, Page.readLong(buf, offset));
            }
            case 7: {
                int dtYear = Page.readInt(buf, offset) ^ Integer.MIN_VALUE;
                int dtSeconds = Page.readInt(buf, offset + 4) ^ Integer.MIN_VALUE;
                int dtNanoSeconds = Page.readInt(buf, offset + 8) ^ Integer.MIN_VALUE;
                int dtMonth = dtSeconds / 2678400;
                dtSeconds %= 2678400;
                int dtDay = dtSeconds / 86400;
                dtSeconds %= 86400;
                int dtHour = dtSeconds / 3600;
                dtSeconds %= 3600;
                int dtMinute = dtSeconds / 60;
                int dtSecond = dtSeconds % 60;
                DateTimeKey dt = new DateTimeKey(dtYear, dtMonth, dtDay, dtHour, dtMinute, dtSecond, dtNanoSeconds, 0, true, true);
                return dt.getIndexKey();
            }
            case 8: {
                int dYear = Page.readInt(buf, offset) ^ Integer.MIN_VALUE;
                int dDays = Page.readInt(buf, offset + 4) ^ Integer.MIN_VALUE;
                int dMonth = dDays / 31;
                int dDay = dDays % 31;
                DateKey d = new DateKey(dYear, dMonth, dDay, 0, true, true);
                return d.getIndexKey();
            }
            case 9: {
                int tSeconds = Page.readInt(buf, offset) ^ Integer.MIN_VALUE;
                int tNanoSeconds = Page.readInt(buf, offset + 4) ^ Integer.MIN_VALUE;
                int tHour = tSeconds / 3600;
                tSeconds %= 3600;
                int tMinute = tSeconds / 60;
                int tSecond = tSeconds % 60;
                TimeValue t = new TimeValue(tHour, tMinute, tSecond, tNanoSeconds, 0, true, true);
                return t.getIndexKey();
            }
            case 10: {
                long dtdSeconds = Page.readLong(buf, offset) ^ Long.MIN_VALUE;
                int dtdNanoSeconds = Page.readInt(buf, offset + 8) ^ Integer.MIN_VALUE;
                int dtdDays = (int)(dtdSeconds / 86400L);
                dtdSeconds %= 86400L;
                int dtdHours = (int)(dtdSeconds / 3600L);
                dtdSeconds %= 3600L;
                int dtdMinutes = (int)(dtdSeconds / 60L);
                dtdSeconds %= 60L;
                DayTimeDuration dtd = new DayTimeDuration(dtdDays, dtdHours, dtdMinutes, (int)dtdSeconds, dtdNanoSeconds);
                return dtd.getIndexKey();
            }
            case 0: {
                return Page.readString(buf, offset, offset + length);
            }
            case 11: {
                long ymdMonths = Page.readLong(buf, offset) ^ Long.MIN_VALUE;
                int ymdYears = (int)(ymdMonths / 12L);
                ymdMonths %= 12L;
                YearMonthDuration ymd = new YearMonthDuration(ymdYears, (int)ymdMonths);
                return ymd.getIndexKey();
            }
            case 6: {
                DocumentIndex.DocumentString ds = new DocumentIndex.DocumentString();
                ds.document = (StoredDocument)StoredNode.getNode(session, Page.readLong(buf, offset));
                ds.string = Page.readString(buf, offset + 8, offset + length);
                return ds;
            }
        }
        throw new MinetraException(2, "Unknown keytype " + keytype);
    }

    /**
     * Decodes a compound key from an explicit list of part types instead of the head chain. Each
     * part except the last is read by decodeKeyInto, which returns the next offset. An empty type
     * list makes the first next() throw NoSuchElementException.
     */
    public static Object decodeKeys(byte[] buf, List<Integer> keyTypeList, AbstractSession session) {
        int nodekeytype;
        Iterator<Integer> keyTypeIter = keyTypeList.iterator();
        int offset = 0;
        int end = buf.length;
        List<Object> list = new ArrayList<Object>();
        while (true) {
            nodekeytype = keyTypeIter.next();
            if (keyTypeIter.hasNext()) {
                offset = KeyCodec.decodeKeyInto(buf, offset, nodekeytype, session, list);
                continue;
            }
            // the last part takes the rest of the buffer
            list.add(KeyCodec.decodeKey(buf, offset, end - offset, nodekeytype, session));
            return list;
        }
    }

    /**
     * Walks the head chain, and each node that has a successor is decoded with decodeKeyInto. The
     * loop leaves nodekeytype set to the last node's type, and that last part gets everything up
     * to offset + length.
     */
    private List<Object> decodeKeyList(byte[] buf, int offset, int length, AbstractSession session) {
        KeySlot node = this.getHeadNode();
        int end = offset + length;
        List<Object> list = new ArrayList<Object>();
        int nodekeytype;
        do {
            nodekeytype = node.getKeyType();
            KeySlot next = node.copy();
            if (next == null) break;
            offset = KeyCodec.decodeKeyInto(buf, offset, nodekeytype, session, list);
            node = next;
        } while (true);
        list.add(KeyCodec.decodeKey(buf, offset, end - offset, nodekeytype, session));
        return list;
    }

    /**
     * String parts are read by Page.readStringToList, whose return value becomes the next offset.
     * Other parts are decoded with length 0, and the offset moves forward by the keySize of the
     * decoded value.
     */
    private static int decodeKeyInto(byte[] buf, int offset, int nodekeytype, AbstractSession session, List<Object> list) {
        if (nodekeytype == 0) {
            offset = Page.readStringToList(buf, offset, list);
        } else {
            Object nodekey = KeyCodec.decodeKey(buf, offset, 0, nodekeytype, session);
            list.add(nodekey);
            offset += KeyCodec.keySize(nodekey, nodekeytype);
        }
        return offset;
    }

    /**
     * The page session is fetched here because the node-id key types need it to resolve nodes.
     */
    public final Object decodeKeyValue(byte[] buf, int offset, int length) {
        Object result;
        AbstractSession session = this.getPageSession();
        int keytype = this.getKeyType();
        if (keytype == 12) {
            result = this.decodeKeyList(buf, offset, length, session);
        } else {
            Object obj = KeyCodec.decodeKey(buf, offset, length, keytype, session);
            result = obj;
        }
        return result;
    }

    /**
     * For a compound key this lists each KeySlot's type in chain order. Otherwise it returns the
     * one-element list from Collections.singletonList, which cannot be modified.
     */
    public List<Integer> getKeyTypes() {
        List<Integer> result;
        int keytype = this.getKeyType();
        if (keytype == 12) {
            result = Lists.newArrayList();
            KeySlot head = this.getHeadNode();
            while (head != null) {
                result.add(head.getKeyType());
                head = head.copy();
            }
        } else {
            result = Collections.singletonList(keytype);
        }
        return result;
    }

    public abstract KeySlot createNode(int keyType);

    public abstract void attachRoot(KeySlot root);

    public void defineKeyPath(IndexSpec pathIndexSpec) {
        this.buildKeyPath(pathIndexSpec, null);
    }

    /**
     * Walks the IndexSpec tree depth-first, and only a spec with no first child value creates a
     * KeySlot, typed by ValueIndex.keyTypeOf of its value type. The first leaf becomes the root
     * through attachRoot, and each later leaf is attached to the previous one with assign. The
     * last node made is returned so that siblings chain in tree order; for example, leaf children
     * A and B give root A with B assigned to it.
     */
    private KeySlot buildKeyPath(IndexSpec spec, KeySlot prev) {
        IndexSpec child = spec.getFirstChildValue();
        if (child == null) {
            int valuetype = spec.getType();
            int keytype = ValueIndex.keyTypeOf(valuetype);
            KeySlot node = this.createNode(keytype);
            if (prev == null) {
                this.attachRoot(node);
            } else {
                prev.assign(node);
            }
            return node;
        }
        do {
            prev = this.buildKeyPath(child, prev);
        } while ((child = child.getNextSiblingValue()) != null);
        return prev;
    }

    /**
     * Encodes a text length in one byte: small lengths exactly, larger ones
     * as a rounded-up logarithm, capped at 255.
     */
    public static int encodeTextLength(int textLength) {
        // Lengths 1 to 82 map exactly to 0 to 81, and decodeTextLength reverses that range. Above
        // it the ceiling of the logarithm is taken, so 83 gives ceil(81.56) = 82 and the log codes
        // start at 82 without overlapping. With assertions disabled, a length of 0 returns -1.
        assert (textLength > 0);
        if (textLength <= 82) {
            return textLength - 1;
        }
        double log = Math.log(textLength) / LOG_BASE;
        int rounded = (int)Math.ceil(log);
        if (rounded < 256) {
            return rounded;
        }
        return 255;
    }

    /**
     * Codes above 81 give 1.055673 raised to the code, truncated to an int. This is an
     * approximation near the original length, not the exact value; for example, 82 gives about 85
     * before truncation.
     */
    public static int decodeTextLength(int encoded) {
        if (encoded <= 81) {
            return encoded + 1;
        }
        double power = Math.pow(1.055673, encoded);
        return (int)power;
    }

    public abstract long getNodeCount();

    public abstract long getLeafCount();

    public abstract void setRootPage(long rootPage);

    public abstract void setDepth(int depth);

    public abstract void updateStatistics();

    public abstract long getStoragePages();

    public abstract void releaseLocks();

    public abstract long getLockingContextId();

    /**
     * Locks the storage of the index implementation in the given mode, as nodes lock theirs.
     */
    public void lock(int mode) {
        setLockMode(mode);
    }

    public abstract MinetraAuthorityIf getAuthority();

    public abstract long getDataPageCount();

    public abstract long getNumberOfKeys();

    public abstract long getFreePageCount();

    public abstract long getOverflowCount();

    /**
     * The base version always throws MinetraException code 2.
     */
    public void writeBackup(WritableByteChannel channel) {
        throw new MinetraException(2, "only external indexes have backup made this way");
    }

    public MinetraExternalIndexIf.OrderedBy getOrdering() {
        return MinetraExternalIndexIf.OrderedBy.ASCENDING_VALUE;
    }

    public AbstractSession getSession() {
        return super.getPageSession();
    }

    /**
     * This is the natural log of the base used by encodeTextLength. decodeTextLength raises the
     * literal 1.055673 separately, so the two must change together.
     */
    private static final double LOG_BASE = Math.log(1.055673);
}
