/*
 * Loads an index plugin by reflection and pairs it with a configuration built from the same
 * factory class name and plugin name. Handles hash and compare by that configuration alone, so two
 * handles for the same factory and name are equal regardless of the plugin object each holds.
 */
package xDB_9_0_1;

import com.minetra.error.MinetraException;
import com.minetra.plugin.interfaces.MinetraIndexPluginConfigurationIf;
import com.minetra.plugin.interfaces.MinetraIndexPluginFactoryIf;
import com.minetra.plugin.interfaces.MinetraIndexPluginIf;

public final class PluginHandle {
	private final MinetraIndexPluginIf plugin;
	private final MinetraIndexPluginConfigurationIf configuration;

	public PluginHandle(DatabaseServer server, String factoryClass, String name) {
		ClassLoader classLoader = server.getClassLoader();
		if (classLoader == null) {
			// If the server provides no class loader, the session's default loader is used
			// instead.
			classLoader = AbstractSession.findDefaultClassLoader();
		}
		this.plugin = loadPlugin(factoryClass, name, classLoader);
		this.configuration = new IndexPluginConfig(factoryClass, name);
	}

	public static MinetraIndexPluginIf loadPlugin(String factoryClass, String name, ClassLoader classLoader) {
		try {
			// Passing false defers the class's static initialization until newInstance runs.
			Class<?> clazz = Class.forName(factoryClass, false, classLoader);

			// newInstance needs an accessible no-argument constructor; otherwise the failure maps
			// to error 1202 or 1203 below.
			Object obj = clazz.newInstance();
			if ((obj instanceof MinetraIndexPluginFactoryIf)) {
				MinetraIndexPluginFactoryIf factory = (MinetraIndexPluginFactoryIf) obj;
				return factory.getInstance(name);
			} else {
				// The class was found, but it is not a plugin factory, so error 1901 is raised
				// with the class name.
				throw new MinetraException(1901, factoryClass);
			}
		} catch (ClassNotFoundException e) {
			throw new MinetraException(1201, e, new Object[] { factoryClass });
		} catch (InstantiationException e) {
			throw new MinetraException(1202, e, new Object[0]);
		} catch (IllegalAccessException e) {
			throw new MinetraException(1203, e, new Object[0]);
		}
	}

	public MinetraIndexPluginIf getPlugin() {
		return this.plugin;
	}

	public MinetraIndexPluginConfigurationIf getConfiguration() {
		return this.configuration;
	}

	@Override
	public int hashCode() {
		return this.configuration.hashCode();
	}

	@Override
	public boolean equals(Object obj) {
		if ((obj instanceof PluginHandle)) {
			PluginHandle that = (PluginHandle) obj;
			return this.configuration.equals(that.configuration);
		}
		return false;
	}
}
