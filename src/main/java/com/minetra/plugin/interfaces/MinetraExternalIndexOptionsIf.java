package com.minetra.plugin.interfaces;

import java.util.List;

/**
 * Options of an external index.
 */
public interface MinetraExternalIndexOptionsIf {

	/**
	 * Gets the type of data that this index can hold
     * @return the types of data that this index can hold
	 */
	List<Integer> getValueTypeList();

    /**
     * Gets the configuration that this index is using.
      * @return the configuration that this index is using.
     */
    MinetraIndexPluginConfigurationIf getPluginConfiguration();
    
}
