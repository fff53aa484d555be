package xDB_9_0_1;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * A cache of DTD instances (and their serializations).
 */
public final class DTDCache {

    /** A mapping from SchemaDocument IDs to cache entries. */
    private final Map<Long,DTDEntry> entries;

    /** Construct an empty DTD cache. */
    public DTDCache() {
        entries = new HashMap<Long,DTDEntry>();
    }

    /**
     * Writes into the entry for this document id, creating it on first use.
     */
    public void store( SchemaDocument doc, String serialization ) {
        DTDEntry entry = getEntry( doc );
        DTDEntry.setSerialization( entry, serialization );
    }

    public String lookup( SchemaDocument doc ) {
        DTDEntry entry = getEntry( doc );
        String result = null;
        // Returns null when nothing was stored, or when the entry was made for a different public
        // ID or modification date.
        if ( DTDEntry.isCurrentFor( entry, doc ) ) {
            result = DTDEntry.getSerialization( entry );
        }
        return result;
    }

    public DtdCache getDtd( SchemaDocument doc ) {
        DTDEntry entry = getEntry( doc );
        return entry.getDtd( doc );
    }

    /**
     * A new entry records the document's public ID and date at this moment. An existing entry is
     * never replaced here.
     */
    private DTDEntry getEntry( SchemaDocument doc ) {
        Long id = doc.getId();
        DTDEntry entry = entries.get( id );
        if ( entry == null ) {
            entry = new DTDEntry( doc );
            entries.put( id, entry );
        }
        return entry;
    }

    public void clear() {
        entries.clear();
    }

    private static final class DTDEntry {

        /** The public ID of the document, or <code>null</code> if it has none. */
        private final String publicId;

        /** The last modification date of the document. */
        private final Date lastModified;

        /** The serialization of the document, or <code>null</code> if none has been stored. */
        private String serialization;

        /** The actual DTD, or <code>null</code> if not loaded. */
        private DtdCache dtd;

        /**
         * Construct a new entry, storing the public ID and last modification date of the document.
         */
        public DTDEntry( SchemaDocument doc ) {
            publicId = doc.getPublicId();
            lastModified = doc.getLastModified();
        }

        /**
         * Return the DTD for a given document, creating it anew if this entry is not up to date.
         * 
         * @return The DTD of the document.
         */
        public DtdCache getDtd( SchemaDocument doc ) {
            // A stale entry drops its cached DTD, so a new one is built from the given document.
            if ( !isCurrent( doc ) ) {
                dtd = null;
            }
            if ( dtd == null ) {
                dtd = new DtdCache( doc );
            }
            return dtd;
        }

        /**
         * Test whether this cache entry is up to date with respect to the public ID and last modification date of the given document.
         * 
         * @param doc The document whose serialization we might want to return.
         * @return Whether this cache entry is up to date.
         */
        private boolean isCurrent( SchemaDocument doc ) {
            boolean publicIdMatches;
            // Two null public IDs count as a match.
            if ( publicId == null ) {
                publicIdMatches = doc.getPublicId() == null;
            } else {
                publicIdMatches = publicId.equals( doc.getPublicId() );
            }
            if ( publicIdMatches ) {
                // This test is only relevant if the public IDs match.
                    if ( lastModified.equals( doc.getLastModified() ) ) {
                    return true;
                }
            }
            return false;
        }

        /**
         * Returns its argument unchanged.
         */
        public static String setSerialization( DTDEntry entry, String serialization ) {
            entry.serialization = serialization;
            return serialization;
        }

        public static boolean isCurrentFor( DTDEntry entry, SchemaDocument doc ) {
            return entry.isCurrent( doc );
        }

        public static String getSerialization( DTDEntry entry ) {
            return entry.serialization;
        }
    }
}
