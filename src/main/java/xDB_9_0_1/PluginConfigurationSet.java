/*
 * Presents the server's registered index plugins as a set of configurations, without storing any
 * itself. Reads go straight to server.getIndexPlugins(), and add and remove go through
 * PluginRegistry as ordinary changes, not redo, so each change is saved with a log record.
 */
package xDB_9_0_1;

import com.minetra.plugin.interfaces.MinetraIndexPluginConfigurationIf;

import java.util.AbstractSet;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The index plugins configured in a federation, as a set: adding a configuration registers the
 * plugin with the federation, removing one unregisters it. Both are logged and written to the
 * bootstrap file by the plugin registry.
 */
public final class PluginConfigurationSet extends AbstractSet<MinetraIndexPluginConfigurationIf> {
    private final DatabaseServer server;

    public PluginConfigurationSet(DatabaseServer server) {
        this.server = server;
    }

    /**
     * A fresh list on every call, so iterating is unaffected by plugins registered or removed
     * meanwhile.
     */
    private List<MinetraIndexPluginConfigurationIf> snapshot() {
        List<MinetraIndexPluginConfigurationIf> result = new ArrayList<MinetraIndexPluginConfigurationIf>();
        for (PluginHandle handle : server.getIndexPlugins()) {
            result.add(handle.getConfiguration());
        }
        return result;
    }

    @Override
    public Iterator<MinetraIndexPluginConfigurationIf> iterator() {
        final Iterator<MinetraIndexPluginConfigurationIf> it = snapshot().iterator();
        return new Iterator<MinetraIndexPluginConfigurationIf>() {
            private MinetraIndexPluginConfigurationIf last;

            public boolean hasNext() {
                return it.hasNext();
            }

            public MinetraIndexPluginConfigurationIf next() {
                last = it.next();
                return last;
            }

            // Removal goes through the set, so it unregisters the plugin rather than editing the
            // snapshot.
            public void remove() {
                // Calling remove before next, or twice for one element, throws as the Iterator
                // contract requires.
                if (last == null) {
                    throw new IllegalStateException();
                }
                PluginConfigurationSet.this.remove(last);
                last = null;
            }
        };
    }

    @Override
    public int size() {
        // Counts the handles directly, without building a snapshot.
        return server.getIndexPlugins().size();
    }

    @Override
    public boolean contains(Object o) {
        return snapshot().contains(o);
    }

    @Override
    public boolean add(MinetraIndexPluginConfigurationIf config) {
        // A configuration that is already present is not registered again, so add returns false
        // instead of letting the registry throw for the duplicate name.
        if (contains(config)) {
            return false;
        }
        // Passing false makes the registry write a log record; a failed save surfaces as a
        // MinetraException.
        PluginRegistry.registerPlugin(server, new IndexPluginConfig(config.getFactoryClassname(), config.getName()), false);
        return true;
    }

    @Override
    public boolean remove(Object o) {
        // Objects of another type, and configurations not registered, leave the set unchanged.
        if (!(o instanceof MinetraIndexPluginConfigurationIf) || !contains(o)) {
            return false;
        }
        MinetraIndexPluginConfigurationIf config = (MinetraIndexPluginConfigurationIf) o;
        PluginRegistry.unregisterPlugin(server, new IndexPluginConfig(config.getFactoryClassname(), config.getName()), false);
        return true;
    }
}
