package xDB_9_0_1;

import org.w3c.dom.Element;

/**
 * An element declaration of a stored DTD. The declaration is an <code>element</code> element of
 * the schema document with the attributes <code>name</code> and <code>ext:contentModel</code>, the
 * content model as written in a DTD (e.g. "(a, b*)", "EMPTY").
 */
public class ElementDeclaration extends SchemaHelper {

    /** Name of the attribute holding the content model. */
    public static final String CONTENT_MODEL = "ext:contentModel";

    public ElementDeclaration(ElementNode declaration, SchemaDocument schemaDoc, boolean internalSubsetOnly) {
        super(declaration, schemaDoc, internalSubsetOnly);
    }

    /**
     * Returns the name of the declared element.
     */
    public String getObjectName() {
        return getAttributeValue("name");
    }

    /**
     * Returns the content model, or null if none is stored.
     */
    public String getContentModel() {
        return getNamespacedAttribute((Element) getRelatedNode(), CONTENT_MODEL);
    }

    /**
     * Sets the content model.
     */
    public void setContentModel(String contentModel) {
        invalidateCache();
        addNamespacedAttribute((Element) getRelatedNode(), CONTENT_MODEL, contentModel);
    }

    /**
     * Returns the cached form of this declaration.
     */
    public ElementDeclCache getElementCache() {
        return new ElementDeclCache(getObjectName(), getContentModel());
    }
}
