package xDB_9_0_1;

/**
 * The nested federation sets of a federation set file, by name, as a map from the name to the
 * path of their file (or server URL).
 */
public final class FederationSetMap extends FederationMap {
    public FederationSetMap(String filename) {
        super(filename, true);
    }
}
