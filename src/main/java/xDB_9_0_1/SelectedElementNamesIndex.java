/*
 * Maintains an index whose keys are a fixed set of element names, stored as IndexEntry chains in
 * the hash buckets of the underlying index. create allocates the index and fills the buckets from
 * the given names, and matches tests an element's expanded name, the URI, a space and the local
 * name, or only the local name when the URI is empty, against them. The updaters from
 * createUpdater and createPageUpdater turn each document's element name codes back into these keys
 * through a sorted array and post the element's node id under the matching key.
 */
package xDB_9_0_1;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
* Index on a fixed set of element names, kept in a hash table of name entries.
*/
public class SelectedElementNamesIndex extends ElementNameIndex {

	public SelectedElementNamesIndex( Page page, int slot ) {
		super( page, slot );
	}

	public static SelectedElementNamesIndex create(
			AbstractNode ref, String name,
			String[] elementNames,
			int options
		) {
		// Type 6 is the same code getType reports for this index.
		SelectedElementNamesIndex index = (SelectedElementNamesIndex)newIndex(ref, 6, name, options);
		index.initializeWithContext(ref, null);
		index.populate( elementNames );
		return index;
	}

	private void populate( String[] elementNames ) {
		AbstractNode library = getLibraryChild();

		// Buckets are sized from the number of names, and the capacity actually allocated is read
		// back for hashing.
		allocateBuckets( elementNames.length );
		int capacity = getCapacity();

		// The sign bit is masked so the modulo is never negative, and containsName uses the same
		// formula so lookups reach the same bucket; a repeated name gets a second entry, and each
		// entry goes to the head of its chain.
		for ( int k = 0; k < elementNames.length; k++ ) {
			// Compute hashCode for the qualified name
			int hash = ( elementNames[ k ].hashCode() & 0x7FFFFFFF ) % capacity;
			IndexEntry entry = IndexEntry.create( library, elementNames[ k ] );
			IndexEntry first = getBucket( hash );
			entry.setNext( first );
			setBucket( hash, entry );
		}
	}

	private boolean containsName( String expandedName ) {
		int capacity = getCapacity();
		int hash = ( expandedName.hashCode() & 0x7FFFFFFF ) % capacity;
		for (IndexEntry entry = getBucket( hash ); entry != null; entry = entry.getNext()) {
			if ( entry.getName().equals( expandedName ) ) {
				return true;
			}
		}
		return false;
	}

	@Override
	public boolean matches( String elementURI, String elementLocalName ) {
		final String expandedName;
        // An element with URI "urn:x" and local name "a" is looked up as "urn:x a".
        if ( elementURI.length() == 0 ) {
            expandedName = elementLocalName;
        } else {
            expandedName = elementURI + ' ' + elementLocalName;
        }
		return containsName( expandedName );
	}

	@Override
	public String[] getSelectedElementIndexNames() {
		int capacity = getCapacity();
		// Names come back in bucket order, not in the order they were given.
		List<String> list = new ArrayList<String>( capacity );
		for ( int i = 0; i < capacity; i++ ) {
			for (IndexEntry entry = getBucket( i ); entry != null; entry = entry.getNext()) {
				String name = entry.getName();
				list.add( name );
			}
		}
		return list.toArray( new String[ list.size() ] );
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append( "Selected element names index" );
		sb.append( " [" );

		boolean first = true;
		int capacity = getCapacity();
		for ( int i = 0; i < capacity; i++ ) {
			for (IndexEntry entry = getBucket( i ); entry != null; entry = entry.getNext()) {
				String name = entry.getName();
				if ( ! first ) {
					sb.append( ", " );
				}
				first = false;
				appendQuoted( sb, name );
			}
		}
		sb.append( "]" );

		return new String( sb );
	}

	@Override
	public int getType() {
		return 6;
	}

	@Override
	public void deleteStorage() {
		int capacity = getCapacity();
		for ( int i = 0; i < capacity; i++ ) {
			// The successor is read before free so the walk never follows a freed entry; the base
			// storage is deleted only after all entries.
			for (IndexEntry entry = getBucket( i ), next; entry != null; entry = next) {
				next = entry.getNext();
				entry.free();
			}
		}
		super.deleteStorage();
	}

	// Helper classes for the updating strategy.

	private final static class Entry implements Comparable<Entry> {
		/**
		 * Pairs a key with its URI and local name codes in one name base, as compareTo needs for
		 * sorting and binary search.
		 */
		public int uriCode;
		public int localCode;
		public String key;

		// orders by local name code, then by URI code
		public int compareTo( Entry that ) {
			if ( this.localCode < that.localCode ) {
				return -1;
			} else if ( this.localCode > that.localCode ) {
				return +1;
			} else if ( this.uriCode < that.uriCode ) {
				return -1;
			} else if ( this.uriCode > that.uriCode ) {
				return +1;
			} else {
				return 0;
			}
		}
	}

    /**
     * Takes a snapshot of all keys when built; their codes are filled in per name base by
     * startDocument.
     */
    abstract class Modifier extends Updater {

        private NameBase lastNameBase;
        private Entry[] entries;

        public Modifier( boolean add ) {
            super( add );
            entries = createEntries();
        }

        private Entry[] createEntries() {
            int capacity = SelectedElementNamesIndex.this.getCapacity();
            ArrayList<Entry> entryList = new ArrayList<Entry>( capacity );
            for ( int i = 0; i < capacity; i++ ) {
                for (IndexEntry name = SelectedElementNamesIndex.this.getBucket( i ); name != null; name = name.getNext()) {
                    String key = name.getName();
                    Entry entry = new Entry();
                    entry.key = key;
                    entryList.add( entry );
                }
            }
            return entryList.toArray( new Entry[ entryList.size() ] );
        }

        @Override
        public void startDocument( StoredDocument document ) {
            NameBase namebase = document.getNameBase();
            // Codes are reassigned only when the document's name base differs from the last, so
            // documents sharing a name base do not re-sort the array.
            if ( lastNameBase == null || ! lastNameBase.equals( namebase ) ) {
                assignCodes( namebase );
                lastNameBase = namebase;
            }
        }

        private void assignCodes( NameBase namebase ) {
            for ( Entry entry : entries ) {
                String key = entry.key;
                // The key is split at its last space, so "urn:x a" gives URI "urn:x" and local
                // name "a", while a key with no space gets a null URI.
                int sep = key.lastIndexOf( ' ' );
                final String uri, local;
                if ( sep == -1 ) {
                    uri = null;
                    local = key;
                } else {
                    uri = key.substring( 0, sep );
                    local = key.substring( sep + 1 );
                }
                entry.uriCode = namebase.get( uri );
                entry.localCode = namebase.get( local );
            }
            // The array must be sorted again after the codes change, since lookupKey relies on
            // binary search.
            Arrays.sort( entries );
        }

        /**
         * Returns the key whose codes equal the given pair, or null when the element name is not
         * in the selected set.
         */
        public final String lookupKey( int uricode, int localcode ) {
            Entry entry = new Entry();
            entry.uriCode = uricode;
            entry.localCode = localcode;
            int index = Arrays.binarySearch( entries, entry );
            if ( index < 0 ) {
                return null;
            } else {
                return entries[ index ].key;
            }
        }
    }

    @Override
    public Updater createUpdater( final StoredNode top, final boolean add ) {
        return new Modifier( add ) {

            @Override
            public void startElement( ElementNode elem, int uricode, int localcode, DirectionOfModification direction, boolean isLibraryChildUpdate ) {
                // Side-branch modifications are skipped; every other direction adds or removes the
                // posting according to the updater's add flag.
                if ( direction != DirectionOfModification.SIDEBRANCH ) {
                    String key = lookupKey( uricode, localcode );
                    if ( key != null ) {
                        SelectedElementNamesIndex.this.updateKey( PostingKeyNode.of( key ), nodeIdOf( elem ), adding );
                    }
                }
            }
        };
    }

    @Override
    public Updater createPageUpdater( final IndexBuildBudget cache ) {
        return new Modifier( true ) {

            // The page updater always adds, writing into the key range obtained from the build
            // budget instead of the index directly.
            private final CacheClient target = SelectedElementNamesIndex.this.getKeyRange( cache );

            @Override
            public void startElement( ElementNode elem, int uricode, int localcode, DirectionOfModification direction, boolean isLibraryChildUpdate ) {
                assert direction != DirectionOfModification.SIDEBRANCH;
                String key = lookupKey( uricode, localcode );
                if ( key != null ) {
                    target.update( PostingKeyNode.of( key ), nodeIdOf( elem ), 0 );
                }
            }
        };
    }

}
