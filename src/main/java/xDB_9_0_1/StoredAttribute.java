package xDB_9_0_1;

import com.minetra.dom.interfaces.MinetraAttrIf;

import org.apache.xerces.xs.XSAttributeDeclaration;
import org.apache.xerces.xs.ItemPSVI;
import org.apache.xerces.xs.StringList;
import org.apache.xerces.xs.XSValue;
import org.apache.xerces.xs.XSModel;
import org.apache.xerces.xs.XSTypeDefinition;
import org.w3c.dom.Node;

/**
 * The attribute node that AttributeNode's factories create. The record and all of its fields are
 * handled by AttributeNode: the first reference is the owner element, the second the next
 * attribute of the same element. This class adds the DOM and XPath views of them, the value and
 * the attribute's type.
 */
public class StoredAttribute extends AttributeNode implements MinetraAttrIf {

    /** DTD attribute types by their stored 4-bit code (see createAttr's AttrTypeInternal). */
    private static final String[] ATTRIBUTE_TYPE_NAMES = {
        "CDATA", "ID", "IDREF", "IDREFS", "ENTITY", "ENTITIES", "NMTOKEN", "NMTOKENS", "NOTATION", "ENUMERATION"
    };

    public StoredAttribute(Page page, int slot) {
        super(page, slot);
    }

    /** The DTD name of a stored attribute type code, or null for an unknown code. */
    public static String attributeTypeName(int attributeType) {
        if (attributeType < 0 || attributeType >= ATTRIBUTE_TYPE_NAMES.length) {
            return null;
        }
        return ATTRIBUTE_TYPE_NAMES[attributeType];
    }

    /**
     * The stored code of a DTD attribute type, or of the schema type of the same name (ID, IDREF
     * and the others); 15 for any other name.
     */
    public static int typeCode(String typeName) {
        if (typeName != null) {
            for (int i = 0; i < ATTRIBUTE_TYPE_NAMES.length; i++) {
                if (ATTRIBUTE_TYPE_NAMES[i].equals(typeName)) {
                    return i;
                }
            }
        }
        return 15;
    }

    /** The stored DTD attribute type code: 1 ID, 2 IDREF, 3 IDREFS (see IdRefFunction). */
    public short getAttributeType() {
        return (short) getAttrType();
    }

    /* ---------- DOM ---------- */

    @Override
    public short getNodeType() {
        return Node.ATTRIBUTE_NODE;
    }

    @Override
    public String getNodeName() {
        String prefix = getPrefix();
        String local = getLocalName();
        return prefix == null || prefix.isEmpty() ? local : prefix + ":" + local;
    }

    public String getName() {
        return getNodeName();
    }

    @Override
    public String getLocalName() {
        return getNameBase().get(getLocalNameCode());
    }

    @Override
    public String getNamespaceURI() {
        int code = getNamespaceCode();
        return code == -1 ? null : getNameBase().get(code);
    }

    @Override
    public String getPrefix() {
        int code = getPrefixCode();
        return code == -1 ? null : getNameBase().get(code);
    }

    /**
     * The value: the first stored string. A second string, when present, is the value as written
     * before normalization (see StoredDocument.createAttribute).
     */
    public String getValue() {
        String value = getAttrValueAt(0);
        return value == null ? "" : value;
    }

    /** The value as written before normalization, or null when it equals the value. */
    public String getRawValue() {
        String raw = getAttrValueAt(1);
        return (raw == null || raw.isEmpty()) ? null : raw;
    }

    /** Keeps the given text as the unnormalized form beside the value. */
    public void setRawValue(String value) {
        checkWritable();
        String current = getValue();
        setAttrValue((value == null || value.equals(current)) ? new String[] { current } : new String[] { current, value });
    }

    public boolean isId() {
        return getAttrType() == 1 || getAtomicType() == 324;
    }

    /** The global declaration of this attribute's name in the document's schema, if any. */
    public XSAttributeDeclaration getAttributeDeclaration() {
        XSModel model = getSchemaModel();
        return model == null ? null : model.getAttributeDeclaration(getLocalName(), getNamespaceURI());
    }

    public void setValue(String value) {
        checkWritable();
        getDocument().updateIndex(this, false);
        setAttrValue(new String[] { value });
        getDocument().updateIndex(this, true);
    }

    @Override
    public String getNodeValue() {
        return getValue();
    }

    @Override
    public void setNodeValue(String value) {
        setValue(value);
    }

    @Override
    public String getTextContent() {
        return getValue();
    }

    @Override
    public String asString() {
        return getValue();
    }

    @Override
    public String getStringValue() {
        return getValue();
    }

    /** The element that holds this attribute. */
    @Override
    public ElementNode getOwnerElement() {
        return getFirstRef();
    }

    /** In the XPath data model an attribute's parent is its element. */
    @Override
    public XmlNode getXmlParent() {
        return getFirstRef();
    }

    @Override
    public StoredNode getOwnerNode() {
        return getFirstRef();
    }

    @Override
    public Item parentItem() {
        return getFirstRef();
    }

    /** Attributes have no DOM parent. */
    @Override
    public StoredNode getParentNode() {
        return null;
    }

    /** The position of this attribute among the attributes of its element, counted from 0. */
    public int getPosition() {
        ElementNode owner = getFirstRef();
        if (owner == null) {
            return 0;
        }
        int pos = 0;
        for (StoredAttribute a = owner.getFirstAttribute(); a != null; a = a.getSecondRef()) {
            if (a.getOid() == getOid()) {
                return pos;
            }
            pos++;
        }
        return -1;
    }

    /* ---------- typing ---------- */

    @Override
    public void setSchemaTypeCode(int typecode) {
        unlockPage();
        applyPrimitiveTypeCodeRaw(this, typecode);
    }

    @Override
    public short getAtomicType() {
        // A node that no schema typed is untyped: its value is xs:untypedAtomic (347). Stored
        // codes are offset by 300 (see setSchemaTypeByName).
        int code = getSchemaTypeCode();
        return (short) (code <= 0 ? 347 : code + 300);
    }

    /** The declared type, found in the document's schema by the stored type name. */
    @Override
    public XSTypeDefinition getTypeDefinition() {
        int code = getTypeNameCode();
        String extendedName = code == -1 ? null : getNameBase().get(code);
        if (extendedName == null) {
            return getInferredTypeDefinition();
        }
        XSModel model = getSchemaModel();
        String name = getTypeName();
        if (model == null || name == null) {
            return null;
        }
        return model.getTypeDefinition(name, getTypeNamespace());
    }

    /** The type of the global attribute declaration of this name, if the schema has one. */
    @Override
    public XSTypeDefinition getInferredTypeDefinition() {
        XSAttributeDeclaration decl = getAttributeDeclaration();
        return decl == null ? null : decl.getTypeDefinition();
    }

    @Override
    public void beginChange() {
        lockForUpdate();
    }

    @Override
    public void endChange() {
        unlockForUpdate();
    }

    /* ---------- PSVI ---------- */

    /** A stored node keeps its properties; the node itself serves as their holder. */
    public ItemPSVI constant() {
        return this;
    }

    /** The properties follow later changes of the node. */
    public boolean isConstant() {
        return false;
    }

    /** The validation context is not stored in the database. */
    public String getValidationContext() {
        return null;
    }

    /** Error messages are not stored in the database, like the error codes. */
    public StringList getErrorMessages() {
        throw new UnsupportedOperationException("Error messages are not stored in the database");
    }

    /** The value as validated: the string value of a node that validation found valid. */
    public String getSchemaNormalizedValue() {
        return getValidity() == ItemPSVI.VALIDITY_VALID ? asString() : null;
    }

    /** The actual value is not stored in the database (see getActualNormalizedValue). */
    public XSValue getSchemaValue() {
        return null;
    }

    /** The default or fixed value of the declaration, if the schema gives one. */
    public String getSchemaDefault() {
        XSAttributeDeclaration decl = getAttributeDeclaration();
        return decl == null ? null : decl.getConstraintValue();
    }
}
