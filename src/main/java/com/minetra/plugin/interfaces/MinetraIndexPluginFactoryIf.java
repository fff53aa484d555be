package com.minetra.plugin.interfaces;

/**
 * Interface that must be implemented by packages that want to provide index plugins.
 */
public interface MinetraIndexPluginFactoryIf {
    /**
     * Returns the plugin to use for the given name.
     */
    MinetraIndexPluginIf getInstance(String name);
}
