/*
 * Describes an index definition as a tree of specs, each linked in two independent chains. The
 * value chain (firstChildValue/nextSiblingValue) names the values indexed below a node. The step
 * chain (firstChildStep/nextSiblingStep) holds the path leading to that node, and siblings in the
 * step chain are alternatives. The self-typed generic T lets getSelf and the tree walks return the
 * concrete subclass. From these links the class derives leaf lists, an XPath to the first
 * full-text value, whether a required child exists, and a printed form where only value leaves
 * show their type, cardinality marker and full-text settings.
 */
package xDB_9_0_1;

import java.util.ArrayList;
import java.util.List;

import javax.xml.namespace.QName;

public abstract class IndexPathSpec<T extends IndexPathSpec<T>> {
    private boolean descendant;
    private final boolean selfAxis;
    private final boolean attribute;
    private final boolean metadata;
    private T firstChildValue;
    private T nextSiblingValue;
    private T firstChildStep;
    private T nextSiblingStep;
    private int type;
    private final String uri;
    private final String localName;
    private int cardinality;
    private FullTextIndexer fullTextInfo;
    
    /**
     * Counts the setFirstChildStep calls that made this spec someone's first child step; a count
     * other than 1 marks a step shared by several alternatives, where appendSteps stops printing
     * each alternative.
     */
    private int stepRefCount;

    public IndexPathSpec(final boolean descendant, final boolean selfaxis, final boolean attribute, final boolean metadata, final T firstChildValue, final T nextSiblingValue, final T firstChildStep, final T nextSiblingStep, final int type, final String uri, final String localname, final int cardinality, final FullTextIndexer fullTextInfo) {
        this.descendant = descendant;
        this.selfAxis = selfaxis;
        this.attribute = attribute;
        this.metadata = metadata;
        this.firstChildValue = firstChildValue;
        this.nextSiblingValue = nextSiblingValue;
        this.firstChildStep = firstChildStep;
        this.nextSiblingStep = nextSiblingStep;
        this.type = type;
        this.uri = uri;
        this.localName = localname;
        this.cardinality = cardinality;
        this.fullTextInfo = fullTextInfo;
    }
    
    /**
     * Must return this object typed as T; getLeafSpecs and getIndexedNode rely on it to hand back
     * the concrete subclass.
     */
    public abstract T getSelf();

    public boolean isDescendant() {
        return descendant;
    }
    
    public void setDescendant(final boolean descendant) {
        this.descendant = descendant;
    }
    
    public boolean isSelfAxis() {
        return selfAxis;
    }
    
    public boolean isAttribute() {
        return attribute;
    }
    
    public boolean isMetadata() {
        return metadata;
    }
    
    public T getFirstChildValue() {
        return firstChildValue;
    }
    
    public void setFirstChildValue(final T firstChildValue) {
        this.firstChildValue = firstChildValue;
    }
    
    public T getNextSiblingValue() {
        return nextSiblingValue;
    }
    
    public void setNextSiblingValue(final T nextSiblingValue) {
        this.nextSiblingValue = nextSiblingValue;
    }
    
    public T getFirstChildStep() {
        return firstChildStep;
    }
    
    public void setFirstChildStep(final T firstChildStep) {
        this.firstChildStep = firstChildStep;
        ((IndexPathSpec)firstChildStep).stepRefCount++;
    }
    
    public T getNextSiblingStep() {
        return nextSiblingStep;
    }
    
    public void setNextSiblingStep(final T nextSiblingStep) {
        this.nextSiblingStep = nextSiblingStep;
    }
    
    public int getType() {
        return type;
    }
    
    public void setType(final int type) {
        this.type = type;
    }
    
    public String getUri() {
        return uri;
    }
    
    public String getLocalName() {
        return localName;
    }
    
    /**
     * A null localName acts as a wildcard and defers to NameUtil.matchesWildcard; otherwise the
     * node's QName must equal one built from uri and localName.
     */
    public boolean matchesNode(final QueryCondition pnode) {
        QName qName = pnode.getQName();
		return localName == null ?
		        NameUtil.matchesWildcard(qName) :
		        qName.equals(new QName(uri, localName));
    }
    
    public int getCardinality() {
        return cardinality;
    }
    
    public void setCardinality(final int cardinality) {
        this.cardinality = cardinality;
    }
    
    /**
     * Example: a root whose value children are A (no children) and B (with child C) yields [A, C];
     * the root itself is a leaf only when it has no value children.
     */
    public List<T> getLeafSpecs() {
        List<T> specs = new ArrayList<T>();
        collectLeaves(specs, getSelf());
        return specs;
    }

    /**
     * Pre-order walk over the value chain that also follows next siblings, so specs beside the
     * starting one are included.
     */
    private static <U extends IndexPathSpec<U>> void collectLeaves(final List<U> specs, final U spec) {
        if (spec == null) return;
        if (spec.getFirstChildValue() == null) specs.add(spec);
        collectLeaves(specs, spec.getFirstChildValue());
        collectLeaves(specs, spec.getNextSiblingValue());
    }

    /**
     * Searches this spec, its whole value subtree and all following value siblings for full-text
     * settings.
     */
    public boolean hasFullTextInTree() {
        return hasFullText() ||
                getFirstChildValue() != null && getFirstChildValue().hasFullTextInTree() ||
                getNextSiblingValue() != null && getNextSiblingValue().hasFullTextInTree();
    }

    public boolean hasFullText() {
        return fullTextInfo != null;
    }

    public FullTextIndexer getFullTextInfo() {
        return fullTextInfo;
    }
    
    public void setFullTextInfo(FullTextIndexer info) {
        this.fullTextInfo = info;
    }

    /**
     * Looks at the value children of the node where the step chain ends, and returns true as soon
     * as any of them is required.
     */
    public boolean hasRequiredChild() {
        T indexedNode = getIndexedNode();
        
        if (indexedNode.getFirstChildValue() == null) {
            return false;
        }
        
        for (T child = indexedNode.getFirstChildValue(); child != null; child = child.getNextSiblingValue()) {
            if (((IndexPathSpec)child).isRequired()) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * Example: an indexed node with value child a (no full text), whose value child b has full
     * text and no steps, gives "./a/b".
     */
    public String getXPath() {
        final T indexedNode = getIndexedNode();
        if (indexedNode.getFirstChildValue() != null) {
            return "./" + ((IndexPathSpec)indexedNode.getFirstChildValue()).buildPath();
        } else {
            return ".";
        }
    }
    
    /**
     * Returns the path down to the first full-text spec in value-tree order. A full-text spec
     * contributes its name plus its step chain, and any other spec prefixes its name to a child's
     * path. When no child path exists, the search moves to the next sibling; null means no
     * full-text spec lies below or beside.
     */
    private String buildPath() {
        if (hasFullText()) {
            if (getFirstChildStep() == null) {
                return getLocalName();
            } else {
                return getLocalName() + ((IndexPathSpec)getFirstChildStep()).getPath();
            }
        } else {
            if (getFirstChildValue() != null) {
                String s = ((IndexPathSpec)getFirstChildValue()).buildPath();
                if (s != null) {
                    return getLocalName() + "/" + s;
                }
            }
            if (getNextSiblingValue() != null)  {
                return ((IndexPathSpec)getNextSiblingValue()).buildPath();
            } else {
                return null;
            }
        }
    }

    /**
     * Renders the remaining step chain as "/name" segments, one per step.
     */
    private String getPath() {
        if (getFirstChildStep() == null) {
            return "/" + getLocalName();
        } else {
            return "/" + getLocalName() + ((IndexPathSpec)getFirstChildStep()).getPath();
        }
    }

    /**
     * Follows firstChildStep links to the last step; hasRequiredChild and getXPath read value
     * children from there.
     */
    private T getIndexedNode() {
        if (getFirstChildStep() != null) {
            return ((IndexPathSpec<T>)getFirstChildStep()).getIndexedNode();
        } else {
            return getSelf();
        }
    }

    /**
     * A step is required when it is a descendant step, when it is neither a self step nor an
     * attribute, or when any step later in its chain is required.
     */
    private boolean isRequired() {
        return isDescendant() || (!isSelfAxis() && !isAttribute()) ||
                (getFirstChildStep() != null && ((IndexPathSpec)getFirstChildStep()).isRequired());
    }

    @Override
    public String toString() {
        final StringBuilder buf = new StringBuilder();
        appendPath(buf, false);
        return buf.toString();
    }

    private void appendPath(final StringBuilder buf, final boolean implicitChild) {
        appendSteps(buf, implicitChild, null);

        // A leaf prints a cardinality marker (? for 1, # for 2, ! for 3, none otherwise), then its
        // value type or its full-text settings in angle brackets. An inner spec prints its value
        // children in square brackets joined by " + ", each rendered as an implicit child.
        if (firstChildValue == null) {
            switch (cardinality) {
            case 1: buf.append('?'); break;
            case 2: buf.append('#'); break;
            case 3: buf.append('!'); break;
            }

            buf.append('<');
            if (hasFullText()) {
                buf.append("FULL_TEXT:");
                final String analyzerClassName = getFullTextInfo().getAnalyzerClassName();
                buf.append(analyzerClassName == null ? "" : analyzerClassName);
                buf.append(":");
                final String options0 = optionsToString(getFullTextInfo().getFullTextOptions());
                buf.append(options0);
            } else {
                buf.append(ValueIndex.typeName(type));
            }
            buf.append('>');
        } else {
            buf.append('[');
            ((IndexPathSpec)firstChildValue).appendPath(buf, true);
            for (T child = ((IndexPathSpec<T>)firstChildValue).nextSiblingValue; 
                 child != null; 
                 child = ((IndexPathSpec<T>)child).nextSiblingValue) {
                buf.append(" + ");
                ((IndexPathSpec)child).appendPath(buf, true);
            }
            buf.append(']');
        }
    }
    
    private static String optionsToString(final int options) {
        final ArrayList<String> optionsList = new ArrayList<String>();
        if (hasOption(options, 32)) {
            optionsList.add("COMPRESSED");
        }
        if (hasOption(options, 4)) {
            optionsList.add("UNIQUE_KEYS");
        }
        if (hasOption(options, 16)) {
            optionsList.add("CONCURRENT");
        }
        if (hasOption(options, 1048576)) {
            optionsList.add("GET_ALL_TEXT");
        }
        if (hasOption(options, 2097152)) {
            optionsList.add("INCLUDE_ATTRIBUTES");
        }
        if (hasOption(options, 16777216)) {
            optionsList.add("LEADING_WILDCARD_SEARCH");
        }
        if (hasOption(options, 4194304)) {
            optionsList.add("SUPPORT_PHRASES");
        }
        if (hasOption(options, 33554432)) {
            optionsList.add("SUPPORT_SCORING");
        }
        if (hasOption(options, 536870912)) {
            optionsList.add("SA_ADJUST_TO_LOWERCASE");
        }
        if (hasOption(options, 1073741824)) {
            optionsList.add("SA_FILTER_ENGLISH_STOP_WORDS");
        }
        // List.toString gives "[A, B]"; cutting off the brackets leaves "A, B".
        if (optionsList.isEmpty()) return "";
        final String optionsString = optionsList.toString();
        return optionsString.substring(1, optionsString.lastIndexOf("]"));
    }
    
    private static boolean hasOption(final int options, final int mask) {
        return (options & mask) != 0;
    }

    /**
     * When this step has alternatives, prints "/(x | y ...)" and then the shared tail once.
     * Example: x and y both have c as first child step, so c's count is 2, each alternative stops
     * before c, and the result is "/(x | y)/c".
     */
    private void appendSteps(final StringBuilder buf, final boolean implicitChild, final T end) {

        if (nextSiblingStep != null) {

            //
            // handle alternative steps
            //
            // detect common part between alternatives, if any
            //

            T commonDescendant = null;
            // Only this spec's own first-child chain is scanned for the shared step; if none is
            // found, the end marker stays null and each alternative prints its full chain.
            for (T child = firstChildStep; child != null; child = ((IndexPathSpec<T>)child).firstChildStep) {
                if (((IndexPathSpec)child).stepRefCount != 1) {
                    commonDescendant = child;
                    break;
                }
            }

            buf.append("/(");
            appendStep(buf, true, commonDescendant);

            T next = nextSiblingStep;
            do {
                buf.append(" | ");
                ((IndexPathSpec)next).appendStep(buf, true, commonDescendant);
                next = next.getNextSiblingStep();
            } while (next != null);

            buf.append(')');

            // Skipping the tail when it equals end keeps a nested alternative group from printing
            // a step that the enclosing call prints itself.
            if (commonDescendant != null && commonDescendant != end) {
                ((IndexPathSpec<T>)commonDescendant).appendSteps(buf, false, end);
            }
        } else {

            //
            // single alternative step
            //

            appendStep(buf, implicitChild, end);
        }
    }

    /**
     * As an implicit child, the step gets no leading slash, only ".//" when it is a descendant
     * step; otherwise it starts with "/" or "//".
     */
    private void appendStep(final StringBuilder buf, final boolean implicitChild, final T end) {
        if (implicitChild) {
            if (descendant) {
                buf.append(".//");
            }
        } else {
            buf.append('/');
            if (descendant) {
                buf.append('/');
            }
        }

        // Metadata steps print as %{name} and self steps as "."; other steps print an optional @,
        // then * for a null name, or an optional {uri} before the name.
        if (metadata) {
            buf.append("%{");
            buf.append(localName);
            buf.append('}');
        } else if (selfAxis) {
            buf.append('.');
        } else {
            if (attribute) {
                buf.append('@');
            }
            if (localName == null) {
                buf.append('*');
            } else {
                if (uri != null) {
                    buf.append('{');
                    buf.append(uri);
                    buf.append('}');
                }
                buf.append(localName);
            }
        }

        // Recursion stops at end, the shared step that the caller prints once.
        if (firstChildStep != null && firstChildStep != end) {
            ((IndexPathSpec<T>)firstChildStep).appendSteps(buf, false, end);
        }
    }
}
