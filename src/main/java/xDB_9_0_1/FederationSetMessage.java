package xDB_9_0_1;

import java.io.IOException;
import java.util.AbstractMap;
import java.util.Map;
import java.util.Set;

import com.minetra.error.MinetraException;

/**
 * A map of a federation set on a server (the federations or the nested federation sets, by
 * name). Every read fetches the map from the server; put changes the entry at the server. The
 * flag value tells the server which map is meant.
 */
public abstract class FederationSetMessage extends AbstractMap<String, String> {
    private final RemoteFederationSet federationSet;

    protected FederationSetMessage(RemoteFederationSet federationSet) {
        this.federationSet = federationSet;
    }

    /** The map of the federation set: 1 for the federations, 2 for the federation sets. */
    public abstract byte getFlagValue();

    private Map<String, String> fetch() {
        try {
            return federationSet.getTypeMap(getFlagValue());
        } catch (IOException e) {
            throw new MinetraException(MinetraException.IO_ERROR, e);
        }
    }

    @Override
    public Set<Map.Entry<String, String>> entrySet() {
        return fetch().entrySet();
    }

    @Override
    public String get(Object key) {
        return fetch().get(key);
    }

    @Override
    public boolean containsKey(Object key) {
        return fetch().containsKey(key);
    }

    @Override
    public String put(String key, String value) {
        try {
            return federationSet.setProperty(getFlagValue(), key, value);
        } catch (IOException e) {
            throw new MinetraException(MinetraException.IO_ERROR, e);
        }
    }

    @Override
    public String remove(Object key) {
        return put((String) key, null);
    }
}
