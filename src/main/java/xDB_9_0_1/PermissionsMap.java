/*
 * Presents a node's permission list, a singly linked chain of slot entries headed by
 * node.findPermissionList(), as a map keyed by user or group objects. The map caches nothing:
 * size, lookups and iteration walk the chain on each call. An entry matches a key only when both
 * its user flag and its entity id agree. Changes go straight to the chain: put prepends a newly
 * allocated entry, while remove and the iterator's remove unlink and free one.
 */
package xDB_9_0_1;

import java.util.AbstractMap;
import java.util.AbstractSet;
import java.util.Iterator;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;

/**
 * The additional permissions of a node as a map from users and groups to their access bits
 * (1 execute, 2 write, 4 read), read from and written to the node's permission list.
 */
public class PermissionsMap extends AbstractMap<Object, Short> {

    /**
     * The node owns the list, so every view shows the chain as stored at the time of the call.
     */
    private final PersistentNode node;

    public PermissionsMap(PersistentNode node) {
        this.node = node;
    }

    @Override
    public Set<Map.Entry<Object, Short>> entrySet() {
        return new AbstractSet<Map.Entry<Object, Short>>() {
            @Override
            public Iterator<Map.Entry<Object, Short>> iterator() {
                return new EntryIterator();
            }

            @Override
            public int size() {
                // Counting walks the whole chain, so each call costs one pass; three entries give
                // 3.
                int n = 0;
                for (SlotEntry e = node.findPermissionList(); e != null; e = e.next()) {
                    n++;
                }
                return n;
            }
        };
    }

    /** The entry for the user or group, or null. */
    private SlotEntry find(Object key) {
        boolean user = key instanceof AbstractUser;
        // Keys that are neither AbstractUser nor UserGroup find nothing, so get returns null and
        // containsKey false instead of throwing.
        if (!user && !(key instanceof UserGroup)) {
            return null;
        }
        int id = user ? ((AbstractUser) key).getId() : ((UserGroup) key).getId();
        for (SlotEntry e = node.findPermissionList(); e != null; e = e.next()) {
            // A user and a group that both have id 5 are two separate keys, since the kind must
            // match too.
            if (e.isUser() == user && e.getEntityId() == id) {
                return e;
            }
        }
        return null;
    }

    @Override
    public Short get(Object key) {
        SlotEntry e = find(key);
        return (e == null) ? null : e.getValue();
    }

    @Override
    public boolean containsKey(Object key) {
        return find(key) != null;
    }

    /** Sets the access bits of a user (AbstractUser) or group (UserGroup); a new entry goes first. */
    @Override
    public Short put(Object key, Short value) {
        SlotEntry e = find(key);
        if (e != null) {
            // An existing entry is changed in place, and what setValue returns is passed back as
            // the old value.
            return e.setValue(value);
        }
        boolean user = key instanceof AbstractUser;
        if (!user && !(key instanceof UserGroup)) {
            throw new IllegalArgumentException("Permissions are given to users and groups only: " + key);
        }
        int id = user ? ((AbstractUser) key).getId() : ((UserGroup) key).getId();
        SlotEntry entry = SlotReference.allocate(node, user, id, value.shortValue());
        // The new entry must point at the current head before it becomes the head, or the existing
        // entries would be cut off.
        entry.setNext(node.findPermissionList());
        node.setPermissions(entry);
        return null;
    }

    @Override
    public Short remove(Object key) {
        SlotEntry e = find(key);
        if (e == null) {
            return null;
        }
        Short old = e.getValue();
        unlink(e);
        return old;
    }

    /** Takes the entry out of the list and frees it; an empty list clears the node's flag. */
    private void unlink(SlotEntry entry) {
        SlotEntry prev = null;
        for (SlotEntry e = node.findPermissionList(); e != null; prev = e, e = e.next()) {
            // Entries are matched by oid rather than by object identity.
            if (e.getOid() == entry.getOid()) {
                SlotEntry next = e.next();
                if (prev == null) {
                    node.setPermissions(next);
                }
                else {
                    prev.setNext(next);
                }
                e.deallocate();
                return;
            }
        }
    }

    private final class EntryIterator implements Iterator<Map.Entry<Object, Short>> {
        private SlotEntry next = node.findPermissionList();
        private SlotEntry last;

        public boolean hasNext() {
            return next != null;
        }

        public Map.Entry<Object, Short> next() {
            if (next == null) {
                throw new NoSuchElementException();
            }
            last = next;
            // The successor is read before the caller can remove last, so removing the returned
            // entry leaves the walk intact.
            next = next.next();
            return last;
        }

        public void remove() {
            if (last == null) {
                throw new IllegalStateException();
            }
            unlink(last);
            // Clearing last makes a second remove without another next throw
            // IllegalStateException.
            last = null;
        }
    }
}
