package xDB_9_0_1;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The name base of a concurrent context (header 63, bit 0x40 clear; see NameBase.create). Its
 * names are one string list in the pages of its context, whose id is the first value of the
 * record (0 while empty); the code of a name is its index in the list. Other objects of the same
 * name base may add names at any time, so every access checks that the list read is still the
 * stored one and reads it again when it is not.
 */
public final class BTreeNameBase extends SlotValueRecord {

    /** The id of the list that names and codes were read from. */
    private long loadedRoot = -1L;

    private List<String> names;

    private Map<String, Integer> codes;

    public BTreeNameBase(Page page, int slot) {
        super(page, slot);
    }

    /** A new empty name base in the storage of the context. */
    public static NameBase create(AbstractNode context) {
        long lsn = Page.getPageLsn(context.getPage().getData());
        return SlotValueRecord.create(context, false, 0L, lsn);
    }

    /** Reads the names again when the stored list is not the one read last. */
    private void refresh() {
        long root = getFirstValue();
        if (root == loadedRoot && names != null) {
            return;
        }
        List<String> list = new ArrayList<String>();
        Map<String, Integer> map = new HashMap<String, Integer>();
        if (root != 0L) {
            AbstractSession session = getPageSession();
            for (int i = 0; ; i++) {
                String s = readStringAt(session, root, i);
                if (s == null) {
                    break;
                }
                map.put(s, list.size());
                list.add(s);
            }
        }
        names = list;
        codes = map;
        loadedRoot = root;
    }

    @Override
    public synchronized int lookup(String name, boolean create) {
        refresh();
        Integer code = codes.get(name);
        if (code != null) {
            return code;
        }
        if (!create) {
            return -1;
        }
        lockForUpdate();
        try {
            refresh();
            code = codes.get(name);
            if (code != null) {
                return code;
            }
            names.add(name);
            codes.put(name, names.size() - 1);
            store();
            return names.size() - 1;
        }
        finally {
            unlockForUpdate();
        }
    }

    /** Writes the list anew and frees the old one. */
    private void store() {
        AbstractSession session = getPageSession();
        long old = getFirstValue();
        long root = storeNames(session, getOwnerId(), names);
        setFirstValue(root);
        loadedRoot = root;
        if (old != 0L) {
            freeStringChain(session, getOwnerId(), old);
        }
    }

    @Override
    public synchronized String get(int code) {
        refresh();
        return (code < 0 || code >= names.size()) ? null : names.get(code);
    }

    @Override
    public synchronized int getNumEntries() {
        refresh();
        return names.size();
    }

    /** Drops all names. */
    @Override
    public synchronized void reset() {
        lockForUpdate();
        try {
            long old = getFirstValue();
            if (old != 0L) {
                setFirstValue(0L);
                freeStringChain(getPageSession(), getOwnerId(), old);
            }
            names = new ArrayList<String>();
            codes = new HashMap<String, Integer>();
            loadedRoot = 0L;
        }
        finally {
            unlockForUpdate();
        }
    }

    /** Names are never removed one by one, so every name of the list is in use. */
    @Override
    public synchronized int countUsed() {
        return getNumEntries();
    }
}
