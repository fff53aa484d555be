/*
 * Adds or removes a plugin handle in the server's plugin set and then saves the configuration.
 * Both steps run under the server's database monitor. If saving fails, the in-memory change is
 * undone before the exception is rethrown, so the set and the saved file agree. With redo set, no
 * log record is written, and a register that finds the plugin already present, or an unregister
 * that does not find it, returns quietly.
 */
package xDB_9_0_1;

import com.minetra.error.MinetraException;
import com.minetra.plugin.interfaces.MinetraIndexPluginConfigurationIf;

/**
 * Registers and unregisters the index plugins of a server. The change is written to the bootstrap
 * file, with a bootstrap log record unless it is itself the redo of such a record.
 */
public final class PluginRegistry {

    private PluginRegistry() {
    }

    public static void registerPlugin(DatabaseServer server, MinetraIndexPluginConfigurationIf config, boolean redo) {
        String factoryClass = config.getFactoryClassname();
        String name = config.getName();
        synchronized (server.getDatabaseMonitor()) {
            PluginHandle handle = new PluginHandle(server, factoryClass, name);
            // add returns false when the set already holds an equal handle.
            if (!server.getIndexPlugins().add(handle)) {
                if (redo) {
                    // Replaying a record that was already applied is not an error.
                    return;
                }
                throw new MinetraException(MinetraException.NAME_ALREADY_EXISTS, name);
            }
            // A redo passes null so that replaying a record does not log it again.
            byte[] log = redo ? null : BootstrapLog.registerPluginRecord(factoryClass, name);
            MinetraException exc = server.saveConfiguration(log);
            if (exc != null) {
                // Undoes the add so a failed save leaves no plugin registered.
                server.getIndexPlugins().remove(handle);
                throw exc;
            }
        }
    }

    public static void unregisterPlugin(DatabaseServer server, MinetraIndexPluginConfigurationIf config, boolean redo) {
        String factoryClass = config.getFactoryClassname();
        String name = config.getName();
        synchronized (server.getDatabaseMonitor()) {
            PluginHandle handle = null;
            // Linear search by configuration equality; the first equal handle is removed.
            for (PluginHandle h : server.getIndexPlugins()) {
                if (h.getConfiguration().equals(config)) {
                    handle = h;
                    break;
                }
            }
            if (handle == null) {
                if (redo) {
                    return;
                }
                throw new MinetraException(MinetraException.INVALID_PARAMETER, name);
            }
            server.getIndexPlugins().remove(handle);
            byte[] log = redo ? null : BootstrapLog.unregisterPluginRecord(factoryClass, name);
            MinetraException exc = server.saveConfiguration(log);
            if (exc != null) {
                // Restores the removed handle when the save fails.
                server.getIndexPlugins().add(handle);
                throw exc;
            }
        }
    }
}
