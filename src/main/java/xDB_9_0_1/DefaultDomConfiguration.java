/*
 * Provides an abstract DOM configuration that adds three features to the base feature set and
 * hands catalog lookup to the implementation object it was built with. The constructor packs the
 * feature map into a settings integer and stores it before it stores the implementation. The
 * settings value and the schema location are plain mutable fields that the setters change without
 * checks.
 */
package xDB_9_0_1;

import com.google.common.collect.ImmutableMap;

public abstract class DefaultDomConfiguration extends DomConfiguration {

	/**
	 * Guava's ImmutableMap.Builder throws at build time on duplicate keys, so these three names
	 * must not already be in the base feature set.
	 */
	public static ImmutableMap.Builder<String, Feature> createDefaultFeatures()
	{
		ImmutableMap.Builder<String, Feature> map = createBaseFeatures();

		addFeature(map, "ignore-unknown-character-denormalizations", true, false, 0, false);
		addFeature(map, "minetra-raw-attributes", false, true, 0, false);
		addFeature(map, "minetra-insert-xmlbase", false, true, 0, false);

		return map;
	}

    private int configurationSettings;
    private String schemaLocation;
    private MinetraDomImplementation domImplementation;
	
	public DefaultDomConfiguration(MinetraDomImplementation domImplementation)
	{
		// domImplementation is still null at this point, so computing the settings cannot depend
		// on it.
		this.setConfigurationSettings(computeSettings(getFeatureMap()));
        this.domImplementation = domImplementation;
	}

    @Override
    public Catalog getCatalog() {
        // A null implementation passed to the constructor makes this throw a NullPointerException.
        return this.domImplementation.getCatalog();
    }

    @Override
    public int getConfigurationSettings() {
        return this.configurationSettings;
    }

    @Override
    public void setConfigurationSettings(int configurationSettings) {
        this.configurationSettings = configurationSettings;
    }

    @Override
    public void setSchemaLocation(String schemaLocation) {
        this.schemaLocation = schemaLocation;
    }

    @Override
    public String getSchemaLocation(){
        return this.schemaLocation;
    }

    @Override
    public String getDefaultEncoding() {
        return null;
    }
}
