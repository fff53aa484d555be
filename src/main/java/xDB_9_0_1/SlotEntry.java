/*
 * Exposes a page slot as a Map.Entry whose key is a user or group, looked up by the slot's entity
 * id, and whose value is the slot's short entry value. getKey resolves the key through the page's
 * segment and database on every call. equals and hashCode follow the Map.Entry contract by
 * comparing and hashing the resolved key and value.
 */
package xDB_9_0_1;

import java.util.Map;

/**
 * 
 * SlotEntry is similar to {@link PageSlot}, though it also acts as a {@link Map.Entry}.
 *
 */
public final class SlotEntry extends PageSlot implements Map.Entry<Object,Short> {

    public SlotEntry(Page page, int offset) {
        super(page,offset);
    }

    public final Object getKey() {
        boolean user = isUser();
        int id = getEntityId();
        Database database = getPage().getSegment().getDatabase();
        if (user) {
            return database.getUserManager().getUser(id);
        }
        return database.getGroupManager().getGroup(id);
    }

    public final Short getValue() {
        return getEntryValue();
    }

    /**
     * Returns the value read before the write; a null newValue throws NullPointerException when it
     * is unboxed.
     */
    public final Short setValue(Short newValue) {
        Short value = getValue();
        setEntryValue(newValue.shortValue());
        return value;
    }

    public final boolean equals(Object o) {
        if (o instanceof Map.Entry<?,?>) {
            Map.Entry<?,?> e = (Map.Entry<?,?>)o;
            Object k1 = getKey();
            Object k2 = e.getKey();
            if (k1==null ? k2==null : k1.equals(k2)) {
                Object v1 = getValue();
                Object v2 = e.getValue();
                if (v1==null ? v2==null : v1.equals(v2))
                    return true;
            }
        }
        return false;
    }

    public final int hashCode() {
        Object k = getKey();
        Object v = getValue();
        return (k==null ? 0 : k.hashCode()) ^ (v==null ? 0 : v.hashCode());
    }
}
