package xDB_9_0_1;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A name base whose names are kept as one string list in the pages of its context (the first
 * value of the record, 0 while empty) and in memory once read. The code of a name is its index in
 * the list. Adding a name writes the list anew.
 */
public final class InMemoryNameBase extends SlotValueRecord {

    private List<String> names;
    private Map<String, Integer> codes;

    public InMemoryNameBase(Page page, int slot) {
        super(page, slot);
    }

    /** A new empty name base in the storage of the context. */
    public static NameBase create(AbstractNode context, boolean temporary) {
        long lsn = Page.getPageLsn(context.getPage().getData());
        return SlotValueRecord.create(context, true, 0L, lsn);
    }

    /** Reads the names from the string list. */
    private synchronized void load() {
        List<String> list = new ArrayList<String>();
        Map<String, Integer> map = new HashMap<String, Integer>();
        long root = getFirstValue();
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
    }

    private void ensureLoaded() {
        if (names == null) {
            load();
        }
    }

    @Override
    public synchronized int lookup(String name, boolean create) {
        ensureLoaded();
        Integer code = codes.get(name);
        if (code != null) {
            return code;
        }
        if (!create) {
            return -1;
        }
        // another object of this name base may have added names since they were read
        load();
        code = codes.get(name);
        if (code != null) {
            return code;
        }
        names.add(name);
        codes.put(name, names.size() - 1);
        store();
        return names.size() - 1;
    }

    /** Writes the list anew and frees the old one. */
    private void store() {
        AbstractSession session = getPageSession();
        long old = getFirstValue();
        long root = storeNames(session, getOwnerId(), names);
        setFirstValue(root);
        if (old != 0L) {
            freeStringChain(session, getOwnerId(), old);
        }
    }

    @Override
    public synchronized String get(int code) {
        ensureLoaded();
        return (code < 0 || code >= names.size()) ? null : names.get(code);
    }

    @Override
    public synchronized int getNumEntries() {
        ensureLoaded();
        return names.size();
    }

    /** Drops all names. */
    @Override
    public synchronized void reset() {
        long old = getFirstValue();
        if (old != 0L) {
            setFirstValue(0L);
            freeStringChain(getPageSession(), getOwnerId(), old);
        }
        names = new ArrayList<String>();
        codes = new HashMap<String, Integer>();
    }

    /** Every name of the list is in use: names are never removed one by one. */
    @Override
    public synchronized int countUsed() {
        return getNumEntries();
    }
}
