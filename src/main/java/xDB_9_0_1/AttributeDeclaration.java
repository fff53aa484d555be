package xDB_9_0_1;

import org.w3c.dom.Element;

/**
 * An attribute declaration of a stored DTD. The declaration is an <code>attribute</code> element
 * of the schema document with the attributes <code>name</code>, <code>ext:element</code> (the
 * element the attribute belongs to), <code>ext:type</code> (the type as written in a DTD),
 * <code>ext:defaultType</code> (#REQUIRED, #IMPLIED or #FIXED, absent for a plain default) and
 * <code>ext:defaultValue</code>.
 */
public class AttributeDeclaration extends SchemaHelper {

    public static final String ELEMENT = "ext:element";
    public static final String TYPE = "ext:type";
    public static final String DEFAULT_TYPE = "ext:defaultType";
    public static final String DEFAULT_VALUE = "ext:defaultValue";

    public AttributeDeclaration(ElementNode declaration, SchemaDocument schemaDoc, boolean internalSubsetOnly) {
        super(declaration, schemaDoc, internalSubsetOnly);
    }

    /**
     * Returns the name of the declared attribute.
     */
    public String getObjectName() {
        return getAttributeValue("name");
    }

    /**
     * Returns the name of the element the attribute belongs to, or null.
     */
    public String getElementName() {
        return get(ELEMENT);
    }

    public String getAttributeType() {
        return get(TYPE);
    }

    public String getDefaultType() {
        return get(DEFAULT_TYPE);
    }

    public String getDefaultValue() {
        return get(DEFAULT_VALUE);
    }

    private String get(String qualifiedName) {
        Element declaration = (Element) getRelatedNode();
        return declaration == null ? null : getNamespacedAttribute(declaration, qualifiedName);
    }

    /**
     * Returns the cached form of this declaration.
     */
    public AttributeDeclCache getAttributeCache() {
        return new AttributeDeclCache(getObjectName(), getElementName(), getAttributeType(),
                getDefaultType(), getDefaultValue());
    }
}
