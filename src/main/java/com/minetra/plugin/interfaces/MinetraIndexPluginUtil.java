/*
 * Static bridges from the public federation, index and index-list interfaces to plugin
 * configuration. Each method casts its argument to an implementation class (AdminBase, IndexPlugin
 * or IndexList) and delegates to it, and an argument of any other class makes the cast throw
 * ClassCastException.
 */
package com.minetra.plugin.interfaces;

import com.minetra.core.interfaces.MinetraFederationIf;
import com.minetra.index.interfaces.MinetraIndexIf;
import com.minetra.index.interfaces.MinetraIndexListIf;

import java.util.Set;

import xDB_9_0_1.AdminBase;
import xDB_9_0_1.IndexList;
import xDB_9_0_1.IndexPlugin;

public final class MinetraIndexPluginUtil {
    /**
     * Private, so no instance can be created outside the class.
     */
    private MinetraIndexPluginUtil() {
    }

    public static Set<MinetraIndexPluginConfigurationIf> getConfiguredIndexPlugins(MinetraFederationIf federation) {
        return ((AdminBase) federation).getPluginConfigurations();

    }

    public static MinetraIndexPluginConfigurationIf getPluginConfiguration(MinetraIndexIf index) {
        return ((IndexPlugin) index).getPluginConfiguration();
    }

    public static void setPlugin(MinetraIndexListIf indexList,
                                 MinetraIndexPluginConfigurationIf pluginConfiguration) {
        ((IndexList) indexList).setPluginConfiguration(pluginConfiguration);
    }
}
