package xDB_9_0_1;

import com.minetra.error.MinetraException;

import java.util.ArrayList;
import java.util.StringTokenizer;

import javax.xml.namespace.QName;

import org.apache.xerces.impl.dv.XSSimpleType;
import org.apache.xerces.xs.ItemPSVI;
import org.apache.xerces.xs.ShortList;
import org.apache.xerces.xs.StringList;
import org.apache.xerces.xs.XSComplexTypeDefinition;
import org.apache.xerces.xs.XSException;
import org.apache.xerces.xs.XSModel;
import org.apache.xerces.xs.XSObject;
import org.apache.xerces.xs.XSObjectList;
import org.apache.xerces.xs.XSSimpleTypeDefinition;
import org.apache.xerces.xs.XSTypeDefinition;
import org.w3c.dom.DOMException;
import org.w3c.dom.Node;
import org.w3c.dom.TypeInfo;

/**
 * Base for nodes whose name parts and schema type are stored as codes into a name base. Subclasses
 * supply the storage through the abstract getters and setters.
 */
public abstract class AbstractTypedNode extends StoredNode {

	public AbstractTypedNode(Page p, int i)
	{
		super(p, i);
	}

	// these methods require a contract to be implemented:

	public abstract StoredDocument getDocument();

	@Override
	public StoredDocument getOwnerDocument() {

		return getDocument();
	}

	public abstract boolean hasLocalName();

	// contract for getters
	public abstract int getPrefixCode();

	public abstract int getLocalNameCode();

	public abstract int getNamespaceCode();

	// contract for setters

	public abstract void setPrefixCode(int i);

	public abstract void setLocalNameCode(int i);

	public abstract void setNamespaceCode(int i);

	public abstract int getSchemaTypeCode();

	public abstract void setSchemaTypeCode(int typecode);

	public abstract int getTypeNameCode();

	public abstract void setTypeNameCode(int namecode);

	public abstract void updateTypeNameCode(int value);

	/** The code of the atomic type of the node's typed value. */
	public abstract short getAtomicType();

	/**
	 * Is typed value of this node a list of values?
	 */
	public boolean isListValue() {
		String stringValue = asString();
		return isListType(stringValue);
	}
	
	private boolean isListType(String stringValue)  {
		short type = getAtomicType();
		
		// These three codes count as list-valued without looking at the schema. They are also the
		// three codes that createTypedValue builds as the code one below.
		if (type != 330 && type != 326 && type != 328) {
			// determine the type from the schema type definition
			XSSimpleTypeDefinition simpletype = null;

			XSTypeDefinition typedef = getTypeDefinition();
			// Without a type definition the value is never treated as a list.
			if (typedef == null) {
				return false;
			}
			// A complex type with no simple content leaves simpletype null, so the result is
			// false.
			if (typedef.getTypeCategory() == XSTypeDefinition.COMPLEX_TYPE) {
				// in case of a complexType with simple content:
				// look at simple content of that type
				simpletype = ((XSComplexTypeDefinition) typedef).getSimpleType();
			} else {
				simpletype = (XSSimpleTypeDefinition) typedef;
			}
			return (simpletype != null && simpletype.getVariety() == XSSimpleTypeDefinition.VARIETY_LIST);
		} else {
			return true;
		}
	}

	/**
	 * Creating a value iterator.
	 * 
	 * @return for some types a sequence over the string value; for list types an
	 *         iterator over the typed values of the space separated tokens;
	 *         otherwise the single typed value of this node.
	 */
	@Override
	public Object getValueIterator() {
		short type = getAtomicType();
		String stringValue = asString();
		// These codes skip both list splitting and schema lookup, and the whole string becomes one
		// StringSequence. Code 1 appears only here, so createTypedValue would give it the default
		// StringAtomicValue.
		if (type == 347 || type == 351 || type == 1) {
			return new StringSequence(stringValue);
		} else {
			if (isListType(stringValue)) {
				// split input into list
				StringTokenizer tokenizer = new StringTokenizer(stringValue);
				ArrayList<Item> results = new ArrayList<>();
				while (tokenizer.hasMoreTokens()) {
					String token = tokenizer.nextToken();
					// Each token is typed from this node's atomic type, not from the token itself.
					results.add(createTypedValue(token));
				}
				return results.iterator();
			} else {
				// return this element's single typed-value
				return getTypedValue();
			}
		}
	}

	@Override
	public Item getTypedValue() {
		String stringValue = asString();
		return createTypedValue(stringValue);
	}

	/**
	 * The type comes from the node, not the string, so the same switch serves whole values and
	 * single list tokens alike.
	 */
	public Item createTypedValue(String stringValue) {

		short type = getAtomicType();
		TypeInfoImpl typeinfo = new TypeInfoImpl(this);
		Item value;
		switch (type) {
		case 301:
			value = new BooleanValue(typeinfo, XQueryCasts.parseBoolean(stringValue));
			break;
		case 302:
			value = new FloatValue(typeinfo, stringValue);
			break;
		case 303:
			value = new DoubleValue(typeinfo, stringValue);
			break;
		case 304:
			value = new DecimalValue(typeinfo, stringValue);
			break;
		case 305:
			value = new IntegerValue(typeinfo, stringValue);
			break;
		case 306:
		case 307:
		case 308:
		case 309:
		case 310:
		case 311:
		case 312:
		case 313:
		case 314:
		case 315:
		case 316:
		case 317:
			value = new IntegerValue(typeinfo, stringValue, type);
			break;
		case 318:
			value = new StringAtomicValue(typeinfo, stringValue);
			break;
		case 319:
		case 320:
		case 321:
		case 322:
		case 323:
		case 324:
		case 325:
		case 327:
		case 329:
			value = new StringAtomicValue(typeinfo, stringValue, type);
			break;
		// The three list codes are built with the code just below them: 326 as 325, 328 as 327,
		// 330 as 329.
		case 326:
			value = new StringAtomicValue(typeinfo, stringValue, (short) 325);
			break;
		case 328:
			value = new StringAtomicValue(typeinfo, stringValue, (short) 327);
			break;
		case 330:
			value = new StringAtomicValue(typeinfo, stringValue, (short) 329);
			break;
		case 331:
			value = new AnyUriValue(typeinfo, stringValue);
			break;
		case 332:
			// This case also passes the node itself, not only the string.
			value = QNameValue.parseTypedNodeQName(typeinfo, this, stringValue, true);
			break;
		case 333:
			value = new NotationValue(typeinfo, stringValue);
			break;
		case 336:
			value = new DurationValue(typeinfo, stringValue);
			break;
		case 337:
			value = new DateTimeKey(typeinfo, stringValue);
			break;
		case 338:
			value = new TimeValue(typeinfo, stringValue);
			break;
		case 339:
			value = new DateKey(typeinfo, stringValue);
			break;
		case 340:
			value = new GYearMonthValue(typeinfo, stringValue);
			break;
		case 341:
			value = new GYearValue(typeinfo, stringValue);
			break;
		case 342:
			value = new GMonthDayValue(typeinfo, stringValue);
			break;
		case 343:
			value = new GDayValue(typeinfo, stringValue);
			break;
		case 344:
			value = new GMonthValue(typeinfo, stringValue);
			break;
		case 345:
			value = new YearMonthDuration(typeinfo, stringValue);
			break;
		case 346:
			value = new DayTimeDuration(typeinfo, stringValue);
			break;
		case 347:
		case 351:
			value = new StringSequence(stringValue);
			break;
		// Codes with no case here fall back to a plain string value instead of failing.
		default:
			value = new StringAtomicValue(typeinfo, stringValue);
		}
		return value;
	}

	@Override
	public String getNamespacedPath()
	{
		return buildPath('/');
	}

	public final String buildPath(char delim)
	{
		String ns = getNamespaceURI();
		if (ns == null || ns.equals(""))
		{
			return getNodeName();
		}
		else
		{
			StringBuilder sb = new StringBuilder();
			sb.append(ns);
			if (ns.charAt(ns.length() - 1) != delim)
				sb.append(delim);
			sb.append(getLocalNameValue());

			return sb.toString();
		}
	}

	/**
	 * Checks whether or not the prefix is a valid XML name and if its namespace
	 * matches the spec.
	 */
	private void checkPrefix(String prefix) {
		// Name validity is judged against the owner document's XML version.
		if (!XmlNames.isValidName(prefix, getOwnerDocument().getXmlVersion())) {
			throw new DOMException(DOMException.INVALID_CHARACTER_ERR, "invalid prefix: " + prefix);
		}
		if (prefix.indexOf(':') != -1) {
			throw new DOMException(DOMException.NAMESPACE_ERR, "invalid prefix: " + prefix);
		}
		/*
		 * The prefix "xml" is by definition bound to the namespace name
		 * "http://www.w3.org/XML/1998/namespace." It MAY, but need not, be
		 * declared, and MUST NOT be bound to any other namespace name [Namespace
		 * in XML]. Other prefixes MUST NOT be bound to this namespace name, and it
		 * MUST NOT be mapped to a non-xml prefix.
		 */
		if (prefix.equals("xml") && !"http://www.w3.org/XML/1998/namespace".equals(getNamespaceURI())) {
			throw new DOMException(DOMException.NAMESPACE_ERR, "xml prefix conflict with namespaceURI");
		}
		// A non-null prefix on a node without a namespace is rejected. This check comes after the
		// xml check, so "xml" on such a node reports the xml conflict instead.
		if (getNamespaceURI() == null) {
			throw new DOMException(DOMException.NAMESPACE_ERR, "namespace is null");
		}
		/*
		 * The prefix "xmlns" is used only to declare namespace bindings and is by
		 * definition bound to the namespace name "http://www.w3.org/2000/xmlns/".
		 * It MUST NOT be declared. Other prefixes MUST NOT be bound to this
		 * namespace name [Namespace in XML], and it MUST NOT be mapped to a non-
		 * xmlns prefix.
		 */
		if (prefix.equals("xmlns")) {
			if (!"http://www.w3.org/2000/xmlns/".equals(getNamespaceURI())) {
				throw new DOMException(DOMException.NAMESPACE_ERR, "xmlns prefix without default namespace URI");
			}
		} else {
			if ("http://www.w3.org/2000/xmlns/".equals(getNamespaceURI())) {
				throw new DOMException(DOMException.NAMESPACE_ERR, "default namespace URI may not be use with non xmlns-prefixes");
			}
		}
	}

	@Override
	public void setPrefix(String theprefix) {
		checkWritable();
		// A null prefix skips validation and is stored through addName(null).
		if (theprefix != null) {
			checkPrefix(theprefix);
		}
		setPrefixCode(getNameBase().addName(theprefix));
	}

	/**
	 * Returns "prefix:local", or just the local name when the prefix code is -1.
	 */
	public String getNodeName() {
		String prefix = getPrefixValue();
		String localname = getLocalNameValue();
		if (prefix == null) {
			return localname;
		}
		StringBuilder temp = new StringBuilder();
		temp.append(prefix);
		temp.append(':');
		temp.append(localname);
		return temp.toString();
	}

	@Override
	public String getNamespaceURI() {
		int namespacecode = getNamespaceCode();
		// -1 marks "no namespace" and maps to null without a name-base lookup.
		return (namespacecode == -1 ? null : getNameBase().get(namespacecode));
	}

	@Override
	public String getLocalName() {
		// When hasLocalName is false, the DOM accessors return null whatever codes are stored.
		if (!hasLocalName()) {
			return null;
		}
		return getLocalNameValue();
	}

	private String getLocalNameValue() {
		return getNameBase().get(getLocalNameCode());
	}

	@Override
	public String getPrefix() {
		if (!hasLocalName()) {
			return null;
		}
		return getPrefixValue();
	}

	public String getPrefixValue() {
		int prefixcode = getPrefixCode();
		return (prefixcode == -1 ? null : getNameBase().get(prefixcode));
	}

	/**
	 * Splits at the first colon only. "a:b:c" gives prefix "a" and local part "b:c". A name
	 * without a colon has a null prefix and is its own local part.
	 */
	public static String getPrefixOf(String thename) {
		int prefixend = thename.indexOf(":");
		if (prefixend == -1) {
			return null;
		}
		return thename.substring(0, prefixend);
	}

	public static String getLocalPartOf(String thename) {
		int prefixend = thename.indexOf(":");
		return (prefixend == -1 ? thename : thename.substring(prefixend + 1));
	}

	// DOM Level 3 TypeInfo
	@Override
	public TypeInfo getTypeInfo() {
		return getSchemaTypeInfo();
	}

	// DOM Level 3
	@Override
	public TypeInfo getSchemaTypeInfo() {
		// A new TypeInfoImpl is made on every call.
		return new TypeInfoImpl(this);
	}

	public abstract int getStateFlags();

    public abstract void setStateFlags(int flags);

    public short getValidity()
    {
        // The state bits are read only while PSVI is enabled for the owner document. Otherwise
        // NOTKNOWN is reported, as getValidationAttempted reports NONE.
        if (hasProperties())
        {
            int state = getStateFlags();
            // Bit 2 is tested before bit 4, so a node with both set reads as valid.
            if ((state & 2) != 0)
                return ItemPSVI.VALIDITY_VALID;
            else if ((state & 4) != 0)
                return ItemPSVI.VALIDITY_INVALID;
        }
        return ItemPSVI.VALIDITY_NOTKNOWN;
    }

    public short getValidationAttempted()
    {
        if (hasProperties())
        {
            int state = getStateFlags();
            if ((state & 8) != 0)
                return ItemPSVI.VALIDATION_FULL;
            else if ((state & 0x10) != 0)
                return ItemPSVI.VALIDATION_PARTIAL;
        }
        return ItemPSVI.VALIDATION_NONE;
    }

    /** Get error codes resulting from schema validation.
    *
    * <p><em><strong>Not implemented, for XML Schemas this is not stored in the database</strong></em>
    *
    * @throws UnsupportedOperationException always
    */
   public StringList getErrorCodes()
   {
       throw new UnsupportedOperationException("Error codes are not stored in the database");
   }
   
   public abstract XSTypeDefinition getTypeDefinition();
   
   public abstract XSTypeDefinition getInferredTypeDefinition();
   
   /**
    * For a union type, given directly or as the simple content of a complex type, a stored type
    * name is looked up in the schema model; otherwise the unnamed members are searched. Non-union
    * types give null.
    */
   public XSSimpleTypeDefinition getMemberTypeDefinition() {
		XSSimpleTypeDefinition memberType = null;
		XSTypeDefinition typeDef = getTypeDefinition();
		if (typeDef instanceof XSComplexTypeDefinition) {
			typeDef = ((XSComplexTypeDefinition) typeDef).getSimpleType();
		}
		// The cast assumes every non-complex definition here is simple.
		if (typeDef != null && ((XSSimpleTypeDefinition) typeDef).getVariety() == XSSimpleTypeDefinition.VARIETY_UNION) {
			String typeName = getTypeName();
			if (typeName == null) {
				// Search the union type for unnamed member types that have
				// matching primitive type
				memberType = findUnionMemberType((XSSimpleTypeDefinition) typeDef);
			} else {
				memberType = (XSSimpleTypeDefinition) getSchemaModel().getTypeDefinition(typeName, getTypeNamespace());
			}
		}
		return memberType;
	}
   
   public boolean getIsSchemaSpecified()
   {
       // The 0x80 bit counts only for nodes whose validity is VALID.
       if ((getValidity() == ItemPSVI.VALIDITY_VALID)
           && (hasProperties()))
       {
           int properties = getStateFlags();
           return ((properties & 0x80) != 0) ? true : false;
       }
       return false;
   }
   
   /**
	 * This method returns the inherited namespace uri from the closest
	 * ancestor (or self) that has a namespace uri.
	 */
	public String getInheritedNamespaceURI() {
		Node currentNode = this;

		// The walk for an attribute starts at its owner element.
		if (this instanceof StoredAttribute)
		{
		    currentNode = ((StoredAttribute) this).getOwnerNode();
		}

		if (currentNode != null) {
			// Stops at the first node with a namespace, or at the topmost node, whose namespace
			// (possibly null) is returned.
			while (currentNode.getNamespaceURI() == null) {
				if (currentNode.getParentNode() == null) {
					break;
				} else {
					currentNode = currentNode.getParentNode();
				}
			}
			return currentNode.getNamespaceURI();
		} else {
			return null;
		}
	}
    
    public XSModel getSchemaModel() {
		return getSchemaRegistry().getModelFor(this);
	}
    
    public Object getActualNormalizedValue() {
		throw new XSException(XSException.NOT_SUPPORTED_ERR, "Unsupported function");
	}

	public short getActualNormalizedValueType() {
		throw new XSException(XSException.NOT_SUPPORTED_ERR, "Unsupported function");
	}

	public ShortList getItemValueTypes() {
		throw new XSException(XSException.NOT_SUPPORTED_ERR, "Unsupported function");
	}
   
	/**
    * @return Returns the typecode.
    */
   @Override
public int getSchemaType() {
       // Stored codes are offset by 300: a stored 1 reads as 301.
       return getSchemaTypeCode() + 300;
   }

	/**
    * Set node just after being created.
    */
   public void setSchemaTypeByName(String localname) {
       // A null name stores -300, so getSchemaType yields 0.
       short typecode = (localname == null) ? 0 : AtomicValue.getTypeCode(new QName("http://www.w3.org/2001/XMLSchema", localname));
       setSchemaTypeCode(typecode - 300);
   }
   
   public void setValidationState(
           short validity,
           short validationAttempted,
           boolean isSchemaSpecified,
           boolean xmlSchemaType,
           boolean sameNamespace)
       {
           setStateFlags(computeValidationState(validity, validationAttempted, isSchemaSpecified, xmlSchemaType, sameNamespace));
       }
   public int computeValidationState(
           short validity,
           short validationAttempted,
           boolean isSchemaSpecified,
           boolean xmlSchemaType,
           boolean sameNamespace)
       {
           // Flag bits: 2 valid, 4 invalid, 8 full, 0x10 partial, 0x80 schema specified, 0x20 XML
           // Schema type, 0x40 same namespace. The getters above and below read these same values.
           int state = 0;
           switch (validity)
           {
           case ItemPSVI.VALIDITY_NOTKNOWN:
               break;
           case ItemPSVI.VALIDITY_INVALID:
               state |= 4;
               break;
           case ItemPSVI.VALIDITY_VALID:
               state |= 2;
               break;
           default:
               // Values outside the PSVI constants are rejected rather than dropped.
               throw new MinetraException(100, "validity");
           }
           switch (validationAttempted)
           {
           case ItemPSVI.VALIDATION_NONE:
               break;
           case ItemPSVI.VALIDATION_PARTIAL:
               state |= 0x10;
               break;
           case ItemPSVI.VALIDATION_FULL:
               state |= 8;
               break;
           default:
               throw new MinetraException(100, "validationAttempted");
           }
           if (isSchemaSpecified)
           {
               state |= 0x80;
           }
           if (xmlSchemaType)
           {
               state |= 0x20;
           }
           if (sameNamespace)
           {
               state |= 0x40;
           }
           return state;
       }
   
   /**
	 * Examine the unnamed members of a union type definition and return the one whose
	 * primitive type matches. If we find more than one member with a matching primitive type we don't
	 * return any of them since it is not possible to determine which one of them is the correct
	 * one.
	 */
	private XSSimpleTypeDefinition findUnionMemberType(XSSimpleTypeDefinition unionTypeDef) {
		XSSimpleTypeDefinition foundTypeDef = null;
		XSObjectList memberTypes = unionTypeDef.getMemberTypes();
		String baseType = TypeInfoImpl.typeNameFor(getSchemaType());
		for (int k = 0; k < memberTypes.getLength(); k++) {
			XSSimpleType memberType = (XSSimpleType) memberTypes.item(k);

			// Only unnamed members are compared, by primitive name against this node's schema type
			// name.
			if (memberType.getName() == null) {
				String primitiveTypeName = getSimplePrimitiveName(memberType);
				if (primitiveTypeName != null && primitiveTypeName.equals(baseType)) {
					// A second match makes the choice ambiguous, so the union itself is returned.
					// The same happens with no match, so the result is never null.
					if (foundTypeDef != null) {
						// If we find more than one with matching primitive type we have to
						// give up
						return unionTypeDef;
					}
					foundTypeDef = memberType;
				}
			}
		}
		return (foundTypeDef != null) ? foundTypeDef : unionTypeDef;
	}
	
	private boolean isXmlSchemaTypeFlag()
    {
        return (getStateFlags() & 0x20) != 0;
     
    }

    private boolean isSameNamespaceFlag()
    {
        return  (getStateFlags() & 0x40) != 0;
    }

    
    /**
     * Decodes the entry written by setTypeName. "ns name" splits at the first space, a bare "name"
     * has no namespace part, and the anonymous marker maps to null.
     */
    public String getTypeName()
    {
        if (isXmlSchemaTypeFlag())
        {
            return TypeInfoImpl.typeNameFor(getSchemaType());
        }
        else
        {
            String extendedName = getNameBase().get(getTypeNameCode());
            if (extendedName != null)
            {
                int indexSpace = extendedName.indexOf(' ');
                String name = (indexSpace != -1) ? extendedName.substring(indexSpace + 1) : extendedName;
                return name.equals("minetra-anonymous") ? null : name;
            }
            else
            {
                // With no stored entry, the inferred schema type supplies the name.
                XSTypeDefinition typeDefinition = getInferredTypeDefinition();
                if (typeDefinition != null)
                {
                    return typeDefinition.getName();
                }
                else
                {
                    return null;
                }
            }
        }
    }
    
    public String getTypeNamespace()
    {
        if (isXmlSchemaTypeFlag())
        {
            return "http://www.w3.org/2001/XMLSchema";
        }
        else
        {
            String extendedName = getNameBase().get(getTypeNameCode());
            if (extendedName != null)
            {
                int indexSpace = extendedName.indexOf(' ');
                // An entry without a space has a namespace only when the same-namespace flag is
                // set; otherwise null.
                if(indexSpace != -1)
                    return extendedName.substring(0, indexSpace);
                else
                {
                    // the type shares the namespace of this node
                    if(isSameNamespaceFlag())
                    {
                        return getNamespaceURI();
                    } 
                }   
            }
            else
            {
                XSTypeDefinition typeDefinition = getInferredTypeDefinition();
                if (typeDefinition != null)
                {
                    return typeDefinition.getNamespace();
                }
            }
            return null;
        }
    }
    
    /**
     * Packs namespace and name into one name-base entry. Differing namespaces give "urn:t Price";
     * a null or shared namespace gives just "Price". Anonymous types store the marker in place of
     * the name.
     */
    public void setTypeName(String namespaceURI, String name, boolean isAnonymous, boolean isSameNamespace)
    {
        String extendedName;
        if (namespaceURI != null && !isSameNamespace)
        {
            StringBuilder sb = new StringBuilder();
            sb.append(namespaceURI);
            sb.append(' ');
            sb.append(isAnonymous ? "minetra-anonymous" : name);
            extendedName = new String(sb);
        }
        else
        {
            extendedName = isAnonymous ? "minetra-anonymous" : name;
        }

        setTypeNameCode(getNameBase().addName(extendedName));
    }
   
   /**
    * Have any properties been set?
    */
   private boolean hasProperties() {
		return !(DomConfiguration.isPsviDisabled(getOwnerDocument()));
	}
   
   public void applyPsvi(ItemPSVI itemPSVI)
	{
		if (itemPSVI != null)
		{
			XSTypeDefinition typeDef = itemPSVI.getTypeDefinition();
			boolean xmlSchemaType = false;
			boolean sameNamespace = false;
			if (typeDef != null)
			{
				// element has a typeDef, set types and all
				XSSimpleTypeDefinition memberTypeDef = itemPSVI.getMemberTypeDefinition();
				// For a union, the matched member's primitive and name are stored instead of the
				// union's.
				if (memberTypeDef != null)
				{
					// it is a union, use type of member type instead
					typeDef = memberTypeDef;
				}

				String primitiveTypeName = getPrimitiveTypeName(typeDef);
				setSchemaTypeByName(primitiveTypeName);

				String typeName = typeDef.getName();

				// A type whose name equals its primitive name is recorded by the flag alone, with
				// no type name entry.
				xmlSchemaType = (typeName != null) && typeName.equals(primitiveTypeName);

				String typeNamespace = typeDef.getNamespace();
				String namespace = getNamespaceURI();
				// Equal namespaces, including both null, let setTypeName store the bare name.
				sameNamespace = (!xmlSchemaType) && ((typeNamespace == null && namespace == null) || (typeNamespace != null && typeNamespace.equals(namespace)));

				if (!xmlSchemaType)
				{
					setTypeName(typeNamespace, typeName, typeDef.getAnonymous(), sameNamespace);
				}
			}
			// The validation state is written even without a type definition, with both flags
			// false.
			setValidationState(itemPSVI.getValidity(), itemPSVI.getValidationAttempted(), itemPSVI.getIsSchemaSpecified(), xmlSchemaType, sameNamespace);
		}
	}
	
	public static String getPrimitiveTypeName(XSTypeDefinition type)
	{

		if (type instanceof XSComplexTypeDefinition)
		{
			return getComplexPrimitiveName((XSComplexTypeDefinition) type);
		}
		else if (type instanceof XSSimpleTypeDefinition)
		{
			return getSimplePrimitiveName((XSSimpleTypeDefinition) type);
		}
		else
		{
			return null;
		}
	}
	
	public static String getSimplePrimitiveName(XSSimpleTypeDefinition type)
	{
		XSObject obj = null;
		// The item type is kept only when neither branch below applies.
		if(type.getItemType() != null)
		{
			obj = type.getItemType();
		}
		// Types in the XML Schema namespace use the type itself
		// instead of the primitive type
		if (type.getNamespace() != null && type.getNamespace().equals("http://www.w3.org/2001/XMLSchema"))
		{
			obj = type;
		}
		else if (type.getPrimitiveType() != null)
		{
			obj = type.getPrimitiveType();
		}
		return (obj != null) ? obj.getName() : null;
	}
	
	public static String getComplexPrimitiveName(XSComplexTypeDefinition type)
	{
		if (type.getSimpleType() != null)
		{
			return getSimplePrimitiveName(type.getSimpleType());
		}
		else
		{
			// Complex types without simple content report "anyType".
			return "anyType";
		}
	}
	
	/**
	 * Checks whether the name and namespace of the given schema object match the
	 * local name and namespace of this node.
	 */
	public boolean matchesNameAndNamespace(XSObject obj)
	{
		// A null name or namespace on the schema object matches only a null on this node.
		return ((obj.getName() != null && obj.getName().equals(getLocalName())) || (obj.getName() == null && getLocalName() == null))
				&& ((obj.getNamespace() != null && obj.getNamespace().equals(getNamespaceURI())) || (obj.getNamespace() == null && getNamespaceURI() == null));
	}

    
    /** 
    * <dl>
    * <dt>Purpose: Gets the code of the node's name.</dt>
    * <dt>Description:</dt>
    * <dd>              
    *     Gets the code of the node's name in
    *     the name table of the database.
     * </dd>
     * <p></p>
    * </dl> 
     */
	public abstract int getNameCode();
	
	  /**
	    * <dl>
	    * <dt>Purpose: Sets the code of the node's name.</dt>
	    * <dt>Description:</dt>
	    * <dd>              
	    *     Sets the code of the node's name in
	    *     the name table of the database.
	     * </dd>
	     * <p></p>
	    * </dl> 
	     */
	public abstract void setNameCode(int namecode);
	
	  /**
	    * <dl>
	    * <dt>Purpose: Gets the code of the node's uri.</dt>
	    * <dt>Description:</dt>
	    * <dd>              
	    *     Gets the code of the node's uri in
	    *     the name table of the database.
	     * </dd>
	     * <p></p>
	    * </dl> 
	     */
	public abstract int getUriCode();
	
	  /**
	    * <dl>
	    * <dt>Purpose: Sets the code of the node's uri.</dt>
	    * <dt>Description:</dt>
	    * <dd>              
	    *     Sets the code of the node's uri in
	    *     the name table of the database.
	     * </dd>
	     * <p></p>
	    * </dl> 
	     */
	public abstract void setUriCode(int uricode);
	
    /**
     * Get the code of the node's prefix of the prefixed name in the name table
     * of the database.
     */
	public abstract int getPrefixIndex();
	
	/**
     * Set the code of the node's prefix of the prefixed name in the name table
     * of the database.
     */
	public abstract void setPrefixIndex(int prefixindex);
	
	/**
     * Get the code of the node's type name in the name table
     * of the database.
     */
	public abstract int getTypeNameIndex();
	
	/**
     * Set the code of the node's type name in the name table
     * of the database.
     */
	public abstract void setTypeNameIndex(int typnamdeindex);
	
	/**
    * <dl>
    * <dt>Purpose: Copy names from the old namebase.</dt>
    * <dt>Description :</dt>
    * <dd> Copies the names referred to by this node from the old namebase to the new
    * namebase. </dd>
     * <p></p>
    * </dl>
    **/

public void copyNamesFrom(NameBase oldnamebase) {

		// Codes are only meaningful within one name base. Each of the four names is read by its
		// old code, added to this node's name base, and its new code stored.
		NameBase newnamebase = getNameBase();
		int oldpostfixcode = getNameCode();
		String postfixvalue = oldnamebase.get(oldpostfixcode);
		int newpostfixcode = newnamebase.addName(postfixvalue);
		setNameCode(newpostfixcode);

		int olduricode = getUriCode();
		String urivalue = oldnamebase.get(olduricode);
		int newuricode = newnamebase.addName(urivalue);
		setUriCode(newuricode);

		int oldprefixcode = getPrefixIndex();
		String prefixvalue = oldnamebase.get(oldprefixcode);
		int newprefixcode = newnamebase.addName(prefixvalue);
		setPrefixIndex(newprefixcode);
		
		int oldtypenamecode = getTypeNameIndex();
		String typenamevalue = oldnamebase.get(oldtypenamecode);
		int newtypenamecode = newnamebase.addName(typenamevalue);
		setTypeNameIndex(newtypenamecode);
	}

	public abstract void beginChange();

	public abstract void endChange();
	
	/**
    * <dl>
    * Purpose: Initialize.
    * Description: Sets the local name, namespace and prefix of this node
    * from the given namespace and qualified name, using the name base of
    * the given document.
    * </dl>
    *
    */
	
   public void initializeFromDocument(StoredDocument doc, String namespace, String name) {
		beginChange();

		// Index entries are removed before the codes change and re-added after, so the index holds
		// the new name. Names go into the document's name base.
		doc.updateIndex(this, false);

		NameBase namebase = doc.getNameBase();

		// "p:a" with namespace "urn:x" stores local "a", namespace "urn:x" and prefix "p". Without
		// a colon the prefix is stored through addName(null).
		String localname = getLocalPartOf(name);
		int localcode = namebase.addName(localname);
		setLocalNameCode(localcode);

		int uricode = namebase.addName(namespace);
		setNamespaceCode(uricode);

		String prefix = getPrefixOf(name);
		int prefixcode = namebase.addName(prefix);
		setPrefixCode(prefixcode);

		doc.updateIndex(this, true);

		endChange();

	}

}
