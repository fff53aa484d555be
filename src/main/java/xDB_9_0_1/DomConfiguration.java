package xDB_9_0_1;

import com.google.common.collect.ImmutableMap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.w3c.dom.DOMConfiguration;
import org.w3c.dom.DOMErrorHandler;
import org.w3c.dom.DOMException;
import org.w3c.dom.DOMStringList;
import org.w3c.dom.ls.LSResourceResolver;

/**
 * Base of the DOM configurations of parsers, serializers and documents.
 * <p>
 * Every configuration names its parameters in a map of {@link Feature}s, built once per
 * configuration class. Boolean parameters that are not transient keep their value in one bit of
 * the configuration settings word (see {@link #getConfigurationSettings()}); the bit of a
 * feature is its position among such features in the map. All maps start with the base features,
 * so these keep the same bits in every configuration and a settings word can be copied from a
 * parser configuration to a document configuration. Transient boolean parameters and parameters
 * of other types keep their value in the configuration object itself.
 */
public abstract class DomConfiguration implements DOMConfiguration {

    /** Schema type of W3C XML Schema. */
    private static final String XML_SCHEMA_TYPE = "http://www.w3.org/2001/XMLSchema";

    /** Schema type of XML DTDs. */
    private static final String XML_DTD_TYPE = "http://www.w3.org/TR/REC-xml";

    /** Values of the parameters that do not live in the settings word. */
    private final Map<String, Object> values = new HashMap<String, Object>();

    //------------------------------------------------------- FEATURES

    /**
     * A parameter of a configuration.
     */
    public abstract static class Feature {

        private final String name;

        protected Feature(String name) {
            this.name = name;
        }

        public final String getName() {
            return name;
        }

        /**
         * Returns the value of this parameter in the given configuration.
         */
        public abstract Object get(DomConfiguration config);

        /**
         * Tells whether the given value can be set.
         */
        public abstract boolean canSet(DomConfiguration config, Object value);

        /**
         * Sets the value; the caller has checked it with {@link #canSet}.
         */
        public abstract void apply(DomConfiguration config, Object value);

        /**
         * The settings bit of this feature, or -1 if it keeps no value in the settings word.
         */
        int getBit() {
            return -1;
        }

        /**
         * Default value of the settings bit, when the feature has one.
         */
        boolean getDefault() {
            return false;
        }

        void setBit(int bit) {
            // Only features with a settings bit take one.
        }

        /**
         * Checks and sets a value, throwing as DOMConfiguration.setParameter requires.
         */
        final void set(DomConfiguration config, Object value) {
            if (!canSet(config, value)) {
                if (value != null && !isOfType(value)) {
                    throw new DOMException(DOMException.TYPE_MISMATCH_ERR,
                            "Wrong value type for parameter '" + name + "'");
                }
                throw new DOMException(DOMException.NOT_SUPPORTED_ERR,
                        "Value not supported for parameter '" + name + "': " + value);
            }
            apply(config, value);
        }

        boolean isOfType(Object value) {
            return true;
        }
    }

    /**
     * A boolean parameter. Its value lives in the settings word, or, for a local feature, in the
     * configuration object. Subclasses may override {@link #apply} to set dependent parameters.
     */
    public abstract static class TransientBooleanFeature extends Feature {

        private final boolean defaultValue;
        private final boolean changeable;
        private final boolean local;
        private int bit = -1;
        private int impliedSettings;

        /**
         * @param name         the parameter name
         * @param defaultValue the initial value
         * @param changeable   whether the other value is supported too
         * @param local        whether the value stays in the configuration object instead of the
         *                     settings word
         */
        protected TransientBooleanFeature(String name, boolean defaultValue, boolean changeable,
                boolean local) {
            super(name);
            this.defaultValue = defaultValue;
            this.changeable = changeable;
            this.local = local;
        }

        @Override
        public Object get(DomConfiguration config) {
            return Boolean.valueOf(getValue(config));
        }

        boolean getValue(DomConfiguration config) {
            if (bit < 0) {
                Boolean value = (Boolean) config.values.get(getName());
                return value == null ? defaultValue : value.booleanValue();
            }
            return (config.getConfigurationSettings() & (1 << bit)) != 0;
        }

        @Override
        public boolean canSet(DomConfiguration config, Object value) {
            if (!(value instanceof Boolean)) {
                return false;
            }
            return changeable || ((Boolean) value).booleanValue() == defaultValue;
        }

        @Override
        boolean isOfType(Object value) {
            return value instanceof Boolean;
        }

        @Override
        public void apply(DomConfiguration config, Object value) {
            boolean on = ((Boolean) value).booleanValue();
            if (bit < 0) {
                config.values.put(getName(), Boolean.valueOf(on));
                return;
            }
            int settings = config.getConfigurationSettings();
            if (on) {
                settings |= (1 << bit) | impliedSettings;
            } else {
                settings &= ~(1 << bit);
            }
            config.setConfigurationSettings(settings);
        }

        @Override
        int getBit() {
            return bit;
        }

        @Override
        boolean getDefault() {
            return defaultValue;
        }

        @Override
        void setBit(int bit) {
            if (!local) {
                this.bit = bit;
            }
        }

        boolean isLocal() {
            return local;
        }

        void setImpliedSettings(int impliedSettings) {
            this.impliedSettings = impliedSettings;
        }
    }

    /**
     * A boolean parameter with no behaviour beyond its value.
     */
    private static final class BooleanFeature extends TransientBooleanFeature {

        BooleanFeature(String name, boolean defaultValue, boolean changeable, int impliedSettings,
                boolean local) {
            super(name, defaultValue, changeable, local);
            setImpliedSettings(impliedSettings);
        }
    }

    /**
     * A parameter holding an object of a given type, or null.
     */
    private static final class ObjectFeature extends Feature {

        private final Class<?> type;

        ObjectFeature(String name, Class<?> type) {
            super(name);
            this.type = type;
        }

        @Override
        public Object get(DomConfiguration config) {
            return config.values.get(getName());
        }

        @Override
        public boolean canSet(DomConfiguration config, Object value) {
            return isOfType(value);
        }

        @Override
        boolean isOfType(Object value) {
            return value == null || type.isInstance(value);
        }

        @Override
        public void apply(DomConfiguration config, Object value) {
            config.values.put(getName(), value);
        }
    }

    /**
     * The schema-type parameter: null, the XML Schema or the DTD schema type.
     */
    private static final class SchemaTypeFeature extends Feature {

        SchemaTypeFeature() {
            super("schema-type");
        }

        @Override
        public Object get(DomConfiguration config) {
            return config.values.get(getName());
        }

        @Override
        public boolean canSet(DomConfiguration config, Object value) {
            return value == null || XML_SCHEMA_TYPE.equals(value) || XML_DTD_TYPE.equals(value);
        }

        @Override
        boolean isOfType(Object value) {
            return value instanceof String;
        }

        @Override
        public void apply(DomConfiguration config, Object value) {
            config.values.put(getName(), value);
        }
    }

    /**
     * The schema-location parameter, kept by the configuration itself.
     */
    private static final class SchemaLocationFeature extends Feature {

        SchemaLocationFeature() {
            super("schema-location");
        }

        @Override
        public Object get(DomConfiguration config) {
            return config.getSchemaLocation();
        }

        @Override
        public boolean canSet(DomConfiguration config, Object value) {
            return isOfType(value);
        }

        @Override
        boolean isOfType(Object value) {
            return value == null || value instanceof String;
        }

        @Override
        public void apply(DomConfiguration config, Object value) {
            config.setSchemaLocation((String) value);
        }
    }

    /**
     * The infoset parameter: true when the parameters it stands for have their infoset values.
     * Setting it to true sets them; setting it to false has no effect.
     */
    private static final class InfosetFeature extends Feature {

        private static final String[] ON = { "namespace-declarations", "well-formed",
            "element-content-whitespace", "comments", "namespaces" };
        private static final String[] OFF = { "validate-if-schema", "entities",
            "datatype-normalization", "cdata-sections" };

        InfosetFeature() {
            super("infoset");
        }

        @Override
        public Object get(DomConfiguration config) {
            Map<String, Feature> features = config.getFeatureMap();
            for (String name : ON) {
                if (features.containsKey(name) && !config.getBoolean(name)) {
                    return Boolean.FALSE;
                }
            }
            for (String name : OFF) {
                if (features.containsKey(name) && config.getBoolean(name)) {
                    return Boolean.FALSE;
                }
            }
            return Boolean.TRUE;
        }

        @Override
        public boolean canSet(DomConfiguration config, Object value) {
            if (!(value instanceof Boolean)) {
                return false;
            }
            if (!((Boolean) value).booleanValue()) {
                return true;
            }
            Map<String, Feature> features = config.getFeatureMap();
            for (String name : ON) {
                Feature f = features.get(name);
                if (f != null && !f.canSet(config, Boolean.TRUE)) {
                    return false;
                }
            }
            for (String name : OFF) {
                Feature f = features.get(name);
                if (f != null && !f.canSet(config, Boolean.FALSE)) {
                    return false;
                }
            }
            return true;
        }

        @Override
        boolean isOfType(Object value) {
            return value instanceof Boolean;
        }

        @Override
        public void apply(DomConfiguration config, Object value) {
            if (!((Boolean) value).booleanValue()) {
                return;
            }
            Map<String, Feature> features = config.getFeatureMap();
            for (String name : ON) {
                Feature f = features.get(name);
                if (f != null) {
                    f.apply(config, Boolean.TRUE);
                }
            }
            for (String name : OFF) {
                Feature f = features.get(name);
                if (f != null) {
                    f.apply(config, Boolean.FALSE);
                }
            }
        }
    }

    //------------------------------------------------------- BUILDING THE FEATURE MAPS

    /**
     * Returns a map builder holding the parameters every configuration has.
     */
    protected static ImmutableMap.Builder<String, Feature> createBaseFeatures() {
        ImmutableMap.Builder<String, Feature> map = ImmutableMap.builder();
        addFeature(map, "cdata-sections",                 true,  true,  0, false);
        addFeature(map, "check-character-normalization",  false, false, 0, false);
        addFeature(map, "comments",                       true,  true,  0, false);
        addFeature(map, "datatype-normalization",         false, true,  0, false);
        addFeature(map, "entities",                       true,  true,  0, false);
        addFeature(map, "namespaces",                     true,  true,  0, false);
        addFeature(map, "namespace-declarations",         true,  true,  0, false);
        addFeature(map, "normalize-characters",           false, false, 0, false);
        addFeature(map, "split-cdata-sections",           true,  true,  0, false);
        addFeature(map, "validate",                       false, true,  0, false);
        addFeature(map, "validate-if-schema",             false, true,  0, false);
        addFeature(map, "well-formed",                    true,  false, 0, false);
        // mineTra extensions:
        addFeature(map, "minetra-psvi",                   false, true,  0, false);
        addFeature(map, "minetra-store-schema",           false, true,  0, false);
        addFeature(map, "minetra-ignore-catalog",         false, true,  0, false);

        addFeature(map, new InfosetFeature());
        addFeature(map, new SchemaTypeFeature());
        addFeature(map, new SchemaLocationFeature());
        addFeature(map, "error-handler", DOMErrorHandler.class);
        addFeature(map, "resource-resolver", LSResourceResolver.class);
        return map;
    }

    /**
     * Adds a boolean parameter.
     *
     * @param map             the map to add to
     * @param name            the parameter name
     * @param defaultValue    its initial value
     * @param changeable      whether the other value is supported too
     * @param impliedSettings settings bits that are switched on with this parameter
     * @param local           whether the value stays in the configuration object instead of the
     *                        settings word
     */
    protected static void addFeature(ImmutableMap.Builder<String, Feature> map, String name,
            boolean defaultValue, boolean changeable, int impliedSettings, boolean local) {
        addFeature(map, new BooleanFeature(name, defaultValue, changeable, impliedSettings, local));
    }

    /**
     * Adds a parameter whose value is an object of the given type.
     */
    protected static void addFeature(ImmutableMap.Builder<String, Feature> map, String name,
            Class<?> type) {
        addFeature(map, new ObjectFeature(name, type));
    }

    /**
     * Adds a feature under the given name.
     */
    protected static void addFeature(ImmutableMap.Builder<String, Feature> map, String name,
            Feature feature) {
        assignBit(map, feature);
        map.put(name.toLowerCase(Locale.ENGLISH), feature);
    }

    private static void addFeature(ImmutableMap.Builder<String, Feature> map, Feature feature) {
        addFeature(map, feature.getName(), feature);
    }

    /**
     * Gives the feature the next free bit of the settings word.
     */
    private static void assignBit(ImmutableMap.Builder<String, Feature> map, Feature feature) {
        int used = 0;
        for (Feature f : map.build().values()) {
            if (f.getBit() >= 0) {
                used++;
            }
        }
        if (used >= 32) {
            throw new IllegalStateException("Too many boolean parameters: " + feature.getName());
        }
        feature.setBit(used);
    }

    /**
     * Returns the settings word holding the default values of the given features.
     */
    protected static int computeSettings(Map<String, Feature> features) {
        int settings = 0;
        for (Feature f : features.values()) {
            if (f.getBit() >= 0 && f.getDefault()) {
                settings |= 1 << f.getBit();
            }
        }
        return settings;
    }

    //------------------------------------------------------- DOCUMENT HELPERS

    /**
     * Called when a document has been built completely. With normalize set, the document is
     * normalized according to its own configuration.
     */
    public static void finishDocument(StoredDocument document, boolean normalize) {
        if (document == null) {
            return;
        }
        if (normalize) {
            document.normalizeDocument();
        }
    }

    /**
     * Tells whether type information is kept out of the given document.
     */
    public static boolean isPsviDisabled(StoredDocument document) {
        if (document == null) {
            return true;
        }
        DomConfiguration config = document.getDomConfig();
        return config == null || !config.getBoolean("minetra-psvi");
    }

    //------------------------------------------------------- ABSTRACT STATE

    /** Returns the features of this configuration. */
    public abstract Map<String, Feature> getFeatures();

    /** Returns the catalog used to resolve schemas. */
    public abstract Catalog getCatalog();

    /** Returns the settings word of the boolean parameters. */
    public abstract int getConfigurationSettings();

    /** Sets the settings word of the boolean parameters. */
    public abstract void setConfigurationSettings(int configurationSettings);

    /** Returns the schema-location parameter. */
    public abstract String getSchemaLocation();

    /** Sets the schema-location parameter. */
    public abstract void setSchemaLocation(String schemaLocation);

    /** Returns the encoding to use when none is given, or null. */
    public abstract String getDefaultEncoding();

    //------------------------------------------------------- PARAMETERS

    /**
     * Returns the features of this configuration; may be called from constructors.
     */
    protected Map<String, Feature> getFeatureMap() {
        return getFeatures();
    }

    private Feature findFeature(String name) {
        Feature feature = name == null ? null
                : getFeatureMap().get(name.toLowerCase(Locale.ENGLISH));
        if (feature == null) {
            throw new DOMException(DOMException.NOT_FOUND_ERR,
                    "Parameter not recognized: " + name);
        }
        return feature;
    }

    /**
     * Returns the value of a boolean parameter.
     */
    public boolean getBoolean(String name) {
        Object value = findFeature(name).get(this);
        if (!(value instanceof Boolean)) {
            throw new DOMException(DOMException.TYPE_MISMATCH_ERR,
                    "Not a boolean parameter: " + name);
        }
        return ((Boolean) value).booleanValue();
    }

    public void setParameter(String name, Object value) throws DOMException {
        findFeature(name).set(this, value);
    }

    public Object getParameter(String name) throws DOMException {
        return findFeature(name).get(this);
    }

    public boolean canSetParameter(String name, Object value) {
        Feature feature = name == null ? null
                : getFeatureMap().get(name.toLowerCase(Locale.ENGLISH));
        return feature != null && feature.canSet(this, value);
    }

    public DOMStringList getParameterNames() {
        final List<String> names = new ArrayList<String>();
        for (Feature f : getFeatureMap().values()) {
            names.add(f.getName());
        }
        return new DOMStringList() {
            public String item(int index) {
                return index >= 0 && index < names.size() ? names.get(index) : null;
            }

            public int getLength() {
                return names.size();
            }

            public boolean contains(String str) {
                return names.contains(str);
            }
        };
    }
}
