/*
 * Carries an index plugin configuration together with the list of integer value types it applies
 * to, and hands both back unchanged through the two interface getters.
 */
package xDB_9_0_1;

import com.minetra.plugin.interfaces.MinetraExternalIndexOptionsIf;
import com.minetra.plugin.interfaces.MinetraIndexPluginConfigurationIf;

import java.io.Serializable;
import java.util.Collections;
import java.util.List;

/**
 * Implements the options necessary to implement the MinetraExternalIndexOptionsIf interface.
 */
public class ExternalIndexOptions implements MinetraExternalIndexOptionsIf, Serializable {
    private final List<Integer> valueTypes;
    private final MinetraIndexPluginConfigurationIf pluginConfig;

    public ExternalIndexOptions(MinetraIndexPluginConfigurationIf pluginConf, List<Integer> typeList) {
        pluginConfig = pluginConf;
        // The list is kept as passed rather than copied, so later changes the caller makes to it
        // show through getValueTypeList.
        valueTypes = typeList;
    }

    public ExternalIndexOptions(MinetraIndexPluginConfigurationIf pluginConf, int type) {
        pluginConfig = pluginConf;
        // A single type is wrapped with Collections.singletonList, so the list from this
        // constructor cannot be modified.
        valueTypes = Collections.singletonList(type);
    }

    public List<Integer> getValueTypeList() {
        return valueTypes;
    }

    public MinetraIndexPluginConfigurationIf getPluginConfiguration() {
        return pluginConfig;
    }
}
