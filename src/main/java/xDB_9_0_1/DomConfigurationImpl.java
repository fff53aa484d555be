/*
 * Builds one shared, immutable feature table when the class loads and hands it to every instance.
 * The table starts from the inherited defaults and adds four flag-style entries plus the
 * canonical-form feature. Each new configuration gets a ThrowingErrorHandler as its error-handler.
 * Setting canonical-form to true first forces eight related parameters to fixed values, then lets
 * the base class record the feature itself.
 */
package xDB_9_0_1;

import com.google.common.collect.ImmutableMap;

import java.util.Map;

/**
 * This implementation of a DOM configuration contains all supported parameters.
 */
public final class DomConfigurationImpl extends DefaultDomConfiguration
{
    /**
     * The features.
     */
    public static final Map<String, DomConfiguration.Feature> FEATURES = buildFeatures().build();
    
    /**
     * Builds the set of features.
     * 
     * @return The set of features.
     */
    private static ImmutableMap.Builder<String, DomConfiguration.Feature> buildFeatures()
    {
        // The builder's build() rejects duplicate keys, so none of the names added below may
        // already be in the defaults, or class initialization fails.
        final ImmutableMap.Builder<String, DomConfiguration.Feature> map = createDefaultFeatures();
        addFeature(map, "discard-default-content", true, true, 0, true);
        addFeature(map, "element-content-whitespace", true, true, 0, true);
        addFeature(map, "format-pretty-print", false, true, 0, true);
        addFeature(map, "xml-declaration", true, true, 0, true);
        addFeature(map, "canonical-form", new FeatureCanonicalForm());
        return map;
    }
    
    /**
     * Creates the <code>DomConfigurationImpl</code> object with <code>{@link ThrowingErrorHandler}</code> as default 
     * <code>error-handler</code>.
     */
    public DomConfigurationImpl()
    {
        super(null);
        setParameter("error-handler", new ThrowingErrorHandler());
    }
    
    
    /** {@inheritDoc} */
    @Override
    public Map<String, DomConfiguration.Feature> getFeatures()
    {
        // Every instance returns this same static map, and since it is immutable, callers cannot
        // change it.
        return FEATURES;
    }
    
    
    /**
     * The boolean feature <code>canonical-form</code>. 
     */
    private static final class FeatureCanonicalForm extends DomConfiguration.TransientBooleanFeature
    {

        /**
         * Creates the feature.
         */
        public FeatureCanonicalForm()
        {
            super("canonical-form", false, true, false);
        }
        
        
        /** {@inheritDoc} */
        @Override
        public void apply(final DomConfiguration config, final Object value)
        {
            // The value must be a Boolean: null fails on unboxing and any other type fails the
            // cast. A false value leaves all other parameters untouched.
            if ((Boolean)value)
            {
                config.setParameter("entities", false);
                config.setParameter("cdata-sections", false);
                config.setParameter("format-pretty-print", false);
                config.setParameter("discard-default-content", false);
                config.setParameter("xml-declaration", false);
                config.setParameter("namespaces", true);
                config.setParameter("namespace-declarations", true);
                config.setParameter("element-content-whitespace", true);
            }
            // This runs after the forced settings, so canonical-form's own value is stored last.
            super.apply(config, value);
        }
    }
}
