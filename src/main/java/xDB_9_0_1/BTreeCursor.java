package xDB_9_0_1;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * The name table of the local federation: the names and their codes are keys of a {@link BTree}
 * whose root page identifies the table. A name is found by the key 1, the UTF-8 bytes of the
 * name, 0 and the 4-byte code; a code by the key 2, the 4-byte code and the name bytes. The next
 * code to assign is the next id kept in the root.
 */
public final class BTreeCursor extends ValueCursor {

    private static final int NAME_KEY = 1;
    private static final int CODE_KEY = 2;

    private final ServerSession session;
    private final long rootPage;
    private final BTree tree;

    public BTreeCursor(ServerSession session, long rootPage) {
        this.session = session;
        this.rootPage = rootPage;
        this.tree = new BTree(session, rootPage);
    }

    /**
     * Creates an empty table in the segment; returns its root page and the first code it will
     * assign.
     */
    public static long[] create(ServerSession session, AbstractSegment segment) {
        long rootPage = BTree.create(session, segment, 0, 0);
        return new long[] { rootPage, new BTree(session, rootPage).getNextId() };
    }

    private static byte[] namePrefix(String name) {
        byte[] bytes = name.getBytes(StandardCharsets.UTF_8);
        byte[] prefix = new byte[bytes.length + 2];
        prefix[0] = NAME_KEY;
        System.arraycopy(bytes, 0, prefix, 1, bytes.length);
        return prefix;
    }

    private static byte[] codePrefix(int code) {
        byte[] prefix = new byte[5];
        prefix[0] = CODE_KEY;
        Page.writeInt(prefix, 1, code);
        return prefix;
    }

    private static boolean startsWith(byte[] key, byte[] prefix) {
        return key != null && key.length >= prefix.length
                && KeyCodec.compareBytes(key, 0, prefix.length, prefix, 0, prefix.length) == 0;
    }

    @Override
    public int internName(String name, boolean assignWhenMissing) {
        byte[] prefix = namePrefix(name);
        byte[] key = tree.ceiling(prefix);
        if (startsWith(key, prefix) && key.length == prefix.length + 4) {
            return Page.readInt(key, prefix.length);
        }
        if (!assignWhenMissing) {
            return -1;
        }
        int code = (int) tree.getNextId();
        tree.setRoot(code + 1);
        byte[] nameKey = new byte[prefix.length + 4];
        System.arraycopy(prefix, 0, nameKey, 0, prefix.length);
        Page.writeInt(nameKey, prefix.length, code);
        tree.insert(nameKey);
        byte[] codePrefix = codePrefix(code);
        byte[] codeKey = new byte[codePrefix.length + prefix.length - 2];
        System.arraycopy(codePrefix, 0, codeKey, 0, codePrefix.length);
        System.arraycopy(prefix, 1, codeKey, codePrefix.length, prefix.length - 2);
        tree.insert(codeKey);
        return code;
    }

    @Override
    public String get(int code) {
        byte[] prefix = codePrefix(code);
        byte[] key = tree.ceiling(prefix);
        if (!startsWith(key, prefix)) {
            return null;
        }
        return new String(key, prefix.length, key.length - prefix.length, StandardCharsets.UTF_8);
    }

    @Override
    public void clear() {
        List<byte[]> keys = new ArrayList<byte[]>();
        BTreeIterator iterator = tree.iterate(null, null, false, false, false, false, false);
        while (iterator.hasNext()) {
            keys.add(iterator.nextKey());
        }
        for (byte[] key : keys) {
            tree.remove(key);
        }
        tree.setRoot(0);
    }

    @Override
    public int getSize() {
        return (int) tree.getNextId();
    }

    /**
     * The number of entries that the leaf pages hold now and have room for, at the average entry
     * size of the table (two keys per name).
     */
    @Override
    public int getNumEntries() {
        long keys = tree.getEntryCount();
        List<Integer> leaves = tree.leafSizes();
        if (keys == 0) {
            return 0;
        }
        long perPage = 0;
        for (int size : leaves) {
            perPage = Math.max(perPage, size);
        }
        return (int) (perPage * leaves.size() / 2);
    }

    /**
     * Redoes a split of the page at slot: the entries before slot go to leftpage from leftslot on,
     * the entries from slot on go to rightpage from rightslot on; a page that is neither of them is
     * emptied.
     */
    public void applySplit(final long page, final int slot, final long leftpage, final int leftslot,
            final long rightpage, final int rightslot, long lsn) {
        final List<byte[]> left = new ArrayList<byte[]>();
        final List<byte[]> right = new ArrayList<byte[]>();
        BufferFrame current = session.getBufferPool().getPage(session.getStorage(), page);
        BTree.Node node = BTree.Node.read(current.getData());
        int at = Math.min(slot, node.keys.size());
        left.addAll(node.keys.subList(0, at));
        right.addAll(node.keys.subList(at, node.keys.size()));
        BTree.redoOnPage(session, leftpage, lsn, new BTree.PageChange() {
            public void apply(byte[] data) {
                putEntries(data, left, leftslot, leftpage == page);
            }
        });
        BTree.redoOnPage(session, rightpage, lsn, new BTree.PageChange() {
            public void apply(byte[] data) {
                putEntries(data, right, rightslot, rightpage == page);
            }
        });
        if (page != leftpage && page != rightpage) {
            BTree.redoOnPage(session, page, lsn, new BTree.PageChange() {
                public void apply(byte[] data) {
                    BTree.Node emptied = BTree.Node.read(data);
                    emptied.keys.clear();
                    emptied.children.clear();
                    emptied.write(data);
                }
            });
        }
    }

    private static void putEntries(byte[] data, List<byte[]> entries, int slot, boolean replace) {
        BTree.Node node = BTree.Node.read(data);
        if (replace) {
            node.keys.clear();
        }
        int at = Math.min(slot, node.keys.size());
        node.keys.addAll(at, entries);
        node.write(data);
    }

    /** Redoes the replacement of a page by the logged contents (page bytes from 19 on). */
    public void replacePage(long pageid, final byte[] contents, long lsn) {
        BTree.redoOnPage(session, pageid, lsn, new BTree.PageChange() {
            public void apply(byte[] data) {
                System.arraycopy(contents, 0, data, 19, Math.min(contents.length, data.length - 19));
            }
        });
    }

    @Override
    public String toString() {
        return "BTreeCursor(" + Long.toHexString(rootPage) + ")";
    }
}
