/*
 * Base walker that finds elements matching one name and namespace below a root node, leaving the
 * movement itself to subclasses through init, advance and getCurrentElement. The constructor
 * stores the target name and namespace and at once resolves both to integer codes from the root's
 * name base, so element tests can compare codes instead of strings. firstNode restarts the walk
 * with init and then takes one step, while nextNode, lastNode and currentNode are built only on
 * the hooks.
 */
package xDB_9_0_1;

import com.minetra.dom.interfaces.MinetraTreeWalkerIf;

public abstract class AbstractTreeWalker implements MinetraTreeWalkerIf {

    public StoredNode root;
    public int nameCode;
    public int namespaceCode;
    public String name;
    public String namespaceURI;

    /**
     * Requires a non-null root, since name resolution reads its name base before the constructor
     * returns.
     */
    public AbstractTreeWalker(StoredNode rootNode, String name, String namespaceURI) {
        root = rootNode;
        this.name = name;
        this.namespaceURI = namespaceURI;
        resolveNameCodes();
    }

    public abstract void init();

    public final StoredNode getRoot() {
        return root;
    }
    
    public final void resolveNameCodes() {
        NameBase nameBase = root.getNameBase();
        nameCode = nameBase.get(name);
        namespaceCode = nameBase.get(namespaceURI);
    }
        
    // -2: the name is not known to the name base
    public final boolean isNameKnown() {
        return nameCode != -2;
    }

    public final boolean matchesElementCode(ElementNode element) {
        return element.getNameCode() == nameCode && matchesNamespace(element.getNamespaceCode());
    }

    // -1: element has no namespace
    public final boolean matchesNamespace(int elemNamespaceURICode) {
        return (elemNamespaceURICode == -1 && namespaceURI == null) ||
        (elemNamespaceURICode != -1 && elemNamespaceURICode == namespaceCode);
    }

    /**
     * String-based counterpart of matchesElementCode: without a namespace the whole node name must
     * equal name, otherwise both the local name and the namespace URI must match.
     */
    public final boolean matchesNodeName(ElementNode element) {
        return (namespaceURI == null && element.getNodeName().equals(name)) ||
                        (namespaceURI != null && name.equals(element.getLocalName()) && namespaceURI.equals(element.getNamespaceURI()));
    }

    public final StoredNode nextNode() {
        return advance();
    }

    // hook: return next node and advance internal state
    public abstract StoredNode advance();

    // hook: subclasses can use this to get the current node
    public abstract ElementNode getCurrentElement();

    /**
     * Continues from the walker's current position rather than restarting, and takes the current
     * element after each step that returned a node, so the result is the element reached by the
     * last successful step, or the current element if no step succeeds.
     */
    public final StoredNode lastNode() {
        StoredNode lastElement = getCurrentElement();
        while (nextNode() != null) {
            lastElement = getCurrentElement();
        }
        return lastElement;
    }

    public final StoredNode firstNode() {
        init();
        return nextNode();
    }

    public final StoredNode currentNode() {
        return getCurrentElement();
    }

    public abstract StoredNode previousNode();
}
