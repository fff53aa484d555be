package xDB_9_0_1;

import java.util.HashMap;
import java.util.Map;

/**
 * Session-local map of documents to their DTD ids, flushed when the session
 * downgrades its locks or closes.
 */
public final class NodeUtils extends SessionLocal<HashMap<SchemaDocument, String>> {

    private static final NodeUtils INSTANCE = new NodeUtils();

    private NodeUtils() {}

    /**
     * Gets the ID of the dtd belonging to the document specified.
     */
    static public String getDtd(SchemaDocument doc) {
        AbstractSession session = doc.getSession();
        HashMap<SchemaDocument, String> map = INSTANCE.getLocal(session);
        if ((map != null) && map.containsKey(doc)) {
            // A registered document without a DTD yet gets it computed and cached here
            String dtd = map.get(doc);
            if (dtd == null) {
                dtd = doc.computeDtd();
                map.put(doc, dtd);
            }
            return dtd;
        }
        else {
            // A stored DTD is returned without being cached in the map.
            String dtd = doc.getStoredDtd();
            if (dtd == null) {
                markPending(doc);
                // The document is now registered, so this call takes the branch above
                return getDtd(doc);
            }
            return dtd;
        }
    }

    /**
     * Registers the document in this session's map; may be called more than
     * once per document.
     */
    static public void markPending(SchemaDocument doc) {
        AbstractSession session = doc.getSession();
        HashMap<SchemaDocument, String> map = INSTANCE.getLocal(session);
        if (map == null) {
            map = new HashMap<SchemaDocument, String>();
            INSTANCE.setLocal(session, map);
        }
        // Storing null also discards any DTD already cached for the document, so it is recomputed
        // on the next lookup.
        map.put(doc, null);
    }

    /**
     * An evicted document is dropped without its DTD being stored.
     */
    static public void evict(SchemaDocument doc) {
        AbstractSession session = doc.getSession();
        HashMap<SchemaDocument, String> map = INSTANCE.getLocal(session);
        if(map != null) {
            map.remove(doc);
        }
    }

    /**
     * Normalizes the literal that names the target in a processing-instruction() test: the
     * enclosing quotes, if any, and surrounding whitespace are removed, so that 'a', "a" and a all
     * name the target a.
     */
    static public String normalizeName(String literal) {
        if (literal == null) {
            return "";
        }
        String name = literal.trim();
        if (name.length() >= 2) {
            char first = name.charAt(0);
            if ((first == '\'' || first == '"') && name.charAt(name.length() - 1) == first) {
                name = name.substring(1, name.length() - 1).trim();
            }
        }
        return name;
    }

    @Override
    public void onDowngradeLocks(AbstractSession session, boolean downgradeLocks) {
        // The flush must come first, because clearing the map first would lose any DTDs not yet
        // stored.
        flushDtds(session);
        clearLocal(session);
    }

    @Override
    public void onSessionClose(AbstractSession session) {
        // The session's map is not cleared on close.
        flushDtds(session);
    }

    /**
     * Read-only sessions never store DTDs. Documents that cannot store one are skipped, and
     * entries still null are computed here before storing.
     */
    private void flushDtds(AbstractSession session) {
        if (session.getReadOnlyMode()) {
            return;
        }
        HashMap<SchemaDocument, String> map = getLocal(session);
        if (map == null) {
            return;
        }
        for (Map.Entry<SchemaDocument, String> entry : map.entrySet()) {
            SchemaDocument doc = entry.getKey();
            if (doc.canStoreDtd()) {
                String dtd = entry.getValue();
                if (dtd == null) {
                    dtd = doc.computeDtd();
                }
                doc.storeDtd(dtd);
            }
        }
    }
}
