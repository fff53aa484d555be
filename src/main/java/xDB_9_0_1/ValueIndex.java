/*
 * Maintains an index from the typed value of matching elements or attributes to the ids of the
 * elements that carry them. The type sits in bits 8 to 15 of the options. parseTyped turns the
 * text of a lone text child, or an attribute value, into a String, Integer, Long, Float or Double
 * key, and keeps date, time and duration values as strings. Updates run through a Modifier that
 * resolves the configured names to codes for each document's name base. It then adds or removes
 * keys through indexElement and indexAttribute, or, for a page build, feeds a CacheClient through
 * insertElement and insertAttribute.
 */
package xDB_9_0_1;

import com.minetra.error.MinetraException;
import com.minetra.plugin.interfaces.MinetraIndexPluginConfigurationIf;

import org.w3c.dom.Node;

/**
 * A value index. The value of an indexed element or attribute is converted to a key of the index type: a string, a
 * number, a date/time or a duration.
 */
public class ValueIndex extends AbstractNodeLookup
{
    public ValueIndex(Page page, int slot)
    {
        super(page, slot);
    }

    public static ValueIndex createIndex(AbstractNode context, String name, int options, String elementURI, String elementName, String attributeURI, String attributeName)
    {
        // newIndex receives the element and attribute names before their URIs, with 0 as its
        // second argument; the index is then initialised with no plugin configuration.
        final ValueIndex index = newIndex(context, 0, name, options, elementName, attributeName, elementURI, attributeURI);
        index.initializeWithContext(context, (MinetraIndexPluginConfigurationIf) null);
        return index;
    }

    // ---------------------------------------------------------------------------------------
    // Key extraction
    // ---------------------------------------------------------------------------------------

    public static String readNodeValue(ElementNode element, PersistentIndex index)
    {
        final Node child = element.firstChild();
        final String value;
        if (child == null)
        {
            // An element with no children indexes as the empty string, which parseTyped keeps only
            // for string indexes.
            value = "";
        }
        else
        {
            checkTextNode(child, index);
            value = child.getNodeValue();
        }
        return value;
    }

    public static void checkTextNode(Node child, PersistentIndex index)
    {
        // only a single text or CDATA child can be indexed
        if (child.getNextSibling() != null)
        {
            // Split or mixed content, e.g. text followed by a comment or a child element, is
            // rejected with error 1811 naming the index.
            throw new MinetraException(1811, index.getName());
        }

        int childType = child.getNodeType();

        if (!(childType == Node.TEXT_NODE || childType == Node.CDATA_SECTION_NODE))
        {
            // A single child that is an element, comment or processing instruction fails with
            // 1812.
            throw new MinetraException(1812);
        }
    }

    public Object keyFromElement(ElementNode element)
    {
        final String v = readNodeValue(element, this);
        return parseValue(v);
    }

    public Object keyFromAttribute(StoredAttribute attribute)
    {
        final String v = attribute.getValue();
        return parseValue(v);
    }

    public Object parseValue(String v)
    {
        final int type = getTypeCode();
        return parseTyped(v, type, this);
    }

    public static Object parseTyped(String v, int type, PersistentIndex index)
    {
        // A null key makes indexElement, indexAttribute, insertElement and insertAttribute skip
        // the node, so empty values are left out of non-string indexes.
        if (v.length() == 0)
        {
            // empty string encoded as empty key for string index, null key otherwise
            return (type == 0) ? v : null;
        }
        try
        {
            return parseByType(v, type);
        }
        catch (NumberFormatException nfe)
        {
            // Only NumberFormatException is mapped to error 1815 with the index name; an unknown
            // type code still fails inside parseByType with 1813.
            throw new MinetraException(1815, index.getName());
        }
    }

    /**
     * Returns a value representing the string value for the given type. The string value is parsed for the given type
     * and a corresponding object is returned, for example a java.lang.Integer for an int index or a java.lang.Float
     * for a float index.
     *
     * @param v The string value.
     * @param type The index type.
     * @return An object representation of the given string in the given type.
     * @throws IllegalArgumentException When the given string cannot be parsed into the given type.
     */
    private static Object parseByType(String v, int type)
    {
        switch (type)
        {
            case 0:
                return v;
            case 256:
                // Integer and Long parsing reject surrounding whitespace, so the value is trimmed
                // first: " 42 " in an INT index becomes 42, while "4.2" throws
                // NumberFormatException.
                return Integer.valueOf(v.trim());
            case 512:
                return Long.valueOf(v.trim());
            case 768:
                // Float.valueOf and Double.valueOf ignore leading and trailing whitespace
                // themselves.
                return Float.valueOf(v);
            case 1024:
                return Double.valueOf(v);
            case 1280:
            case 1536:
            case 1792:
            case 3328:
            case 3584:
                // Date, time and duration values are not parsed here; they stay as the raw string.
                return v;
        }
        throw new MinetraException(1813, "Illegal index type " + type);
    }

    @Override
    public <T extends IndexPathSpec<T>> T getFromFactory(NodeFactory<T> factory)
    {
        final T att;
        final String attName = getAttributeName();
        final int terminalType;
        final int terminalCount;
        final FullTextIndexer terminalFullTextSpec;
        // With no attribute name, the element itself is the terminal step and carries the index
        // type, count 3 and the full-text spec.
        if (attName == null)
        {
            // index elements
            att = null;
            terminalType = getTypeCode();
            terminalCount = 3;
            terminalFullTextSpec = getFullTextSpec();
        }
        else
        {
            // index attributes
            att = factory.create(false, false, true, false, null, null, null, null, getTypeCode(), getAttributeURI(), attName, 1, getFullTextSpec());
            terminalType = 0;
            terminalCount = 0;
            terminalFullTextSpec = null;
        }
        return factory.create(true, false, false, false, att, null, null, null, terminalType, getElementURI(), getElementName(), terminalCount, terminalFullTextSpec);
    }

    public FullTextIndexer getFullTextSpec()
    {
        // Returns null in this class, so getFromFactory passes no full-text spec.
        return null;
    }

    public int getTypeCode()
    {
        // Keeps bits 8 to 15 of the options, so the low byte plays no part in the type. For
        // example, options 0x0301 give 0x0300, which is 768, a FLOAT index.
        return getOptions() & 0xff00;
    }

    private String getTypeName()
    {
        final int type = getTypeCode();
        return "TYPE_" + typeName(type);
    }

    /**
     * Returns the name of the given index type.
     *
     * @param type The index type.
     * @return Corresponding name for the given index type.
     * @throws MinetraException An exception is thrown when the given type is not defined.
     */
    public static String typeName(int type)
    {
        switch (type)
        {
            case 0:
                return "STRING";
            case 256:
                return "INT";
            case 512:
                return "LONG";
            case 768:
                return "FLOAT";
            case 1024:
                return "DOUBLE";
            case 1280:
                return "DATE_TIME";
            case 1536:
                return "DATE";
            case 1792:
                return "TIME";
            case 3328:
                return "YEAR_MONTH_DURATION";
            case 3584:
                return "DAY_TIME_DURATION";
        }
        throw new MinetraException(1813, "Illegal index type " + type);
    }

    public String describe()
    {
        return "Value index (" + getTypeName() + ")";
    }

    @Override
    public String toString()
    {
        // Produces text such as "Value index (TYPE_INT) [" followed by the element URI, element
        // name, attribute URI and attribute name, each passed through appendQuoted.
        final String delimiter = ", ";
        final StringBuilder b = new StringBuilder();
        b.append(describe());
        b.append(" [");
        appendQuoted(b, getElementURI());
        b.append(delimiter);
        appendQuoted(b, getElementName());
        b.append(delimiter);
        appendQuoted(b, getAttributeURI());
        b.append(delimiter);
        appendQuoted(b, getAttributeName());
        b.append(']');
        return new String(b);
    }

    @Override
    public int getType()
    {
        return 4;
    }

    @Override
    public int getKeyType()
    {
        final int type = getTypeCode();
        return keyTypeOf(type);
    }

    public static int keyTypeOf(int type)
    {
        switch (type)
        {
            case 0:
                return 0;
            case 256:
                return 1;
            case 512:
                return 2;
            case 768:
                return 3;
            case 1024:
                return 4;
            case 1280:
                return 7;
            case 1536:
                return 8;
            case 1792:
                return 9;
            case 3328:
                return 11;
            case 3584:
                return 10;
        }
        throw new MinetraException(1813, "Illegal index type " + type);
    }

    public int getElementDefaultCount()
    {
        // Element indexes report a default count of 1 and attribute indexes 0; the updater from
        // createUpdater returns these from checkAncestors.
        return getAttributeName() == null ? 1 : 0;
    }

    public int getAttributeDefaultCount()
    {
        return 0;
    }

    public void indexElement(ElementNode element, boolean add)
    {
        final Object v = keyFromElement(element);
        if (v != null)
        {
            updateKey(PostingKeyNode.of(v), nodeIdOf(element), add);
        }
    }

    public void indexAttribute(ElementNode element, StoredAttribute attribute, boolean add)
    {
        final Object v = keyFromAttribute(attribute);
        if (v != null)
        {
            updateKey(PostingKeyNode.of(v), nodeIdOf(element), add);
        }
    }

    public void indexNodeUpdate(ElementNode element, StoredNode top, boolean add)
    {
        // On removal nothing is checked. On addition the element's content must again be a single
        // text or CDATA child, or checkTextNode rejects the change.
        if (add)
        {
            final Node child = element.firstChild();
            if (child != null)
            {
                checkTextNode(child, this);
            }
        }
    }

    public void insertElement(CacheClient creator, ElementNode element)
    {
        final Object v = keyFromElement(element);
        if (v != null)
        {
            // Page builds always pass 0 as the third argument of update.
            creator.update(PostingKeyNode.of(v), nodeIdOf(element), 0);
        }
    }

    public void insertAttribute(CacheClient creator, ElementNode element, StoredAttribute attribute)
    {
        final Object v = keyFromAttribute(attribute);
        if (v != null)
        {
            creator.update(PostingKeyNode.of(v), nodeIdOf(element), 0);
        }
    }

    /**
     * Receives document, element and attribute events, filters them by the configured names using
     * name codes, and calls the abstract applyToElement or applyToAttribute for each match. The
     * subclasses decide whether that updates the index directly or feeds a page build.
     */
    private abstract class Modifier extends Updater
    {
        private final String elementURI;
        private final String elementName;
        private final String attributeURI;
        private final String attributeName;
        private NameBase lastNameBase;
        private int elementUriCode;
        private int elementNameCode;
        private int attributeUriCode;
        private int attributeNameCode;
        /**
         * Set by startElement for the current element and read by needsAttributes, so attributes
         * are requested only under a matching element.
         */
        private boolean matched;
        private final StoredNode top;

        public Modifier(StoredNode newTop, boolean add)
        {
            super(add);

            elementURI = ValueIndex.this.getElementURI();
            elementName = ValueIndex.this.getElementName();
            attributeURI = ValueIndex.this.getAttributeURI();
            attributeName = ValueIndex.this.getAttributeName();
            top = newTop;
        }

        // resolves the name codes again whenever the document uses another name base
        @Override
        public void startDocument(StoredDocument doc)
        {
            final NameBase namebase = doc.getNameBase();
            // Codes are cached per name base, so documents that share one skip the lookups; the
            // first document always resolves because lastNameBase starts null.
            if (lastNameBase == null || !lastNameBase.equals(namebase))
            {
                this.elementUriCode = codeOf(namebase, elementURI);
                elementNameCode = codeOf(namebase, elementName);
                attributeUriCode = codeOf(namebase, attributeURI);
                attributeNameCode = codeOf(namebase, attributeName);
                lastNameBase = namebase;
            }
        }

        /**
         * The code of a name: -1 for no name, -2 for a name the document does not use, which
         * matches nothing.
         */
        private int codeOf(NameBase namebase, String name)
        {
            final int code = namebase.get(name);
            // A name that is set but comes back as -1 becomes -2, so it cannot be taken for the -1
            // that matchesElement and isAttributeNameUnknown treat as no name.
            return (code == -1 && name != null) ? -2 : code;
        }

        private boolean matchesElement(int elementURI, int elementName)
        {
            // An element name code of -1 accepts every element; otherwise both the name code and
            // the namespace code must match.
            return (this.elementNameCode == -1) || (elementName == this.elementNameCode && elementURI == this.elementUriCode);
        }

        private boolean isAttributeNameUnknown()
        {
            return this.attributeNameCode == -1;
        }

        @Override
        public void parentElement(ElementNode element, int elementURI, int elementName, boolean exists)
        {
            // Only element-value indexes react here, re-checking the content of a matching parent
            // whose children changed.
            if (isAttributeNameUnknown())
            {
                // re-evaluate, but only if element name matches...
                if (matchesElement(elementURI, elementName))
                {
                    indexNodeUpdate(element, this.top, adding);
                }
            }
        }

        public abstract void applyToElement(ElementNode element);

        @Override
        public void startElement(ElementNode element, int elementURI, int elementName, DirectionOfModification direction, boolean auxiliary)
        {
            // Side-branch elements are skipped and leave matched as it was.
            if (direction != DirectionOfModification.SIDEBRANCH)
            {
                matched = matchesElement(elementURI, elementName);
                if (matched && isAttributeNameUnknown())
                {
                    applyToElement(element);
                }
            }
        }

        @Override
        public final boolean needsAttributes()
        {
            // Attributes are needed only under a matched element, with an attribute name code of 0
            // or more and an attribute namespace code other than -2.
            return matched && this.attributeNameCode >= 0 && this.attributeUriCode != -2;
        }

        private boolean matchesAttribute(int attributeURI, int attributeName)
        {
            return (attributeName == this.attributeNameCode && attributeURI == this.attributeUriCode);
        }

        public abstract void applyToAttribute(ElementNode element, StoredAttribute attribute);

        @Override
        public void attribute(ElementNode element, int elementURI, int elementName, StoredAttribute attribute,
                                          int attributeURI, int attributeName, DirectionOfModification direction)
        {
            final boolean sidebranch = direction == DirectionOfModification.SIDEBRANCH;
            // An attribute counts only when its own codes and its element's codes both match and
            // it is not on a side branch.
            if (!sidebranch && matchesAttribute(attributeURI, attributeName) && matchesElement(elementURI, elementName))
            {
                applyToAttribute(element, attribute);
            }
        }
    }

    @Override
    public Updater createUpdater(final StoredNode top, boolean add)
    {
        return new Modifier(top, add)
        {
            // Taken once when the updater is built, from the index's default counts.
            private int elementDefault = getElementDefaultCount();
            private int attributeDefault = getAttributeDefaultCount();

            @Override
            public int checkAncestors(boolean attributes)
            {
                return attributes ? attributeDefault : elementDefault;
            }

            @Override
            public void applyToElement(ElementNode element)
            {
                indexElement(element, adding);
            }

            @Override
            public void applyToAttribute(ElementNode element, StoredAttribute attribute)
            {
                indexAttribute(element, attribute, adding);
            }
        };
    }

    @Override
    public Updater createPageUpdater(IndexBuildBudget cache)
    {
        // No top node and always adding, since a page build only inserts keys.
        return new Modifier(null, true)
        {
            // Fetched once per page updater from the build budget; every insert made by this
            // updater goes to it.
            private final CacheClient creator = getKeyRange(cache);

            @Override
            public void applyToElement(ElementNode element)
            {
                insertElement(this.creator, element);
            }

            @Override
            public void applyToAttribute(ElementNode element, StoredAttribute attribute)
            {
                insertAttribute(this.creator, element, attribute);
            }
        };
    }
}
