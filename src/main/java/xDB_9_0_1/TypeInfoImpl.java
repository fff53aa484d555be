package xDB_9_0_1;

import org.apache.xerces.impl.dv.xs.XSSimpleTypeDecl;
import org.apache.xerces.impl.xs.XSComplexTypeDecl;
import org.apache.xerces.xs.XSTypeDefinition;
import org.w3c.dom.TypeInfo;

/**
 * Implementation of DOM Level 3 TypeInfo interface.
 */
public class TypeInfoImpl implements TypeInfo {

	/** Node for which to return type info. */
	private final AbstractTypedNode node;

	/**
	 * Constructs a type info implementation for given node.
	 *
	 * @param node the node for which to construct type information
	 */
	public TypeInfoImpl(AbstractTypedNode node) {
		// Must not be null, because every method reads from this node.
		this.node = node;
	}

	/**
	 * Returns the name of this type if the node is schema aware;
	 * otherwise the attribute type name for an attribute,
	 * or <code>null</code>.
	 *
	 * @return the name of the type, or <code>null</code>
	 */
	public String getTypeName() {
		// Without a schema, attributes still report their declared attribute type name, while
		// other nodes report null.
		if (this.isNoSchemaType()) {
			/* This node isn't schema aware. */
			return (this.node instanceof StoredAttribute)
					? StoredAttribute.attributeTypeName(((StoredAttribute) this.node).getAttributeType())
					: null;
		} else {
			/* This node is schema-aware. */
			return this.node.getTypeName();
		}
	}

	/**
	 * Returns the namespace of type
	 * if this type is defined in a schema
	 * and the type has a namespace name,
	 * or <code>null</code>.
	 *
	 * @return the namespace of the type, or <code>null</code>
	 */
	public String getTypeNamespace() {
		if (this.isNoSchemaType()) {
			/* This node isn't schema aware. */
			return null;
		} else {
			/* This node is schema-aware. */
			return this.node.getTypeNamespace();
		}
	}

	/**
	 * Check if type is derived from given type.
	 *
	 * @param typeNamespaceArg the namespace of the comparison type
	 * @param typeNameArg the (local) name of the comparison type
	 * @param derivationMethod One of
	 *   {@link TypeInfo#DERIVATION_RESTRICTION DERIVATION_RESTRICTION},
	 *   {@link TypeInfo#DERIVATION_EXTENSION DERIVATION_EXTENSION},
	 *   {@link TypeInfo#DERIVATION_UNION DERIVATION_UNION},
	 *   {@link TypeInfo#DERIVATION_LIST DERIVATION_LIST}
	 * @return <code>true</code> if type is derived from given type,
	 *   <code>false</code> otherwise
	 */
	public boolean isDerivedFrom(String typeNamespaceArg, String typeNameArg, int derivationMethod) {
		final XSTypeDefinition def = this.node.getTypeDefinition();
		// Only Xerces simple and complex type declarations can answer; a null or any other
		// definition yields false.
		if (def != null) {
			if (def instanceof XSSimpleTypeDecl) {
				return ((XSSimpleTypeDecl) def).isDOMDerivedFrom(
						typeNamespaceArg,
						typeNameArg,
						derivationMethod);
			} else if (def instanceof XSComplexTypeDecl) {
				return ((XSComplexTypeDecl) def).isDOMDerivedFrom(
						typeNamespaceArg,
						typeNameArg,
						derivationMethod);
			}
		}
		return false;
	}

	private boolean isNoSchemaType() {
		final StoredDocument ownerDoc = this.node.getOwnerDocument();
		final DomConfiguration config = ownerDoc.getDomConfig();
		// An explicit schema-type parameter overrides detection: the node is schema-aware only
		// when the parameter equals the XML Schema namespace URI.
		final String schemaType = (String) config.getParameter("schema-type");
		if (schemaType != null) {
			/* Set via DOM config. */
			return !schemaType.equals("http://www.w3.org/2001/XMLSchema");
		} else {
			/* No schema location on the document nor on its document element. */
			final ElementNode elem = ownerDoc.getDocumentElement();
			// Without the parameter, the node counts as schema-unaware only if all of these hold:
			// the document has no schema location, it has a document element whose two
			// schema-location attributes are both null, and it has a DTD. A document without a DTD
			// is treated as schema-aware.
			String[] schemaLocation;
			// The assignment sits inside the condition so that the attributes are fetched only
			// after elem is known to be non-null.
			return ownerDoc.getSchemaLocation() == null
				&& elem != null
				&& (schemaLocation = SchemaLocations.getSchemaLocationAttributes(elem))[0] == null
				&& schemaLocation[1] == null
				&& ownerDoc.getDtd() != null;
		}
	}

    /**
     * Translates an internal XQuery type code to a W3C built in xml schema
     * datatype. For example an internal code for a long value is returned as
     * 'long'.
     *
     * @param xTypeCode
     *        the type code
     * @return the corresponding W3C type name as a string
     */
    public static String typeNameFor(final int xTypeCode) {
        // Code 350 and every unlisted code both give anyType, so the result cannot tell them
        // apart. For example, 333 gives NOTATION and 999 gives anyType.
        switch (xTypeCode) {
        // number types
        case 306:
            return "long";
        case 317:
            return "negativeInteger";
        case 310:
            return "nonNegativeInteger";
        case 316:
            return "nonPositiveInteger";
        case 315:
            return "positiveInteger";
        case 305:
            return "integer";
        case 307:
            return "int";
        case 308:
            return "short";
        case 309:
            return "byte";
        case 314:
            return "unsignedByte";
        case 313:
            return "unsignedShort";
        case 312:
            return "unsignedInt";
        case 311:
            return "unsignedLong";
        case 304:
            return "decimal";
        case 303:
            return "double";
        case 302:
            return "float";
        // string types
        case 318:
            return "string";
        case 319:
            return "normalizedString";
        case 320:
            return "token";
        case 321:
            return "language";
        case 322:
            return "Name";
        case 332:
            return "QName";
        case 323:
            return "NCName";
        case 331:
            return "anyURI";
        case 329:
            return "NMTOKEN";
        case 330:
            return "NMTOKENS";
        case 333:
            return "NOTATION";
        case 324:
            return "ID";
        case 325:
            return "IDREF";
        case 326:
            return "IDREFS";
        case 327:
            return "ENTITY";
        case 328:
            return "ENTITIES";
        case 335:
            return "hexBinary";
        case 334:
            return "base64Binary";
        // date and time types
        case 338:
            return "time";
        case 337:
            return "dateTime";
        case 346:
            return "dayTimeDuration";
        case 345:
            return "yearMonthDuration";
        case 341:
            return "gYear";
        case 340:
            return "gYearMonth";
        case 342:
            return "gMonthDay";
        case 344:
            return "gMonth";
        case 343:
            return "gDay";
        case 339:
            return "date";
        // others
        case 336:
            return "duration";
        case 350:
            return "anyType";
        case 349:
            return "anySimpleType";
        case 301:
            return "boolean";
        default:
            return "anyType";
        }
    }

}
