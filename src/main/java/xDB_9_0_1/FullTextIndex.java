package xDB_9_0_1;

import com.minetra.error.MinetraException;
import com.minetra.index.interfaces.MinetraAnalyzer;
import com.minetra.plugin.interfaces.MinetraExternalIndexOptionsIf;
import com.minetra.plugin.interfaces.MinetraIndexPluginConfigurationIf;
import com.minetra.xquery.fts.MinetraStandardAnalyzer;

import java.io.Reader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.search.Similarity;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class FullTextIndex extends FullTextIndexBase implements Index
{

    /**
     * Constructs a FullTextIndex instance.
     *
     * @param page
     *            the page in which this instance is stored
     * @param slot
     *            the slot in which this instance is stored
     */
    public FullTextIndex(Page page, int slot)
    {
        super(page, slot);
    }

    /**
     * Creates a new full text index.
     *
     * @param context
     * @param name
     * @param options
     * @param elementURI
     * @param elementName
     * @param attributeURI
     * @param attributeName
     * @param analyzerClassName
     * @param plugin
     * @return the new index
     */
    public static FullTextIndex create(
            AbstractNode context,
            String name,
            int options,
            String elementURI,
            String elementName,
            String attributeURI,
            String attributeName,
            String analyzerClassName,
            MinetraIndexPluginConfigurationIf plugin)
    {
        // not stored as value, non-blank
        options |= 0x4800000;
        FullTextIndex index = FullTextIndexBase.create(context, 1, name, options, elementName, attributeName,
                                                          elementURI, attributeURI, analyzerClassName, serializeConfiguration(plugin));
        index.initializeWithContext(context, plugin);
        return index;
    }

    @Override
    public MinetraExternalIndexOptionsIf createExternalOptions(MinetraIndexPluginConfigurationIf plugin, int methods)
    {
        return new ExternalIndexOptions(plugin, 3840);
    }

    @Override
    public int getTypeCode()
    {
        return 0;
    }

    /**
     * Returns whether the postings keep word positions (phrase support).
     */
    @Override
    public boolean hasPosition()
    {
        return (getOptions() & 0x400000) != 0;
    }

    /**
     * Returns whether the postings keep word frequencies (scoring support).
     */
    @Override
    public boolean hasTextLength()
    {
        return (getOptions() & 0x2000000) != 0;
    }

    /**
     * Returns whether this index stores the contents of nodes internally.
     */
    private boolean isStoredAsValue()
    {
        return (getOptions() & 0x4000000) == 0;
    }

    /**
     * Returns a TokenStream for the given text. For best results, the caller
     * should loop through all tokens in the returned TokenStream.
     *
     * @param text
     *            the text to tokenize
     * @return A TokenStream for the given text.
     * @see TokenStream
     */
    public TokenStream tokenize( String text )
    {
        Reader reader = new StringReader(text);
        Analyzer analyzer = getAnalyzer();
        return analyzer.tokenStream(null, reader);
    }

    public static Analyzer newAnalyzer( AbstractSession session, String className )
    {
        return (Analyzer) newInstance(session, className);
    }

    public static Similarity newSimilarity( AbstractSession session, String className )
    {
        return (Similarity) newInstance(session, className);
    }

    public static Object newInstance( AbstractSession session, String className )
    {
        try
        {
            Class<?> c;
            try
            {
                c = session.classForName(className);
            }
            catch (ClassNotFoundException e)
            {
                throw new MinetraException(1201, e, new Object[0]);
            }
            return c.newInstance();
        }
        catch (InstantiationException e)
        {
            throw new MinetraException(1202, e, new Object[0]);
        }
        catch (IllegalAccessException e)
        {
            throw new MinetraException(1201, e, new Object[0]);
        }
    }

    /**
     * Returns the analyzer to use for this index.
     */
    private Analyzer createAnalyzer()
    {
        Analyzer result = null;
        String name = getAnalyzerClassName();
        if (name == null)
        {
            result = new MinetraStandardAnalyzer(getOptions());
        }
        else
        {
            result = newAnalyzer(getSession(), name);
        }
        return result;
    }

    /**
     * Cache for the analyzer instance.
     */
    private Analyzer analyzer;

    /**
     * Returns the analyzer to use for this index.
     */
    public Analyzer getAnalyzer()
    {
        if(analyzer == null) {
            analyzer = createAnalyzer();
        }
        return analyzer;
    }

    /**
     * Returns whether elements are indexed by this index.
     */
    private boolean isElementIndex()
    {
        return (getOptions() & 0x100000) != 0;
    }

    /**
     * Returns whether attributes are included in element values.
     */
    private boolean isIncludingAttributes()
    {
        return (getOptions() & 0x200000) != 0;
    }

    /**
     * Returns whether to make sure no empty values are indexed.
     */
    private boolean isNonBlank()
    {
        return (getOptions() & 0x800000) != 0;
    }

    /**
     * The default implementation is the identity function.
     *
     * @param result
     *            returned as-is
     * @param query
     *            ignored
     */
    public Iterator<Item> wrapResults( Iterator<Item> result, Query query )
    {
        return result;
    }

    /**
     * Returns whether search terms may start with a wildcard.
     */
    public boolean getAllowLeadingWildcard()
    {
        return (getOptions() & 0x1000000) != 0;
    }

    /**
     * Returns description of this component.
     */
    @Override
    public String describe()
    {
        return "Full text index";
    }

    @Override
    public int getType()
    {
        return 7;
    }

    @Override
    public int getKeyType()
    {
        return 0;
    }

    @Override
    public FullTextIndexer getFullTextSpec()
    {
        return new FullTextIndexer(getOptions(), getAnalyzerClassName());
    }

    @Override
    public String toString()
    {
        String s = super.toString();
        StringBuilder buf = new StringBuilder(s);
        buf.append(" [");
        appendQuoted(buf, getAnalyzerClassName());
        buf.append(']');
        return buf.toString();
    }

    /*
     * Iterate over the attributes, children, etc.
     */

    /**
     * Returns the node that follows the given node in document order within
     * top, visiting attributes too if requested, or null if no more.
     *
     * @param top
     * @param current
     * @param includeAttributes
     * @param visitChildren
     */
    private static Node nextNode( StoredNode top, Node current,
                                  boolean includeAttributes,
                                  boolean visitChildren )
    {
        // see if we have more attributes
        if (includeAttributes)
        {
            switch (current.getNodeType())
            {
                case Node.ELEMENT_NODE:
                    if (visitChildren)
                    {
                        // try first attribute
                        StoredAttribute result = ((ElementNode) current).getFirstAttribute();
                        if (result != null)
                        {
                            return result;
                        }
                    }
                    break;
                case Node.ATTRIBUTE_NODE:
                    StoredAttribute attribute = (StoredAttribute) current;
                    // try next attribute
                    StoredAttribute result = attribute.getSecondRef();
                    if (result != null)
                    {
                        return result;
                    }
                    // try children
                    current = attribute.getOwnerElement();
                    visitChildren = true;
                    break;
            }
        }
        // see if we have more children
        if (visitChildren)
        {
            Node result = current.getFirstChild();
            if (result != null)
            {
                return result;
            }
        }
        // see if we have more siblings
        while (!top.equals(current))
        {
            Node nextSibling = current.getNextSibling();
            if (nextSibling != null)
            {
                return nextSibling;
            }
            current = current.getParentNode();
        }
        return null;
    }

    /**
     * Returns the next node in the descendant/attribute hierarchy, or null
     * when there are no more.
     *
     *
     * @param skip
     *            the subtree that is to be skipped, or null to skip nothing
     * @param current
     *            the current node
     * @param includeAttributes
     *            whether attributes are visited when traversing
     * @return the next node in the descendant/attribute hierarchy
     */
    private static Node nextNodeSkipping( StoredNode top, StoredNode skip, Node current,
                                          boolean includeAttributes )
    {
        for (;;)
        {
            boolean visitChildren = true;
            do
            {
                current = nextNode(top, current, includeAttributes, visitChildren);
                // no more nodes ...
                if (current == null)
                {
                    return null;
                }
                visitChildren = !visitChildren || skip == null ||
                    !skip.equals(current);
            }
            while (!visitChildren);
            switch (current.getNodeType())
            {
                case Node.ATTRIBUTE_NODE:
                case Node.TEXT_NODE:
                case Node.CDATA_SECTION_NODE:
                    break;
                default:
                    continue;
            }
            return current;
        }
    }

    static final class NodeRef
    {

        /**
         * Constructor
         */
        public NodeRef( Node node )
        {
            this.node = node;
            visitChildren = true;
        }

        /**
         * The current node
         */
        public Node node;

        /**
         * Whether the children of the current node have already been visited
         */
        public boolean finished;

        /**
         * Whether the current node is still the start node of the traversal
         */
        public boolean visitChildren;
    }

    /**
     * Returns the next node in the descendant/attribute hierarchy of the
     * given reference. Once the children of a node have been visited, the
     * node itself is returned again with the reference marked as finished.
     *
     * @param ref
     *            reference to the current node.
     * @return the next node
     */
    private static Node nextNodeOf( NodeRef ref, boolean includeAttributes )
    {
        Node current = ref.node;
        boolean visitChildren = !ref.finished;

        ref.finished = false;
        // see if we have more attributes
        if (includeAttributes)
        {
            switch (current.getNodeType())
            {
                case Node.ELEMENT_NODE:
                    if (visitChildren)
                    {
                        // try first attribute
                        StoredAttribute result = ((ElementNode) current).getFirstAttribute();
                        if (result != null)
                        {
                            return result;
                        }
                    }
                    break;
                case Node.ATTRIBUTE_NODE:
                    StoredAttribute attribute = (StoredAttribute) current;
                    // try next attribute
                    StoredAttribute result = attribute.getSecondRef();
                    if (result != null)
                    {
                        return result;

                    }
                    // try the children of the owner, else return the owner
                    Element result1 = attribute.getOwnerElement();
                    Node child1 = result1.getFirstChild();
                    if (child1 != null)
                    {
                        return child1;
                    }
                    ref.finished = true;
                    return result1;
            }
        }
        // see if we have more children
        if (visitChildren)
        {
            Node result = current.getFirstChild();
            if (result != null)
            {
                return result;
            }
        }
        // the start node has no children: finish it
        if (ref.visitChildren)
        {
            ref.finished = true;
            return current;
        }
        // see if we have more siblings
        for (;;)
        {
            Node nextSibling = current.getNextSibling();
            if (nextSibling != null)
            {
                return nextSibling;
            }
            ref.finished = true;
            current = current.getParentNode();
            return current;
        }
    }

    private static void advance( StoredNode skip, NodeRef ref, boolean includeAttributes )
    {
        while (true)
        {
            ref.node = nextNodeOf(ref, includeAttributes);
            ref.visitChildren = false;
            if (skip == null || !skip.equals(ref.node))
            {
                // then we found the next successor node
                return;
            }
            ref.finished = true;
        }
    }

    /**
     * Returns the string value of the next successor of the given node within
     * the given subtree, or null if there is no more.
     */
    public static String nextValue( StoredNode top, StoredNode skip, NodeRef ref, boolean includeAttributes )
    {
        // last value accumulated
        String value = null;
        // text buffer, only used when needed
        StringBuilder buf = null;
        while (!ref.finished || !top.equals(ref.node))
        {
            advance(skip, ref, includeAttributes);
            switch (ref.node.getNodeType())
            {
                case Node.ATTRIBUTE_NODE:
                    // return immediately, attribute values are not
                    // aggregated
                    return ref.node.getNodeValue();
                case Node.CDATA_SECTION_NODE:
                case Node.TEXT_NODE:
                    String s = ref.node.getNodeValue();
                    if (value == null)
                    {
                        value = s;
                    }
                    else
                    {
                        if (buf == null)
                        {
                            buf = new StringBuilder(value);
                        }
                        buf.append(s);
                    }
                    break;
                case Node.ENTITY_REFERENCE_NODE:
                    break;
                default:
                    // any other node ends the text collected so far
                    if (value != null)
                    {
                        return buf == null ? value : buf.toString();
                    }
                    break;
            }
        }
        return null;
    }

    /**
     * Returns the value of the next attribute within the given subtree, or
     * null if there is no more.
     */
    public static String nextTextValue( StoredNode top, StoredNode skip, NodeRef ref )
    {
        while (!ref.finished || !top.equals(ref.node))
        {
            advance(skip, ref, true);
            if (ref.node.getNodeType() == Node.ATTRIBUTE_NODE)
            {
                return ref.node.getNodeValue();
            }
        }
        return null;
    }

    /**
     * Returns the terms to index for the given term: all its rotations if
     * rotate is set, else only the term itself.
     *
     * @param origTerm
     * @param rotate
     * @return
     */
    public static List<String> termsOf( String origTerm, boolean rotate )
    {
        if (rotate)
        {
            return rotations(origTerm);
        }
        else
        {
            return Collections.singletonList(origTerm);
        }
    }

    public static List<String> rotations( String origTerm )
    {
        // term length, including terminator
        int len = origTerm.length() + 1;
        // go circular!
        String doubleTerm = '\u0000' + origTerm + '\u0000' + origTerm;
        // list of rotations
        List<String> termList = new ArrayList<String>(len);
        for (int i = 0; i < len; i++)
        {
            // put rotated word on list
            termList.add(doubleTerm.substring(i, len + i));
        }
        return termList;
    }

    /**
     * Updates this index with the text and attribute nodes of an element.
     */
    private void updateElement( ElementNode elem, boolean add )
    {
        Node text = elem;
        boolean includeAttributes = isIncludingAttributes();

        Updater updater = new Updater();
        while ((text = nextNodeSkipping(elem, null, text, includeAttributes)) != null)
        {
            updater.addString(text.getNodeValue());
        }
        updater.flush(elem, null, add);
    }

    /**
     * Updates this index with the text values of an element.
     */
    private void updateWithCreator( ElementNode elem, CacheClient creator, boolean add )
    {
        NodeRef ref = new NodeRef(elem);
        String value;
        boolean includeAttributes = isIncludingAttributes();
        Updater updater = new Updater();
        while ((value = nextValue(elem, null, ref, includeAttributes)) != null)
        {
            updater.addString(value);
        }

        updater.flush(elem, creator, add);
    }

    /**
     * Updates this index with the text values of an element, followed by its
     * attribute values if attributes are included.
     */
    private void updateValueWithCreator( ElementNode elem, CacheClient creator, boolean add )
    {
        Updater updater = new Updater();
        // tokens are only needed when adding or when values cannot be
        // removed by value
        if (add || !canRemoveByValue())
        {
            NodeRef ref = new NodeRef(elem);
            String value;
            while ((value = nextValue(elem, null, ref, false)) != null)
            {
                updater.addString(value);
            }
            if (isIncludingAttributes())
            {
                ref = new NodeRef(elem);
                while ((value = nextTextValue(elem, null, ref)) != null)
                {
                    updater.position++;
                    updater.addString(value);
                }
            }
        }
        updater.flush(elem, creator, add);
    }

    /**
     * Update this index for an element of which the given desc is being
     * inserted or deleted: the old terms are removed, then the new ones are
     * added.
     */
    private void updateSkipping( ElementNode elem, StoredNode desc, boolean add )
    {
        Node text = elem;
        StoredNode skip = add ? desc : null;
        boolean includeAttributes = isIncludingAttributes();
        Updater updater = new Updater();
        while ((text = nextNodeSkipping(elem, skip, text, includeAttributes)) != null)
        {
            updater.addString(text.getNodeValue());
        }
        updater.flush(elem, null, false);

        text = elem;
        // Note: get a new updater, because it has stored positions
        updater = new Updater();
        skip = add ? null : desc;
        while ((text = nextNodeSkipping(elem, skip, text, includeAttributes)) != null)
        {
            updater.addString(text.getNodeValue());
        }
        updater.flush(elem, null, true);
    }

    /**
     * Update this index for an element of which the given desc is being
     * inserted or deleted: the old terms are removed, then the new ones are
     * added.
     */
    private void updateSkippingRef( ElementNode elem, StoredNode desc, boolean add )
    {
        StoredNode skip = add ? desc : null;
        boolean includeAttributes = isIncludingAttributes();

        NodeRef ref = new NodeRef(elem);
        String value;
        Updater updater = new Updater();
        while ((value = nextValue(elem, skip, ref, includeAttributes)) != null)
        {
            updater.addString(value);
        }
        updater.flush(elem, null, false);

        // Note: get a new updater, because it has stored positions
        skip = add ? null : desc;
        ref = new NodeRef(elem);
        updater = new Updater();
        while ((value = nextValue(elem, skip, ref, includeAttributes)) != null)
        {
            updater.addString(value);
        }
        updater.flush(elem, null, true);
    }

    /**
     * Update this index for the given element ancestor, whose content changes
     * to contain the given descendant, or to contain no such subtree.
     */
    private void updateDescendants( ElementNode elem, StoredNode desc, boolean add )
    {
        StoredNode skip = add ? desc : null;
        updatePhase(elem, skip, false);
        skip = add ? null : desc;
        updatePhase(elem, skip, true);
    }

    private void updatePhase( ElementNode elem, StoredNode skip, boolean add )
    {
        Updater updater = new Updater();
        if (add || !canRemoveByValue())
        {
            NodeRef ref = new NodeRef(elem);
            String value;
            while ((value = nextValue(elem, skip, ref, false)) != null)
            {
                updater.addString(value);
            }
            if (isIncludingAttributes())
            {
                ref = new NodeRef(elem);
                while ((value = nextTextValue(elem, skip, ref)) != null)
                {
                    updater.position++;
                    updater.addString(value);
                }
            }
        }
        updater.flush(elem, null, add);
    }

    /**
     * Update this index for the given element ancestor, whose content changes
     * to contain the given descendant, or to contain no such subtree.
     */
    @Override
    public void indexNodeUpdate( ElementNode elem, StoredNode desc, boolean add )
    {
        if (isElementIndex())
        {
            if (getAnalyzer() instanceof MinetraAnalyzer)
            {
                updateWithAnalyzer(elem, desc, add);
            }
            else if (!isStoredAsValue())
            {
                updateDescendants(elem, desc, add);
            }
            else if (isNonBlank())
            {
                updateSkippingRef(elem, desc, add);
            }
            else
            {
                updateSkipping(elem, desc, add);
            }
        }
        else
        {
            super.indexNodeUpdate(elem, desc, add);
        }
    }

    private void updateWithAnalyzer( ElementNode elem, StoredNode desc, boolean add )
    {
        MinetraAnalyzer analyzer = (MinetraAnalyzer) getAnalyzer();

        MinetraAnalyzer.Operation phase;
        phase = (add ? MinetraAnalyzer.Operation.ADD_DESCENDANT_REMOVE_PHASE
                : MinetraAnalyzer.Operation.REMOVE_DESCENDANT_REMOVE_PHASE);
        TokenStream ts = analyzer.tokenStreamFromNode(null, elem, desc, this, phase);
        Updater updater = new Updater();
        updater.addTokens(ts);
        updater.flush(elem, null, false);

        phase = (add ? MinetraAnalyzer.Operation.ADD_DESCENDANT_ADD_PHASE
                : MinetraAnalyzer.Operation.REMOVE_DESCENDANT_ADD_PHASE);
        ts = analyzer.tokenStreamFromNode(null, elem, desc, this, phase);
        updater = new Updater();
        updater.addTokens(ts);
        updater.flush(elem, null, true);
    }

    /**
     * Overwritten, uses isElementIndex.
     */
    @Override
    public final int getElementDefaultCount()
    {
        if (getAttributeName() == null)
        {
            return isElementIndex() ? 2 : 1;
        }
        return 0;
    }

    /**
     * Overwritten, uses isElementIndex.
     */
    @Override
    public final int getAttributeDefaultCount()
    {
        if (isIncludingAttributes() && getAttributeName() == null)
        {
            return isElementIndex() ? 2 : 1;
        }
        return 0;
    }

    /**
     * FullTextIndex.
     */
    @Override
    public void indexElement( ElementNode elem, boolean add )
    {
        if (add)
        {
            indexChildren(elem);
        }
        if (getAnalyzer() instanceof MinetraAnalyzer)
        {
            updateNodeTokens((StoredNode) elem, null, add);
        }
        else if (!isStoredAsValue())
        {
            updateValueWithCreator(elem, null, add);
        }
        else if (isNonBlank())
        {
            updateWithCreator(elem, null, add);
        }
        else
        {
            updateElement(elem, add);
        }
    }

    /**
     * Updates this index with the analyzer's tokens for the given node.
     *
     * @param node
     * @param creator
     * @param add
     */
    private void updateNodeTokens( StoredNode node, CacheClient creator, boolean add )
    {
        MinetraAnalyzer analyzer = (MinetraAnalyzer) getAnalyzer();
        MinetraAnalyzer.Operation operation = (add ? MinetraAnalyzer.Operation.ADD : MinetraAnalyzer.Operation.REMOVE);
        // no tokens are needed when removing by value
        boolean tokenizationIsNecessary = !canRemoveByValue() || (operation != MinetraAnalyzer.Operation.REMOVE);
        Updater updater = new Updater();
        if (tokenizationIsNecessary)
        {
            TokenStream tokenStream = analyzer.tokenStreamFromNode(null, node, null, this, operation);
            updater.addTokens(tokenStream);
        }
        updater.flush(node, creator, add);
    }

    /**
     * FullTextIndex.
     */
    @Override
    public void indexAttribute( ElementNode elem, StoredAttribute attr, boolean add )
    {
        updateAttributeWithCreator(elem, attr, null, add);
    }

    private void updateAttributeWithCreator( ElementNode elem, StoredAttribute attr, CacheClient creator, boolean add )
    {
        Updater updater = new Updater();
        if (getAnalyzer() instanceof MinetraAnalyzer)
        {
            MinetraAnalyzer analyzer = (MinetraAnalyzer) getAnalyzer();
            MinetraAnalyzer.Operation operation = (add ? MinetraAnalyzer.Operation.ADD : MinetraAnalyzer.Operation.REMOVE);
            TokenStream tokenStream = analyzer.tokenStreamFromNode(null, attr, null, this, operation);
            updater.addTokens(tokenStream);
        }
        else
        {
            updater.addString(attr.getValue());
        }
        updater.flush(elem, creator, add);
    }

    /**
     * FullTextIndex.
     */
    @Override
    public void insertElement( CacheClient creator, ElementNode elem )
    {
        indexChildren(elem);
        if (getAnalyzer() instanceof MinetraAnalyzer)
        {
            updateNodeTokens((StoredNode) elem, creator, true);
        }
        else
        {
            updateValueWithCreator(elem, creator, true);
        }
    }

    /**
     * FullTextIndex.
     */
    @Override
    public void insertAttribute( CacheClient creator, ElementNode elem, StoredAttribute attr )
    {
        updateAttributeWithCreator(elem, attr, creator, true);
    }

    /**
     * Checks contents of child text nodes.
     */
    private void indexChildren( ElementNode elem )
    {
        if (!isElementIndex())
        {
            Node child = elem.firstChild();
            if (child != null)
            {
                ValueIndex.checkTextNode(child, this);
            }
        }
    }

    // inner class
    final private class Updater
    {

        /**
         * Whether this index stores node values; passed on when collecting
         * terms.
         */
        private final boolean removeByValue = isStoredAsValue();

        private final Collection<PositionedTerm> terms = new ArrayList<PositionedTerm>();

        private int position;

        private void addString( String value )
        {
            TokenStream ts = tokenize(value);
            addTokens(ts);
        }

        private void addTokens( TokenStream ts )
        {
            position = TokenPositions.addTokens(terms, ts, removeByValue, position);
        }

        private void flush( StoredNode elem, CacheClient creator, boolean add )
        {
            // non-empty document
            int textLength = position == 0 ? 1 : position;
            boolean allowLeadingWildcard = getAllowLeadingWildcard();
            long indexValue = AbstractNodeLookup.nodeIdOf(elem);

            List<PositionedTerm> termSet = new ArrayList<PositionedTerm>();
            for (PositionedTerm tp : terms)
            {
                List<String> termList = termsOf(tp.getToken(), allowLeadingWildcard);
                int position0 = tp.getPosition();
                for (String term : termList)
                {
                    termSet.add(new PositionedTerm(term, position0));
                }
            }
            PostingKeyNode tree = new PostingKeyNode(termSet);
            if (creator == null)
            {
                FullTextIndex.this.updateKey(tree, indexValue, textLength, add);
            }
            else
            {
                creator.update(tree, indexValue, textLength);
            }
        }
    }
}
