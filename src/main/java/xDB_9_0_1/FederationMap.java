/*
 * Reads and edits one federation set file as a string map. Every get, containsKey and entrySet
 * call parses the file again through load and read, so no state is kept between calls but the file
 * name and the nestedSets flag. put loads the document, changes, removes or adds one entry and
 * saves the whole document; remove is put with a null path. The nestedSets flag decides which
 * entry array every read and write works on.
 */
package xDB_9_0_1;

import com.minetra.error.MinetraException;
import com.minetra.federationset.schema.EntryType;
import com.minetra.federationset.schema.FederationSetDocument;
import com.minetra.federationset.schema.FederationSetType;

import java.io.File;
import java.io.IOException;
import java.util.AbstractMap;
import java.util.AbstractSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.apache.xmlbeans.XmlException;

/**
 * The federations of a federation set file, by name, as a map from the name to the bootstrap
 * path (or server URL). The map reads the file on every access; put adds or replaces an entry
 * (a null value removes it) and writes the file back.
 */
public class FederationMap extends AbstractMap<String, String> {
    private final File file;
    /**
     * Picks the nested set entries instead of the federation entries in entries, and in put's
     * removal and addition.
     */
    private final boolean nestedSets;

    public FederationMap(String filename) {
        this(filename, false);
    }

    /**
     * @param nestedSets true for the map of the nested federation sets, false for the federations
     */
    protected FederationMap(String filename, boolean nestedSets) {
        this.file = new File(filename);
        this.nestedSets = nestedSets;
    }

    private FederationSetDocument load() {
        try {
            return FederationSetDocument.Factory.parse(file);
        } catch (XmlException e) {
            throw new MinetraException(MinetraException.BOOTSTRAP_FILE_ERROR, e);
        } catch (IOException e) {
            throw new MinetraException(MinetraException.IO_ERROR, e);
        }
    }

    private EntryType[] entries(FederationSetType set) {
        return nestedSets ? set.getNestedSetArray() : set.getFederationArray();
    }

    /** The entries of the file, in file order. */
    private Map<String, String> read() {
        // LinkedHashMap keeps file order. With duplicate names the later entry's path wins but
        // stays at the first name's position.
        Map<String, String> result = new LinkedHashMap<String, String>();
        FederationSetType set = load().getFederationSet();
        // A document without a federation set element reads as an empty map.
        if (set != null) {
            for (EntryType entry : entries(set)) {
                result.put(entry.getName(), entry.getPath());
            }
        }
        return result;
    }

    @Override
    public String get(Object key) {
        // Each lookup parses the whole file again, so a change made to the file by another writer
        // shows up at the next call.
        return read().get(key);
    }

    @Override
    public boolean containsKey(Object key) {
        return read().containsKey(key);
    }

    @Override
    public synchronized String put(String name, String path) {
        FederationSetDocument doc = load();
        FederationSetType set = doc.getFederationSet();
        if (set == null) {
            set = doc.addNewFederationSet();
        }
        EntryType[] entries = entries(set);
        String old = null;
        // Only the first entry with the name is changed or removed; the method returns that
        // entry's old path.
        for (int i = 0; i < entries.length; i++) {
            if (entries[i].getName().equals(name)) {
                old = entries[i].getPath();
                // A null path removes the entry at index i; for example, put("a", null) on entries
                // a and b leaves only b in the file.
                if (path == null) {
                    if (nestedSets) {
                        set.removeNestedSet(i);
                    } else {
                        set.removeFederation(i);
                    }
                } else {
                    entries[i].setPath(path);
                }
                save(doc);
                return old;
            }
        }
        // A null path for a name not in the file writes nothing and returns null.
        if (path != null) {
            EntryType entry = nestedSets ? set.addNewNestedSet() : set.addNewFederation();
            entry.setName(name);
            entry.setPath(path);
            save(doc);
        }
        return null;
    }

    @Override
    public String remove(Object key) {
        // Returns the removed path, or null when the name was absent; a key that is not a String
        // throws ClassCastException.
        return put((String) key, null);
    }

    private void save(FederationSetDocument doc) {
        try {
            doc.save(file, FederationManager.createSaveOptions());
        } catch (IOException e) {
            throw new MinetraException(MinetraException.IO_ERROR, e);
        }
    }

    @Override
    public Set<Map.Entry<String, String>> entrySet() {
        // The snapshot is read once here, so size and iteration show the file as it was when
        // entrySet was called, not later changes.
        final Map<String, String> snapshot = read();
        return new AbstractSet<Map.Entry<String, String>>() {
            @Override
            public Iterator<Map.Entry<String, String>> iterator() {
                final Iterator<Map.Entry<String, String>> it = snapshot.entrySet().iterator();
                return new Iterator<Map.Entry<String, String>>() {
                    private Map.Entry<String, String> last;

                    public boolean hasNext() {
                        return it.hasNext();
                    }

                    public Map.Entry<String, String> next() {
                        last = it.next();
                        return last;
                    }

                    // Removal deletes the entry from the file, not from the snapshot, so the
                    // iteration still walks the old entries.
                    public void remove() {
                        if (last == null) {
                            throw new IllegalStateException();
                        }
                        FederationMap.this.remove(last.getKey());
                        // Clearing last makes a second remove without a new next throw
                        // IllegalStateException, as the Iterator contract requires.
                        last = null;
                    }
                };
            }

            @Override
            public int size() {
                return snapshot.size();
            }
        };
    }
}
