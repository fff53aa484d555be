package xDB_9_0_1;

import org.w3c.dom.Node;

/**
 * An Iterator for DOM elements
 */
public final class ElementIterator extends AbstractTreeWalker
{
    private boolean                                               matchAllNamespaces;
    private boolean                                               matchAllNames;
    private boolean                                               useNamespace;
    private ElementNode                                           currentElement;


    /**
     * Creates an Iterator over the appropriate nodes.
     * @param root     The root node of the subtree to iterate over
     * @param name     The name of the element(s). '*' is allowed as wildcard
     * @param namespace  A namespace, null indicates no namespace
     * @param tagNameSearch Boolean indicating which algorithm to use when comparing nodes.
     */
    public ElementIterator(StoredNode root, String name, String namespace, boolean tagNameSearch)
    {
        super(root, name, namespace);
        // "*" in either the name or the namespace acts as a wildcard.
        matchAllNamespaces = "*".equals(namespace);
        matchAllNames = "*".equals(name);
        useNamespace = (namespace != null);
        // A tag-name search ignores the namespace argument. Names are compared with getNodeName,
        // and only elements without a namespace URI pass matchesNamespace.
        if (tagNameSearch) {
            useNamespace = false;
        }
        init();
    }

    /**
     * Creates an Iterator over the appropriate nodes.
     * @param root     The root node of the subtree to iterate over
     * @param name     The name of the element(s). '*' is allowed as wildcard
     * @param namespace  A namespace, null indicates no namespace
     */
    public ElementIterator(StoredNode root, String name, String namespace)
    {
        this(root, name, namespace, false);
    }

    @Override
    public void init()
    {
        currentElement = null;
    }

    @Override
    public ElementNode getCurrentElement()
    {
        return currentElement;
    }

    @Override
    public StoredNode advance()
    {
        if (currentElement == null) {
            // Before the first match the search starts from root. Root itself is never tested,
            // since findNext checks only nodes after its start point.
            return findNext(root, root);
        }
        else {
            return findNext(currentElement, root);
        }
    }

    @Override
    public StoredNode previousNode()
    {
        // Without a current element there is no position to step back from.
        if (currentElement == null) {
            return null;
        }
        return findPrevious(currentElement, root);
    }

    /**
     * Finds the next matching element by preorder traversing the tree
     */
    private ElementNode findNext(StoredNode startPoint, StoredNode root)
    {
        StoredNode node = startPoint.nextInTree((Node) root);
        while (node != null) {
            if (node.getNodeType() == Node.ELEMENT_NODE && matches(node)) {
                // currentElement changes only on a match. When the search runs out, it keeps its
                // last value.
                currentElement = (ElementNode) node;
                return currentElement;
            }
            node = node.nextInTree((Node) root);
        }
        return null;
    }

    /**
     * Finds the previous matching element by reverse preorder traversing the tree
     */
    private ElementNode findPrevious(StoredNode startPoint, StoredNode root)
    {
        StoredNode node = startPoint.previousInTree((Node) root);
        while (node != null) {
            if (node.getNodeType() == Node.ELEMENT_NODE && matches(node)) {
                currentElement = (ElementNode) node;
                return currentElement;
            }
            node = node.previousInTree((Node) root);
        }
        return null;
    }

    /**
     * Returns true if the node matches.
     */
    private boolean matches(Node node)
    {
        // Two wildcards accept every element without reading its names.
        if (matchAllNames && matchAllNamespaces) { // catch for standard speedup
            return true;
        }

        // With one wildcard, only the other part is compared.
        if (matchAllNames && matchesNamespace(node)) {
            return true;
        }

        if (matchAllNamespaces && matchesName(node)) {
            return true;
        }

        if (matchesName(node) && matchesNamespace(node)) {
            return true;
        }

        return false;
    }

    private boolean matchesNamespace(Node node)
    {
        boolean result = false;

        if (useNamespace) {
            if (namespaceURI.equals(node.getNamespaceURI())) {
                result = true;
            }
        }
        else {
            // Without a namespace, whether null or from a tag-name search, only elements with no
            // namespace URI match.
            if (node.getNamespaceURI() == null) {
                result = true;
            }
        }
        return result;
    }

    private boolean matchesName(Node node)
    {
        boolean result = false;

        if (useNamespace) {
            // Namespace-aware matching compares the local name. Otherwise the whole node name,
            // prefix included, must equal name.
            if (name.equals(node.getLocalName())) {
                result = true;
            }
        }
        else {
            if (name.equals(node.getNodeName())) {
                result = true;
            }
        }
        return result;
    }
}
