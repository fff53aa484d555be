package xDB_9_0_1;

/**
 * Maps pages to their owners. There may be multiple pages per owner. Lookups are only supported from page to owner, not from owner to pages.
 */
public final class PageOwnerMap {

    /** Power of two array of hash buckets. */
    private Entry[] buckets = new Entry[16];

    /** Current number of entries in the table. */
    private int size;

    /**
     * Map a hashed key into a bucket index.
     * 
     * @param key The key to compute the bucket index for.
     * @return The bucket index for the given key.
     */
    private int hash( long key ) {
        // Uses the low bits of the key, which relies on a power-of-two table. Key 35 with 16
        // buckets goes to bucket 35 & 15 = 3, and the upper 32 bits are ignored.
        return ( (int)key ) & ( buckets.length - 1 );
    }

    /**
     * Associate an owner with a page.
     * 
     * @param key The page to associate ownership for.
     * @param value The location the <code>key</code> object is owned by.
     */
    public void put( long key, long value ) {
        // The entry is allocated before taking the lock, so the lock covers only the table update.
        Entry e = new Entry( key, value );
        synchronized ( this ) {
            int index = hash( key );
            Entry first = buckets[ index ];
			// A page may be mapped at most once, and this is checked only when assertions are
			// enabled.
			assert ( ! containsPage( first, key ) )
				:  "page = " + key + " ownerCache = " + this;

            e.next = first;
            buckets[ index ] = e;
            // The table doubles once entries outnumber buckets. For example, the 17th entry with
            // 16 buckets grows the table to 32.
            if ( ++size > buckets.length ) {
                resize();
            }
        }
    }

    private static boolean containsPage( Entry entry, long page ) {
		for ( ; entry != null; entry = entry.next ) {
			if ( entry.page == page ) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Called only from put while holding the lock. Rehashing reverses the order within chains.
	 */
	private void resize() {
        Entry[] oldtable = buckets;

        buckets = new Entry[ oldtable.length * 2 ];
        for ( int i = 0; i < oldtable.length; i++ ) {
            Entry e = oldtable[ i ];
            while ( e != null ) {
                int index = hash( e.page );
                Entry next = e.next;
                e.next = buckets[ index ];
                buckets[ index ] = e;
                e = next;
            }
        }
    }

    /**
     * Remove the ownership for a key.
     * 
     * @return Whether the <code>key</code> was actually removed (it may not be present).
     */
    public synchronized boolean remove( long key ) {
        int index = hash( key );
        Entry e = buckets[ index ];
        if ( e == null ) {
            return false;
        } else if ( e.page == key ) {
            buckets[ index ] = e.next;
        } else {
            // Here next holds the predecessor of e, so unlinking bypasses e.
            for ( ;; ) {
                Entry next = e;
                e = e.next;
                if ( e == null ) {
                    return false;
                } else if ( e.page == key ) {
                    next.next = e.next;
                    break;
                }
            }
        }
        // The size drops only when an entry was actually unlinked.
        size--;
        return true;
    }

    /**
     * Remove the ownership for the given range.
     * 
     * @param firstPage The first page to delete information about.
     * @param numPages The number of pages to delete information about.
     */
    public void removeRange( long firstPage, int numPages ) {
        // Each page is removed under its own lock, so the range is not removed atomically. Pages
        // without an entry are skipped, and a count of 0 or less removes nothing.
        for ( int i = 0; i < numPages; i++ ) {
            long page = firstPage + i;
            remove( page );
        }
    }

    /**
     * Look up the owner.
     * 
     * @param key The page to look up the owner for.
     * @return The location the <code>key</code> page is owned by, or 0 if it has no entry.
     */
    public synchronized long get( long key ) {
        for ( Entry e = buckets[ hash( key ) ]; e != null; e = e.next ) {
            if ( e.page == key ) {
                return e.owner;
            }
        }
        // Because absence returns 0, an owner of 0 cannot be told apart from no entry.
        return 0L;
    }

    /**
     * Return the number of entries in the map.
     * 
     * @return Returns the number of entries in the map.
     */
    public synchronized int getNumEntries() {
        return size;
    }

    /** Return a string representation of the state of this map. */
    @Override
    public synchronized String toString() {
        StringBuilder buf = new StringBuilder();
        buf.append( size );
        buf.append( ":" );
        for ( int i = 0; i < buckets.length; i++ ) {
            buf.append( i );
            buf.append( '=' );
            buf.append( '[' );
            Entry e = buckets[ i ];
            while ( e != null ) {
                buf.append( '(' );
                buf.append( e.page );
                buf.append( ',' );
                buf.append( e.owner );
                buf.append( ')' );
                e = e.next;
            }
            buf.append( ']' );
        }
        return buf.toString();
    }

    /**
     * A bucket entry in the hash.
     */
    private static final class Entry {
        /** The page to associate ownership for. */
        public final long page;
        /** The location the page is owned by. */
        public final long owner;
        /** The next entry within the same bucket, <code>null</code> if it is the last. */
        public Entry next;

        /** Construct a new entry. */
        public Entry( long page, long owner ) {
            this.page = page;
            this.owner = owner;
        }
    }
}
