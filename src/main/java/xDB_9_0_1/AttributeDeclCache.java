package xDB_9_0_1;

/**
 * The cached form of one DTD attribute declaration. Two caches are equal when they declare the
 * same attribute in the same way.
 */
public final class AttributeDeclCache {

    private final String name;
    private final String elementName;
    private final String type;
    private final String defaultType;
    private final String defaultValue;

    /**
     * @param name         the attribute name
     * @param elementName  the name of the element the attribute belongs to
     * @param type         the attribute type as written in a DTD, e.g. "CDATA", "ID" or "(a|b)"
     * @param defaultType  "#REQUIRED", "#IMPLIED", "#FIXED" or null when only a default is given
     * @param defaultValue the default or fixed value, or null
     */
    public AttributeDeclCache(String name, String elementName, String type, String defaultType,
            String defaultValue) {
        this.name = name;
        this.elementName = elementName;
        this.type = type == null ? "CDATA" : type;
        this.defaultType = defaultType;
        this.defaultValue = defaultValue;
    }

    public String getName() {
        return name;
    }

    public String getElementName() {
        return elementName;
    }

    public String getType() {
        return type;
    }

    public String getDefaultType() {
        return defaultType;
    }

    public String getDefaultValue() {
        return defaultValue;
    }

    public boolean isRequired() {
        return "#REQUIRED".equals(defaultType);
    }

    public boolean isFixed() {
        return "#FIXED".equals(defaultType);
    }

    /**
     * Tells whether the attribute has a value where an element leaves it out.
     */
    public boolean hasDefault() {
        return defaultValue != null && !"#IMPLIED".equals(defaultType)
                && !"#REQUIRED".equals(defaultType);
    }

    public boolean isId() {
        return "ID".equals(type);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof AttributeDeclCache)) {
            return false;
        }
        AttributeDeclCache other = (AttributeDeclCache) obj;
        return equal(name, other.name) && equal(elementName, other.elementName)
                && equal(type, other.type) && equal(defaultType, other.defaultType)
                && equal(defaultValue, other.defaultValue);
    }

    @Override
    public int hashCode() {
        int h = name == null ? 0 : name.hashCode();
        h = 31 * h + (elementName == null ? 0 : elementName.hashCode());
        h = 31 * h + type.hashCode();
        return h;
    }

    private static boolean equal(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append(name).append(' ').append(type);
        if (defaultType != null) {
            sb.append(' ').append(defaultType);
        }
        if (defaultValue != null) {
            sb.append(" \"").append(defaultValue).append('"');
        }
        return sb.toString();
    }
}
