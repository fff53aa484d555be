package xDB_9_0_1;

import com.minetra.plugin.interfaces.CompositePostingNode;
import com.minetra.plugin.interfaces.MinetraIndexPluginConfigurationIf;

import org.w3c.dom.Attr;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A path value index: the path names the indexed elements by their location steps, and the
 * value steps in its predicate name the elements and attributes below an indexed element whose
 * values make up its composite key, one component per value leaf, in the order of the leaves.
 * An indexed element gets one key for each combination of the values found for its leaves.
 */
public class PathIndex extends AbstractNodeLookup
{
    public PathIndex(Page page, int slot)
    {
        super(page, slot);
    }

    public static PathIndex create(AbstractNode context, String name, String path, int options)
    {
        final PathIndex index = newIndex(context, 4, name, options);
        index.setPathIndexPath(path);
        index.initializeWithContext(context, (MinetraIndexPluginConfigurationIf) null);
        return index;
    }

    @Override
    public int getType()
    {
        return 10;
    }

    /**
     * Composite keys, whose key path comes from the path spec, when the path has several value
     * leaves; a single value is a bare key of its own type.
     */
    @Override
    public int getKeyType()
    {
        final IndexSpec spec = getSpec();
        final IndexSpec values = valueRoot(spec);
        if (values == null)
        {
            return ValueIndex.keyTypeOf(spec.getType());
        }
        final List<IndexSpec> leaves = values.getLeafSpecs();
        return leaves.size() == 1 ? ValueIndex.keyTypeOf(leaves.get(0).getType()) : 12;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends IndexPathSpec<T>> T getFromFactory(NodeFactory<T> factory)
    {
        if (factory != IndexSpec.FACTORY)
        {
            throw new UnsupportedOperationException("Path specs are built by IndexSpec.FACTORY");
        }
        return (T) getSpec();
    }

    private IndexSpec getSpec()
    {
        return new IndexPathParser(getPathIndexPath()).parse();
    }

    /**
     * The component of the composite key that holds the full-text value, or -1 when no value
     * leaf of the path is full-text.
     */
    public int getFtiIndex()
    {
        final IndexSpec values = valueRoot(getSpec());
        final List<IndexSpec> leaves = values == null ? Collections.<IndexSpec>emptyList() : values.getLeafSpecs();
        for (int i = 0; i < leaves.size(); i++)
        {
            if (leaves.get(i).hasFullText())
            {
                return i;
            }
        }
        return -1;
    }

    @Override
    public String toString()
    {
        return "Path value index [" + getPathIndexPath() + "]";
    }

    // ---------------------------------------------------------------------------------------
    // Matching
    // ---------------------------------------------------------------------------------------

    /** The step that the location path ends at: the indexed node. */
    private static IndexSpec indexedStep(IndexSpec spec)
    {
        while (spec.getFirstChildStep() != null)
        {
            spec = spec.getFirstChildStep();
        }
        return spec;
    }

    /** The first value child of the indexed node, the head of the value tree. */
    private static IndexSpec valueRoot(IndexSpec spec)
    {
        return indexedStep(spec).getFirstChildValue();
    }

    private static boolean matchesName(IndexSpec step, Node node)
    {
        final String local = step.getLocalName();
        if (local == null)
        {
            return true;
        }
        final String uri = step.getUri();
        final String nodeUri = node.getNamespaceURI();
        final String nodeLocal = node.getLocalName() != null ? node.getLocalName() : node.getNodeName();
        return local.equals(nodeLocal) && (uri == null || uri.length() == 0 ? nodeUri == null || nodeUri.length() == 0
                : uri.equals(nodeUri));
    }

    /** The elements from the document element down to the given element. */
    private static List<Node> pathOf(Node element)
    {
        final List<Node> path = new ArrayList<Node>();
        for (Node n = element; n != null && n.getNodeType() == Node.ELEMENT_NODE; n = n.getParentNode())
        {
            path.add(0, n);
        }
        return path;
    }

    /**
     * Whether the steps, from the given alternative on, lead from position i of the path to its
     * last element.
     */
    private static boolean matchesSteps(IndexSpec alternatives, List<Node> path, int i)
    {
        for (IndexSpec step = alternatives; step != null; step = step.getNextSiblingStep())
        {
            if (step.isSelfAxis())
            {
                // the document node: the next step starts at the document element
                if (step.getFirstChildStep() != null && matchesSteps(step.getFirstChildStep(), path, i))
                {
                    return true;
                }
                continue;
            }
            final int last = step.isDescendant() ? path.size() - 1 : Math.min(i, path.size() - 1);
            for (int j = i; j <= last; j++)
            {
                if (!matchesName(step, path.get(j)))
                {
                    continue;
                }
                final IndexSpec next = step.getFirstChildStep();
                if (next == null ? j == path.size() - 1 : matchesSteps(next, path, j + 1))
                {
                    return true;
                }
            }
        }
        return false;
    }

    // ---------------------------------------------------------------------------------------
    // Keys
    // ---------------------------------------------------------------------------------------

    /** The text value of a node: the text below it in document order. */
    private static String stringValue(Node node)
    {
        if (node.getNodeType() == Node.ATTRIBUTE_NODE)
        {
            return node.getNodeValue();
        }
        final StringBuilder b = new StringBuilder();
        appendText(b, node);
        return b.toString();
    }

    private static void appendText(StringBuilder b, Node node)
    {
        for (Node c = node.getFirstChild(); c != null; c = c.getNextSibling())
        {
            final short type = c.getNodeType();
            if (type == Node.TEXT_NODE || type == Node.CDATA_SECTION_NODE)
            {
                b.append(c.getNodeValue());
            }
            else if (type == Node.ELEMENT_NODE)
            {
                appendText(b, c);
            }
        }
    }

    /** The nodes that the value step selects from the given context element. */
    private static void select(IndexSpec step, Node context, List<Node> out)
    {
        if (step.isSelfAxis())
        {
            out.add(context);
            return;
        }
        if (step.isAttribute())
        {
            final NamedNodeMap attributes = context.getAttributes();
            if (attributes != null)
            {
                for (int k = 0; k < attributes.getLength(); k++)
                {
                    final Attr a = (Attr) attributes.item(k);
                    if (matchesName(step, a))
                    {
                        out.add(a);
                    }
                }
            }
            return;
        }
        for (Node c = context.getFirstChild(); c != null; c = c.getNextSibling())
        {
            if (c.getNodeType() != Node.ELEMENT_NODE)
            {
                continue;
            }
            if (matchesName(step, c))
            {
                out.add(c);
            }
            if (step.isDescendant())
            {
                select(step, c, out);
            }
        }
    }

    /**
     * Collects, for each value leaf below the given value step, the typed values reached from
     * the context element, in the order of the leaves.
     */
    private void collectValues(IndexSpec valueStep, List<Node> contexts, List<List<Object>> components)
    {
        for (IndexSpec v = valueStep; v != null; v = v.getNextSiblingValue())
        {
            final List<Node> selected = new ArrayList<Node>();
            for (Node context : contexts)
            {
                select(v, context, selected);
            }
            if (v.getFirstChildValue() != null)
            {
                collectValues(v.getFirstChildValue(), selected, components);
            }
            else
            {
                final List<Object> values = new ArrayList<Object>();
                for (Node n : selected)
                {
                    final Object key = ValueIndex.parseTyped(stringValue(n), v.getType(), this);
                    if (key != null && !values.contains(key))
                    {
                        values.add(key);
                    }
                }
                components.add(values);
            }
        }
    }

    /**
     * The composite keys of the element, or null when it is not an indexed element or a
     * component has no value.
     */
    private PostingNode keysOf(ElementNode element, IndexSpec spec)
    {
        final Node node = element;
        if (!matchesSteps(spec, pathOf(node), 0))
        {
            return null;
        }
        final IndexSpec values = valueRoot(spec);
        final List<List<Object>> components = new ArrayList<List<Object>>();
        if (values == null)
        {
            // the indexed element's own value is the key
            final Object key = ValueIndex.parseTyped(stringValue(node), spec.getType(), this);
            if (key == null)
            {
                return null;
            }
            components.add(Collections.<Object>singletonList(key));
        }
        else
        {
            collectValues(values, Collections.singletonList(node), components);
        }
        for (List<Object> c : components)
        {
            if (c.isEmpty())
            {
                return null;
            }
        }
        return new CompositeKey(components, getFtiIndex());
    }

    /**
     * A composite key as a posting tree: a root whose children are the components in order, each
     * a leaf with the values of its component.
     */
    private static final class CompositeKey implements PostingNode
    {
        private static final long serialVersionUID = 1L;

        private final List<CompositePostingNode> children = new ArrayList<CompositePostingNode>();
        private final int ftIndex;

        CompositeKey(List<List<Object>> components, int ftIndex)
        {
            this.ftIndex = ftIndex;
            for (int i = 0; i < components.size(); i++)
            {
                children.add(new Component(this, i, components.get(i), ftIndex));
            }
        }

        public int getComponentCount()
        {
            return children.size();
        }

        public int getFtIndex()
        {
            return ftIndex;
        }

        public CompositePostingNode getParent()
        {
            return null;
        }

        public CompositePostingNode getNextSibling()
        {
            return null;
        }

        public List<CompositePostingNode> getChildren()
        {
            return children;
        }

        public int getComponentIndex()
        {
            return 0;
        }

        public List<?> getValues()
        {
            return null;
        }

        public boolean isLeaf()
        {
            return false;
        }

        public int getChildNumber()
        {
            return 0;
        }
    }

    private static final class Component implements PostingNode
    {
        private static final long serialVersionUID = 1L;

        private final CompositeKey parent;
        private final int index;
        private final List<Object> values;
        private final int ftIndex;

        Component(CompositeKey parent, int index, List<Object> values, int ftIndex)
        {
            this.parent = parent;
            this.index = index;
            this.values = values;
            this.ftIndex = ftIndex;
        }

        public int getComponentCount()
        {
            return parent.getComponentCount();
        }

        public int getFtIndex()
        {
            return ftIndex;
        }

        public CompositePostingNode getParent()
        {
            return parent;
        }

        public CompositePostingNode getNextSibling()
        {
            final List<CompositePostingNode> siblings = parent.getChildren();
            return index + 1 < siblings.size() ? siblings.get(index + 1) : null;
        }

        public List<CompositePostingNode> getChildren()
        {
            return null;
        }

        public int getComponentIndex()
        {
            return index;
        }

        public List<?> getValues()
        {
            return values;
        }

        public boolean isLeaf()
        {
            return true;
        }

        public int getChildNumber()
        {
            return index;
        }
    }

    // ---------------------------------------------------------------------------------------
    // Updaters
    // ---------------------------------------------------------------------------------------

    /**
     * Applies the keys of each indexed element that a change reaches: the elements of the
     * changed subtree and, since an element's key depends on its descendants, its ancestors.
     */
    private abstract class Modifier extends Updater
    {
        final IndexSpec spec = getSpec();

        Modifier(boolean add)
        {
            super(add);
        }

        abstract void apply(PostingNode keys, ElementNode element);

        private void visit(ElementNode element)
        {
            final PostingNode keys = keysOf(element, spec);
            if (keys != null)
            {
                apply(keys, element);
            }
        }

        @Override
        public void startElement(ElementNode element, int uriCode, int localNameCode, DirectionOfModification direction,
                boolean auxiliary)
        {
            if (direction != DirectionOfModification.SIDEBRANCH)
            {
                visit(element);
            }
        }

        @Override
        public void parentElement(ElementNode element, int uriCode, int localNameCode, boolean isParent)
        {
            visit(element);
        }

        @Override
        public int checkAncestors(boolean attribute)
        {
            // any ancestor may be an indexed element whose key covers the change
            return 2;
        }

        @Override
        public boolean needsAttributes()
        {
            return false;
        }
    }

    @Override
    public Updater createUpdater(StoredNode top, boolean add)
    {
        return new Modifier(add)
        {
            @Override
            void apply(PostingNode keys, ElementNode element)
            {
                updateKey(keys, nodeIdOf(element), adding);
            }
        };
    }

    @Override
    public Updater createPageUpdater(IndexBuildBudget cache)
    {
        return new Modifier(true)
        {
            private final CacheClient client = getKeyRange(cache);

            @Override
            void apply(PostingNode keys, ElementNode element)
            {
                client.update(keys, nodeIdOf(element), 0);
            }

            @Override
            public int checkAncestors(boolean attribute)
            {
                // a build walks every element, so no ancestor needs a second visit
                return 0;
            }
        };
    }
}
