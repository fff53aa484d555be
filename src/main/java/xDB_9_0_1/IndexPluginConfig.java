package xDB_9_0_1;

import com.minetra.plugin.interfaces.MinetraIndexPluginConfigurationIf;

/**
 * The configuration of an index plugin of a federation: the name of its factory class and the
 * name it is registered under. Two configurations are equal when both names are.
 */
public final class IndexPluginConfig implements MinetraIndexPluginConfigurationIf {

    private static final long serialVersionUID = 1L;

    private final String factoryClassname;

    private final String name;

    public IndexPluginConfig(String factoryClassname, String name) {
        this.factoryClassname = factoryClassname;
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public String getFactoryClassname() {
        return factoryClassname;
    }

    @Override
    public int hashCode() {
        return factoryClassname.hashCode() * 31 + name.hashCode();
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof MinetraIndexPluginConfigurationIf)) {
            return false;
        }
        MinetraIndexPluginConfigurationIf other = (MinetraIndexPluginConfigurationIf) o;
        return factoryClassname.equals(other.getFactoryClassname()) && name.equals(other.getName());
    }

    @Override
    public String toString() {
        return name + " (" + factoryClassname + ")";
    }
}
