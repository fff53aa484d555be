package xDB_9_0_1;

import com.minetra.error.xquery.MinetraXQueryErrorException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * The node-level update primitives: insertion, renaming, replacement of a node and replacement
 * of a value. Their conflict checks use the node sets of PendingUpdates.ModificationState:
 * set 0 renamed nodes (XUDY0015), set 1 replaced nodes (XUDY0016), set 2 nodes whose value was
 * replaced (XUDY0017), set 3 attributes that an inserted or renamed attribute collides with
 * (XUDY0021 unless they are renamed, replaced or deleted as well) and set 4 documents whose
 * children changed (checked for a single document element).
 */
public final class Modifications {
    private Modifications() {
    }

    /** Attaches the attribute to the element, recording a name collision in set 3. */
    static void addAttribute(PendingUpdates.ModificationState modState, StoredNode element, StoredNode attribute) {
        Element owner = (Element) element;
        Attr old = owner.getAttributeNodeNS(attribute.getNamespaceURI(), attribute.getLocalName() != null
                ? attribute.getLocalName() : attribute.getNodeName());
        if (old != null) {
            modState.addNode(3, (StoredNode) old);
        }
        owner.setAttributeNodeNS((Attr) attribute);
    }

    /** Marks a document whose children changed, so that its document element is checked. */
    static void markDocument(PendingUpdates.ModificationState modState, StoredNode parent, StoredNode child) {
        if (parent != null && parent.getNodeType() == Node.DOCUMENT_NODE && child.getNodeType() == Node.ELEMENT_NODE) {
            modState.addNode(4, parent);
        }
    }

    /**
     * Inserts a child before the reference node; a document may hold a second element until
     * PendingUpdates checks its document element after all changes.
     */
    static void insertChild(PendingUpdates.ModificationState modState, StoredNode parent, StoredNode child, Node reference) {
        if (parent instanceof StoredDocument) {
            ((StoredDocument) parent).insertChildUnchecked(child, reference);
        } else {
            parent.insertBefore(child, reference);
        }
        markDocument(modState, parent, child);
    }

    /**
     * Inserts nodes relative to an anchor: before it (0), after it (1), as its first children (2)
     * or as its last children (3). Attributes among the nodes are attached to the element that
     * receives the children.
     */
    public static class InsertModification extends Modification {
        private final XQueryStackTraceElementImpl info;
        private final short position;
        private final StoredNode anchor;
        private final List<StoredNode> nodes;

        public InsertModification(XQueryStackTraceElementImpl info, short position, StoredNode anchor, ArrayList<StoredNode> nodes) {
            this.info = info;
            this.position = position;
            this.anchor = anchor;
            this.nodes = nodes;
        }

        private StoredNode target() {
            return (position == 0 || position == 1) ? anchor.getParent() : anchor;
        }

        @Override
        public void apply(PendingUpdates.ModificationState modState) {
            StoredNode parent = target();
            if (parent == null) {
                throw new MinetraXQueryErrorException(info, "XUDY0029", "Target of insert has no parent");
            }
            Node reference;
            switch (position) {
                case 0:
                    reference = anchor;
                    break;
                case 1:
                    reference = anchor.getNextSibling();
                    break;
                case 2:
                    reference = anchor.getFirstChild();
                    break;
                default:
                    reference = null;
                    break;
            }
            for (StoredNode node : nodes) {
                if (node.getNodeType() == Node.ATTRIBUTE_NODE) {
                    if (parent.getNodeType() != Node.ELEMENT_NODE) {
                        throw new MinetraXQueryErrorException(info, "XUTY0022", "An attribute can only be inserted into an element");
                    }
                    addAttribute(modState, parent, node);
                } else {
                    insertChild(modState, parent, node, reference);
                }
            }
        }

        @Override
        public Collection<? extends StoredNode> getNodes() {
            StoredNode parent = target();
            return parent == null ? Collections.<StoredNode>emptySet() : Collections.singleton(parent);
        }

        @Override
        public int getOrder() {
            return 1;
        }
    }

    /** Gives an element, attribute or processing instruction a new name. */
    public static class RenameModification extends Modification {
        private final XQueryStackTraceElementImpl info;
        private final StoredNode node;
        private final QNameValue name;

        public RenameModification(XQueryStackTraceElementImpl info, StoredNode node, QNameValue name) {
            this.info = info;
            this.node = node;
            this.name = name;
        }

        @Override
        public void check(PendingUpdates.ModificationState modState) {
            if (modState.addNode(0, node)) {
                throw new MinetraXQueryErrorException(info, "XUDY0015", "Node renamed more than once: " + node.getNodeName());
            }
        }

        @Override
        public void apply(PendingUpdates.ModificationState modState) {
            String uri = name.getURI();
            ((org.w3c.dom.Document) node.getOwnerDocument()).renameNode(node, (uri == null || uri.length() == 0) ? null : uri, name.getQName());
            if (node instanceof StoredAttribute) {
                // The attribute no longer collides under its old name; one that has its new name
                // collides with it now (XUDY0021 unless that one is renamed, replaced or deleted).
                modState.removeNode(3, node);
                for (StoredAttribute a = ((StoredAttribute) node).getOwnerElement().getFirstAttribute(); a != null; a = a.getSecondRef()) {
                    if (!a.isSameNode(node) && Objects.equals(a.getNamespaceURI(), node.getNamespaceURI())
                            && Objects.equals(a.getLocalName(), node.getLocalName())) {
                        modState.addNode(3, a);
                    }
                }
            }
        }

        @Override
        public Collection<? extends StoredNode> getNodes() {
            return Collections.singleton(node);
        }

        @Override
        public int getOrder() {
            return 0;
        }
    }

    /**
     * Replaces a node by a sequence of nodes (attributes by attributes, other nodes by
     * elements, text, comments and processing instructions).
     */
    public static class ReplaceNodeModification extends Modification {
        private final XQueryStackTraceElementImpl info;
        private final StoredNode node;
        private final List<StoredNode> replacement;
        /** The element of a replaced attribute, taken before an inserted attribute can displace it. */
        private final Element owner;

        public ReplaceNodeModification(XQueryStackTraceElementImpl info, StoredNode node, List<StoredNode> replacement) {
            this.info = info;
            this.node = node;
            this.replacement = replacement;
            this.owner = node.getNodeType() == Node.ATTRIBUTE_NODE ? ((Attr) node).getOwnerElement() : null;
        }

        @Override
        public void check(PendingUpdates.ModificationState modState) {
            if (modState.addNode(1, node)) {
                throw new MinetraXQueryErrorException(info, "XUDY0016", "Node replaced more than once: " + node.getNodeName());
            }
        }

        @Override
        public void apply(PendingUpdates.ModificationState modState) {
            if (node.getNodeType() == Node.ATTRIBUTE_NODE) {
                if (owner == null) {
                    throw new MinetraXQueryErrorException(info, "XUDY0009", "Replaced attribute has no parent");
                }
                // An inserted attribute of the same name has taken its place already.
                if (((Attr) node).getOwnerElement() != null) {
                    owner.removeAttributeNode((Attr) node);
                }
                // A replaced attribute no longer collides with an inserted one.
                modState.removeNode(3, node);
                for (StoredNode attribute : replacement) {
                    if (attribute.getNodeType() != Node.ATTRIBUTE_NODE) {
                        throw new MinetraXQueryErrorException(info, "XUTY0011", "An attribute can only be replaced by attributes");
                    }
                    addAttribute(modState, (StoredNode) owner, attribute);
                }
                return;
            }
            StoredNode parent = node.getParent();
            if (parent == null) {
                throw new MinetraXQueryErrorException(info, "XUDY0009", "Replaced node has no parent");
            }
            // The node goes first, so that a document element can be replaced by another.
            Node next = node.getNextSibling();
            parent.removeChild(node);
            for (StoredNode child : replacement) {
                if (child.getNodeType() == Node.ATTRIBUTE_NODE) {
                    throw new MinetraXQueryErrorException(info, "XUTY0010", "A node other than an attribute cannot be replaced by an attribute");
                }
                insertChild(modState, parent, child, next);
            }
        }

        @Override
        public Collection<? extends StoredNode> getNodes() {
            StoredNode parent = node.getParent();
            return Collections.singleton(parent != null ? parent : node);
        }

        @Override
        public int getOrder() {
            return 2;
        }
    }

    /**
     * Replaces the value of a node: the string value of an attribute, text node, comment or
     * processing instruction, or the whole content of an element, which becomes one text node
     * (none for the empty string).
     */
    public static class ReplaceValueModification extends Modification {
        private final XQueryStackTraceElementImpl info;
        private final StoredNode node;
        private final String value;

        public ReplaceValueModification(XQueryStackTraceElementImpl info, StoredNode node, String value) {
            this.info = info;
            this.node = node;
            this.value = value;
        }

        @Override
        public void check(PendingUpdates.ModificationState modState) {
            if (modState.addNode(2, node)) {
                throw new MinetraXQueryErrorException(info, "XUDY0017", "Value of node replaced more than once: " + node.getNodeName());
            }
        }

        @Override
        public void apply(PendingUpdates.ModificationState modState) {
            if (node.getNodeType() == Node.ELEMENT_NODE) {
                // setTextContent drops every child and adds a single text node.
                node.setTextContent(value);
            } else {
                node.setNodeValue(value);
            }
        }

        @Override
        public Collection<? extends StoredNode> getNodes() {
            return Collections.singleton(node);
        }

        @Override
        public int getOrder() {
            // Replacing element content comes after the node replacements.
            return node.getNodeType() == Node.ELEMENT_NODE ? 3 : 0;
        }
    }
}
