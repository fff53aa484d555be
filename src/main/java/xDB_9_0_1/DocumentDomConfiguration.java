package xDB_9_0_1;

import com.google.common.collect.ImmutableMap;

import java.util.Map;

/**
 * The DOM configuration of a document: the parameters that its normalization and validation
 * use, and that a parse with minetra-sync-features passes on from the parser. The features
 * start with the default features in the same order as the parser's, so the settings word of a
 * parser configuration can be copied to a document configuration.
 */
public class DocumentDomConfiguration extends DefaultDomConfiguration {

    /**
     * Built once and shared by every document configuration through getFeatures.
     */
    public static final Map<String, DomConfiguration.Feature> FEATURES = buildFeatures().build();

    private static ImmutableMap.Builder<String, DomConfiguration.Feature> buildFeatures() {
        // The first two additions take the same settings bits as in the parser's features.
        ImmutableMap.Builder<String, DomConfiguration.Feature> map = createDefaultFeatures();
        addFeature(map, "canonical-form",             false, false, 0, false);
        addFeature(map, "element-content-whitespace", true,  true,  0, false);
        return map;
    }

    /**
     * @param domImplementation the implementation whose catalog resolves the document's schemas
     */
    public DocumentDomConfiguration(MinetraDomImplementation domImplementation) {
        super(domImplementation);
    }

    /** {@inheritDoc} */
    @Override
    public Map<String, DomConfiguration.Feature> getFeatures() {
        return FEATURES;
    }
}
