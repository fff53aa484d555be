package xDB_9_0_1;

import com.minetra.error.xquery.MinetraXQueryInternalException;
import com.minetra.error.xquery.MinetraXQueryTypeException;

import javax.xml.namespace.QName;

import org.w3c.dom.Node;
import org.w3c.dom.TypeInfo;

/**
 * Represents the representation internally of a result sequence.
 * Sequence types have these components in them
 * - a node type (or group of node types)
 * - an optional node name
 * - an XML Schema type (as a code and/or a type name)
 * - a cardinality
 * <p>
 * Cardinality can be:
 * <p>
 * Exactly one value
 * Zero or more values
 * One or more values
 * Optional value
 * No value
 */
public final class SequenceType {
    /**
     * Kind codes used here: DOM node type numbers (1 element, 2 attribute, 3 text, 7 processing
     * instruction, 8 comment, 9 document) plus 348 atomic, 401 java, 502 any node and 507 any
     * item, as labelled in matchesType.
     */
    private final short nodeKind;
    private final QName nodeName;
    private final QName schemaTypeName;
    private final short schemaType;
    /**
     * Cardinality codes as toString renders them: 0 exactly one (no suffix), 1 '*', 2 '+', 3 '?',
     * 4 empty-sequence().
     */
    private final short cardinality;
    /**
     * Built only when a node name is given; a null matcher makes matchesValue skip the name check.
     */
    private QNameMatcher nameTest;

    /**
     * Set on the copies made by withConversion: values checked against the type are converted
     * to it by the function conversion rules first.
     */
    private boolean conversion;

    // ITEM SequenceType objects
    public static final SequenceType ITEM_ZERO_OR_MORE = new SequenceType((short) 507, null, (short) 350, (short) 1);

    public static final SequenceType ITEM_ONE = new SequenceType((short) 507, null, (short) 350, (short) 0);

    public static final SequenceType ITEM_OPTIONAL = new SequenceType((short) 507, null, (short) 350, (short) 3);

    /** The binding tuples that the clauses of a FLWOR expression pass on, any number of them. */
    public static final SequenceType TUPLE = new SequenceType((short) 507, null, (short) 350, (short) 1);

    // BOOL SequenceType Objects
    public static final SequenceType BOOLEAN_ONE = new SequenceType((short) 348, null, (short) 301, (short) 0);

    // Node SequenceType objects
    public static final SequenceType NODE_ZERO_OR_MORE = new SequenceType((short) 502, null, (short) 350, (short) 1);

    /**
     * Schema code 0 and no schema name, so matchesSchemaType accepts any node of the kind.
     */
    public static final SequenceType NODE_ONE = ofNodeType((short) 502, (short) 0);

    // Atomic SequenceType objects
    public static final SequenceType ATOMIC_ONE = ofSchemaType((short) 318);

    public static SequenceType ofSchemaType(short schemaType) {
        return ofSchemaTypeCardinality(schemaType, (short) 0);
    }

    /**
     * Always the atomic kind (348); the node name stays null.
     */
    public static SequenceType ofSchemaTypeCardinality(short schemaType, short cardinality) {
        return new SequenceType((short) 348, null, schemaType, cardinality);
    }

    public static SequenceType ofNodeType(short nodeType, short cardinality) {
        return ofNodeTypeAndSchemaName(nodeType, null, (short) 0, null, cardinality);
    }

    /**
     * The assert runs only with -ea; kind 0 reaching matchesType as a target throws an internal
     * exception.
     */
    public static SequenceType create(short sequenceTypeKind, QName qname, QName typeName, short cardinality) {
        assert sequenceTypeKind != 0;
        return new SequenceType(sequenceTypeKind, qname, typeName, cardinality);
    }

    public static SequenceType ofNodeTypeAndSchemaType(short nodeType, QName qname, short schemaType, short cardinality) {
        return new SequenceType(nodeType, qname, schemaType, cardinality);
    }

    public static SequenceType ofNodeTypeAndSchemaName(short nodeType, QName qname, short schemaType, QName schemaName, short cardinality) {
        return new SequenceType(nodeType, qname, schemaType, schemaName, cardinality);
    }

    /**
     * Resolves the schema name to a code, where 0 means unresolved. An unresolved name in the XML
     * Schema namespace is rejected with XPST0051. A name in any other namespace keeps code 0 and
     * is matched by name alone in matchesTypeInfo.
     */
    private SequenceType(short nodeType, QName qname, QName schemaName, short cardinality) {
        this.nodeKind = nodeType;
        this.nodeName = qname;
        if (qname != null) {
            nameTest = new QNameMatcher(qname);
        }
        if (schemaName != null) {
            this.schemaTypeName = schemaName;
            this.schemaType = AtomicValue.getTypeCode(schemaName);
            if (this.schemaType == 0 && "http://www.w3.org/2001/XMLSchema".equals(schemaName.getNamespaceURI())) {
                throw new MinetraXQueryTypeException(null, "XPST0051",
                        "The XML Schema built-in type " + schemaName + " is unknown.");
            }
        } else {
            this.schemaTypeName = null;
            this.schemaType = 0;
        }
        this.cardinality = cardinality;
    }

    private SequenceType(short nodeType, QName qname, short schemaType, short cardinality) {
        this(nodeType, qname, schemaType, null, cardinality);
    }

    /**
     * Stores code and name as given, with no lookup, so callers keep them consistent. When both
     * are set, matchesSchemaType tests the code first.
     */
    private SequenceType(short nodeType, QName qname, short schemaType, QName schemaName, short cardinality) {
        this.nodeKind = nodeType;
        this.nodeName = qname;
        if (qname != null) {
            nameTest = new QNameMatcher(qname);
        }
        this.schemaType = schemaType;
        this.schemaTypeName = schemaName;
        this.cardinality = cardinality;
    }

    /**
     * Is this a numeric type?
     *
     * @return true if it is
     */
    public boolean isNumeric() {
        return isNumericType(schemaType);
    }

    /**
     * Codes 302 to 317 and 450 count as numeric; any other code, 0 included, does not.
     */
    public static boolean isNumericType(short type) {
        switch (type) {
            case 302:
            case 303:
            case 304:
            case 305:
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
            case 450:
                return true;
            default:
                return false;
        }
    }

    public boolean isExactlyOneItem() {
        return nodeKind == 507 && cardinality == 0;
    }

    /**
     * Is this an atomic type?
     *
     * @return true if it is
     */
    public boolean isAtomicType() {
        return nodeKind == 348;
    }

    /**
     * Is this a Boolean type?
     *
     * @return true if it is
     */
    public boolean isBoolean() {
        return isBooleanType(schemaType);
    }

    public static boolean isBooleanType(short type) {
        return type == 301;
    }

    /**
     * Is the cardinality optional?
     *
     * @return true if so
     */
    public boolean allowsEmpty() {
        // True for '*', '?' and empty-sequence(); false for exactly one and '+'.
        return cardinality == 1 || cardinality == 3 || cardinality == 4;
    }

    /**
     * Return the type with the given possibly empty.
     *
     * @param possiblyEmpty are we allowing or disallowing the empty sequence?
     * @return the SequenceType
     */
    public SequenceType withPossiblyEmpty(boolean possiblyEmpty) {
        // With true: '+' becomes '*' and exactly one becomes '?'. With false: '*' becomes '+' and
        // '?' becomes exactly one. Empty-sequence() is left as is. A new instance is returned even
        // when nothing changes.
        short newCard = this.cardinality;
        if (possiblyEmpty) {
            if (this.cardinality == 2) {
                newCard = 1;
            } else if (this.cardinality == 0) {
                newCard = 3;
            }
        } else if (this.cardinality == 1) {
            newCard = 2;
        } else if (this.cardinality == 3) {
            newCard = 0;
        }
        return ofNodeTypeAndSchemaName(this.nodeKind, this.nodeName, this.schemaType, this.schemaTypeName, newCard);
    }

    /**
     * Is the cardinality many or one?
     *
     * @return true if so
     */
    public boolean allowsMultiple() {
        return cardinality == 2 || cardinality == 1;
    }

    /**
     * Return the type with the possibility of allowing many items.
     *
     * @param possiblyMany are we allowing or denying the possibility of many items?
     * @return the SequenceType
     */
    public SequenceType withPossiblyMany(boolean possiblyMany) {
        // With true: exactly one becomes '+' and '?' becomes '*'. With false: '*' becomes '?' and
        // '+' becomes exactly one. Empty-sequence() is unchanged.
        short newCard = this.cardinality;
        if (possiblyMany) {
            if (this.cardinality == 0) {
                newCard = 2;
            } else if (this.cardinality == 3) {
                newCard = 1;
            }
        } else if (this.cardinality == 1) {
            newCard = 3;
        } else if (this.cardinality == 2) {
            newCard = 0;
        }
        return ofNodeTypeAndSchemaName(this.nodeKind, this.nodeName, this.schemaType, this.schemaTypeName, newCard);
    }

    /**
     * Relax the schema type of this sequence type.
     *
     * @param otherType the schema type to combine with this one
     * @return this type, or a copy with a relaxed schema type
     */
    public SequenceType relaxSchemaType(short otherType) {
        // Two different numeric types give code 450, the union of the numeric types. Otherwise,
        // outside these two cases the copy gets code 350 and drops the schema name;
        // matchesSchemaType never tests 350, so the copy accepts any value's type.
        if (isNumeric() && otherType == schemaType || isBoolean() && isBooleanType(otherType)) {
            return this;
        }
        short newSchemaType = isNumeric() && isNumericType(otherType) ? (short) 450 : 350;
        return ofNodeTypeAndSchemaName(this.nodeKind, this.nodeName, newSchemaType, null, this.cardinality);
    }

    /**
     * Widens to a cardinality that covers both. Equal codes return this, and exactly one takes the
     * other's code. Mixing '+' with '*' or '?', or '?' with '*' or '+', gives '*', e.g. '+' and
     * '?' give '*'. A receiver of '*' or empty-sequence() keeps its own code.
     */
    public SequenceType combineCardinality(short otherCard) {
        if (this.cardinality == otherCard) {
            return this;
        }
        short newCard = this.cardinality;
        switch (this.cardinality) {
            case 0:
                newCard = otherCard;
                break;
            case 2:
                switch (otherCard) {
                    case 0:
                    case 2:
                        return this;
                    case 1:
                    case 3:
                        newCard = 1;
                        break;
                }
                break;
            case 3:
                switch (otherCard) {
                    case 1:
                    case 2:
                        newCard = 1;
                        break;
                    default:
                        return this;
                }
                break;
        }
        return ofNodeTypeAndSchemaName(this.nodeKind, this.nodeName, this.schemaType, this.schemaTypeName, newCard);
    }

    /**
     * True for the types to which no value conversion applies: all but the atomic types.
     */
    public boolean isPlain() {
        return nodeKind != 348;
    }

    /**
     * The same type, with value conversion on or off.
     */
    public SequenceType withConversion(boolean convert) {
        SequenceType type = ofNodeTypeAndSchemaName(this.nodeKind, this.nodeName, this.schemaType, this.schemaTypeName, this.cardinality);
        type.conversion = convert;
        return type;
    }

    public boolean allowsConversion() {
        return conversion;
    }

    /**
     * The same item type with the given cardinality code.
     */
    public SequenceType withCardinality(short newCardinality) {
        SequenceType type = ofNodeTypeAndSchemaName(this.nodeKind, this.nodeName, this.schemaType, this.schemaTypeName, newCardinality);
        type.conversion = this.conversion;
        return type;
    }

    public short getCardinality() {
        return this.cardinality;
    }

    /**
     * Get the node type.
     *
     * @return the type as a short
     */
    public short getNodeType() {
        return this.nodeKind;
    }

    public short getSchemaType() {
        return this.schemaType;
    }

    /**
     * Whether this type fits where target is expected. Cardinality is checked first, then kind,
     * then schema type.
     */
    public boolean matchesType(SequenceType target) {
        // simple rules
        boolean cardMatches = false;
        // an empty sequence only matches another empty sequence
        if (target.cardinality == 4 ^ this.cardinality == 4) {
            return false;
        }
        if (this.cardinality == target.cardinality) {
            cardMatches = true;
        } else if (this.cardinality == 0) { // a single item fits any cardinality
            cardMatches = true;
        } else if (target.cardinality == 1) { // zero or more accepts anything
            cardMatches = true;
        }
        if (!cardMatches) {
            return false;
        }
        // attempt type level
        switch (target.nodeKind) {
            case 1: // element
            case 2: // attribute
            case 7: // processing instruction
            case 9: // document
                // When this side has no name, only a missing or wildcard target name passes.
                if (this.nodeName != null) {
                    if (!NameUtil.matches(this.nodeName, target.nodeName)) {
                        return false;
                    }
                } else if (target.nodeName != null && !NameUtil.isWildcard(target.nodeName)) {
                    return false;
                }
                if (this.nodeKind != target.nodeKind) {
                    return false;
                }
                break;
            case 3: // text
            case 8: // comment
                if (this.nodeKind != target.nodeKind) {
                    return false;
                }
                break;
            case 348: // atomic
                if (!this.isAtomicType()) {
                    return false;
                }
                break;
            case 401: // java
                // Java kinds need equal class names; no subclass relation is considered here.
                return this.nodeKind == 401
                        && this.nodeName.equals(target.nodeName);
            case 502: // node
                if (this.nodeKind == 348) {
                    return false;
                }
                break;
            case 507:
                // item: can always match item
                break;
            default:
                throw new MinetraXQueryInternalException("Unexpected node type in sequence " + target.nodeKind);
        }
        // A nonzero target code wins: the codes get a subtype test. Only when it is 0 is the
        // target name compared, by plain equality. With neither set, any type passes.
        if (target.schemaType != 0) {
            return AtomicValue.isSubtype(this.schemaType, target.schemaType);
        } else if (target.schemaTypeName != null) {
            return target.schemaTypeName.equals(this.schemaTypeName);
        } else {
            return true;
        }
    }

    /**
     * Tests a single item; cardinality plays no part. Item kind accepts everything without a
     * schema check, and atomic kind rejects nodes.
     */
    public boolean matchesValue(Item val) {
        switch (this.nodeKind) {
            case 507: // item
                return true;
            case 348: // atomic
                return !val.isNode() && matchesSchemaType(val);
            case 401: // java
                if (val.getNodeType() != 401) {
                    return false;
                }
                JavaValueItem jval = (JavaValueItem) val;
                try {
                    // The class name is stored in the local part of the node name and loaded on
                    // every call. Subclasses match, and an unloadable class means no match.
                    Class<?> name = Class.forName(nodeName.getLocalPart());
                    return name.isAssignableFrom(jval.getValue().getClass());
                } catch (ClassNotFoundException e) {
                    return false;
                }
        }
        // Any-node kind accepts every node; other kinds must equal the item's node type exactly.
        if (this.nodeKind == 502) { // node matches any node
            if (!val.isNode()) {
                return false;
            }
        } else if (this.nodeKind != val.getNodeType()) {
            return false;
        }

        if (this.nameTest != null) {
            // in the case of document/element and attribute test, need to check that the name matches.. is only single level
            switch (val.getNodeType()) {
                case Node.ELEMENT_NODE: // element test.. check the name
                    if (!nameTest.matchesElementNode(val.getNode())) {
                        return false;
                    }
                    break;
                case Node.ATTRIBUTE_NODE: // attribute test.. check the name
                    if (!nameTest.matchesNode(val.getNode())) {
                        return false;
                    }
                    break;
                case Node.PROCESSING_INSTRUCTION_NODE: // PI test.. check the name
                    // Compared as a plain string to the local part; namespace and prefix are not
                    // consulted.
                    if (!this.nodeName.getLocalPart().equals(val.getNode().getNodeName())) {
                        return false;
                    }
                    break;
                case Node.DOCUMENT_NODE:
                case Node.DOCUMENT_FRAGMENT_NODE: // document/docfrag test.. check the document/element
                    // make sure the document has a single element node child
                    org.w3c.dom.Node node = val.getNode().firstChild();
                    org.w3c.dom.Node elt = null;
                    while (node != null) {
                        if (node.getNodeType() == Node.ELEMENT_NODE) {
                            if (elt != null) // second element
                            {
                                return false;
                            }
                            elt = node;
                        }
                        node = node.getNextSibling();
                    }
                    if (elt == null) {
                        return false;
                    }
                    if (!nameTest.matchesElementNode(elt)) {
                        return false;
                    }
                default:  // text and comment nodes have no name
            }
        }

        return matchesSchemaType(val);
    }

    private boolean matchesSchemaType(Item val) {
        // With neither code nor name set, every item matches.
        if (this.schemaType != 0 || this.schemaTypeName != null) {
            if (this.schemaType == 350) {
                return true;  // never test this one
            }
            if (this.schemaType != 0) {
                if (val.isOfType(this.schemaType)) {
                    // they are the specified schema type, but is their value ok?
                    TypeInfo info = val.getTypeInfo();
                    // With both a schema name and type info present, codes 330, 326 and 328 pass
                    // outright. Element and attribute nodes must not hold list values.
                    if (info != null && this.schemaTypeName != null) {
                        // see if this value is ok with respect to its derived type
                        if (this.schemaType == 330 ||
                                this.schemaType == 326 ||
                                this.schemaType == 328) {
                            return true;
                        } else if (val.isNode() &&
                                (val.getNodeType() == 1 || val.getNodeType() == 2)) {
                            return !((AbstractTypedNode) val.getNode()).isListValue();
                        }
                    }
                    return true;
                }
            } else {
                // Name-only types need type info; an item without it never matches.
                TypeInfo info = val.getTypeInfo();
                if (info != null) {
                    return matchesTypeInfo(info, this.schemaTypeName);
                }
            }
            return false;
        }
        return true;
    }

    /**
     * Matches when namespace and local name both equal the item's type name (a null namespace
     * matches only null), or when the item's type derives from the named one by restriction or
     * extension.
     */
    private static boolean matchesTypeInfo(TypeInfo info, QName schemaName) {
        String schemaUri = schemaName.getNamespaceURI();
        String schemaLocalName = schemaName.getLocalPart();
        boolean equal = false;
        if (schemaUri == null) {
            if (info.getTypeNamespace() == null) {
                equal = true;
            }
        } else {
            equal = schemaUri.equals(info.getTypeNamespace());
        }
        equal &= schemaLocalName.equals(info.getTypeName());
        return equal || info.isDerivedFrom(schemaUri, schemaLocalName,
                TypeInfo.DERIVATION_RESTRICTION | TypeInfo.DERIVATION_EXTENSION);
    }

    /**
     * Kind word, then name or '*', then ",type", then ')' and the suffix. Examples: "element(*)*"
     * for an unnamed element with '*', and "item()" for item exactly one. The atomic kind prints
     * only its type name and suffix, with no parentheses.
     */
    public String toString() {
        if (this.cardinality == 4) {
            return "empty-sequence()";
        } else {

            StringBuilder res = new StringBuilder();
            switch (this.nodeKind) {
                case 1:
                    res.append("element(");
                    break;
                case 2:
                    res.append("attribute(");
                    break;
                case 9: // document
                    res.append("document-node(");
                    break;
                case 3:
                    res.append("text(");
                    break;
                case 8:
                    res.append("comment(");
                    break;
                case 401:
                    res.append("java(");
                    break;
                case 507:
                    res.append("item(");
                    break;
                case 502:
                    res.append("node(");
                    break;
                case 7:
                    res.append("processing-instruction(");
                    break;
            }
            if (this.nodeKind == 348) {
                if (this.schemaTypeName != null) {
                    res.append(this.schemaTypeName);
                } else {
                    res.append(AtomicValue.getTypeName(this.schemaType));
                }
            } else {
                if (this.nodeName != null) {
                    res.append(this.nodeName);
                } else if (this.nodeKind != 507 && this.nodeKind != 502) {
                    res.append('*');
                }
                if (this.schemaType != 0) {
                    res.append(',');
                    if (this.schemaTypeName != null) {
                        res.append(this.schemaTypeName);
                    } else {
                        res.append(AtomicValue.getTypeName(this.schemaType));
                    }
                }
                res.append(')');
            }

            switch (this.cardinality) {
                case 1:
                    res.append('*');
                    break;
                case 2:
                    res.append('+');
                    break;
                case 3:
                    res.append('?');
                    break;
            }
            return res.toString();
        }
    }

    public boolean equals(Object other) {
        if (other instanceof SequenceType) {
            SequenceType os = (SequenceType) other;
            boolean res = os.nodeKind == this.nodeKind && os.cardinality == this.cardinality;
            // Codes 0 and 350 are treated as equal, since matchesSchemaType accepts any value
            // under either.
            res = res & (os.schemaType == this.schemaType || (this.schemaType == 0 && os.schemaType == 350) || (this.schemaType == 350 && os.schemaType == 0));
            res = res & (os.nodeName == this.nodeName || (os.nodeName != null && os.nodeName.equals(this.nodeName)));
            res = res & (os.schemaTypeName == this.schemaTypeName || (os.schemaTypeName != null && os.schemaTypeName.equals(this.schemaTypeName)));
            return res;
        } else {
            return false;
        }
    }

} // SequenceType
