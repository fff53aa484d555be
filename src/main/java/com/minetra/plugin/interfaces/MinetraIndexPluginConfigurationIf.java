/*
 * Serializable name and factory class name for a configured index plugin.
 */
package com.minetra.plugin.interfaces;

import java.io.Serializable;

public interface MinetraIndexPluginConfigurationIf extends Serializable {
    String getName();
    String getFactoryClassname();
}
