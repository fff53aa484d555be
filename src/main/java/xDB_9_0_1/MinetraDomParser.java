package xDB_9_0_1;

import com.google.common.collect.ImmutableMap;
import com.minetra.dom.interfaces.MinetraNodeCallbackIf;

import java.util.Map;

import org.w3c.dom.ls.LSParserFilter;

/**
 * Implementation of LSParser.
 *
 */
public final class MinetraDomParser extends DefaultDomConfiguration {

    /**
     * Built once and shared by every parser instance through getFeatures.
     */
    public static final Map<String, DomConfiguration.Feature> FEATURES = buildFeatures().build();
    private LSParserFilter filter;

    private static ImmutableMap.Builder<String, DomConfiguration.Feature> buildFeatures() {
        // Extends the default feature set. ImmutableMap.Builder rejects duplicate keys at build
        // time, so re-adding a default name here would make class initialization fail.
        ImmutableMap.Builder<String, DomConfiguration.Feature> map = createDefaultFeatures();
        addFeature(map, "canonical-form",                   false, false, 0, false);
        addFeature(map, "element-content-whitespace",       false, true,  0, false);
        addFeature(map, "charset-overrides-xml-encoding",   true,  true,  0, false);
        addFeature(map, "disallow-doctype",                 false, true,  0, false);
        addFeature(map, "supported-media-types-only",       false, true,  0, false);
        // mineTra extensions and modifications:
        addFeature(map, "minetra-character-references",       false, true,  0, false);
        addFeature(map, "minetra-parameter-entities",         false, true,  0, false);
        addFeature(map, "minetra-predefined-entities",        false, true,  0, false);
        addFeature(map, "minetra-store-schema-only-internal-subset", false, true,  0, false);
        addFeature(map, "minetra-sync-features",              false, true,  0, false);
        
        // Registered with a parameter class rather than boolean settings.
        addFeature(map, "minetra-node-callback",              MinetraNodeCallbackIf.class);
        return map;
    }

    /**
     * Create a DOMParser for the given DOMImplementation instance.
     * @param domImplementation DOMImplementation
     */
    public MinetraDomParser(MinetraDomImplementation domImplementation) {
        super(domImplementation);
    }

    /** {@inheritDoc} */
    @Override
    public Map<String, DomConfiguration.Feature> getFeatures() {
        return FEATURES;
    }

    /**
     * Returns the parser filter, or null if none is set.
     * @return LSParserFilter
     */
    public LSParserFilter getFilter() {
        return filter;
    }

    public void setFilter(LSParserFilter filter) {
        this.filter = filter;
    }

    /**
     * Support minetra-sync-features and pass the schema location on to the given configuration.
     * @param config DomConfiguration
     */
    public void applyConfig(DomConfiguration config) {
        // Settings are copied to the target config only when minetra-sync-features is on, and
        // minetra-store-schema is then forced to false. The schema location is passed on in every
        // case.
        if (this.getBoolean("minetra-sync-features")) {
            config.setConfigurationSettings(this.getConfigurationSettings());
            config.setParameter("minetra-store-schema", false);
            config.setParameter("error-handler", this.getParameter("error-handler"));
            config.setParameter("resource-resolver", this.getParameter("resource-resolver"));
        }
        config.setSchemaLocation(this.getSchemaLocation());
    }
    
    
}
