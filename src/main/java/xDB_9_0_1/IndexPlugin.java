package xDB_9_0_1;

import com.minetra.index.interfaces.MinetraIndexIf;
import com.minetra.plugin.interfaces.MinetraIndexPluginConfigurationIf;

/**
 * Index that carries a plugin configuration.
 */
public interface IndexPlugin extends MinetraIndexIf
{
  /**
   * Get the configuration object of this index plugin.
   * @return the configuration of the plugin instance
   */
  public MinetraIndexPluginConfigurationIf getPluginConfiguration();
}
