/*
 * Wraps one DOM node together with the schema document it belongs to, and offers attribute,
 * element and declaration helpers over them. Each method that creates an element or sets or
 * removes an attribute first calls invalidateCache, so the document is marked pending and its
 * cache pool cleared before the change. The namespace for a qualified name comes from
 * getNamespaceURI, which looks only at an "ext:" prefix. Declaration lookups scan the iterator
 * returned by SchemaDocument.getDeclarations, which is filtered by internalSubsetOnly.
 */
package xDB_9_0_1;

import com.minetra.error.MinetraException;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class SchemaHelper {

    private Node relatedNode;
    private SchemaDocument schemaDoc;
    /**
     * Passed unchanged to SchemaDocument.getDeclarations, so it decides which declarations
     * findElementDeclaration and findAttributeDeclarations can see.
     */
    public boolean internalSubsetOnly;

    public SchemaHelper(Node relatedNode, SchemaDocument asDoc, boolean internalSubsetOnly) {
        this.relatedNode = relatedNode;
        this.schemaDoc = asDoc;
        this.internalSubsetOnly = internalSubsetOnly;
    }

    /**
     * Always throws and never returns normally.
     */
    public static void throwUnsupported() {
        throw new MinetraException(3002);
    }

    /**
     * Get the related node of this helper object.
     * @return Node the related node
     */
    public Node getRelatedNode() {
        return relatedNode;
    }

    /**
     * Get the schema document that this helper object belongs to.
     * @return SchemaDocument document the related document
     */
    public SchemaDocument getDocument() {
        return schemaDoc;
    }

    public SchemaDocument getOwnerDocument() {
        return schemaDoc;
    }

    /**
     * Set the related node of this helper object.
     * @param relatedNode the node
     */
    public void setRelatedNode(Node relatedNode) {
        this.relatedNode = relatedNode;
    }

    /**
     * Set the document
     *
     * @param anAsDoc the schema document
     */
    public void setDocument(SchemaDocument anAsDoc) {
        this.schemaDoc = anAsDoc;
    }

    /**
     * schemaDoc must be set, because getCachePool is called on it. A document with no cache pool
     * is only marked pending.
     */
    public void invalidateCache() {
        NodeUtils.markPending(schemaDoc);
        DTDCache pool = schemaDoc.getCachePool();
        if (pool != null) {
            pool.clear();
        }
    }

    /**
     * relatedNode must be an Element whenever it is non-null, or the cast fails. The hasAttribute
     * check makes an absent attribute give null, whereas DOM getAttribute alone would return an
     * empty string.
     */
    public String getAttributeValue(String name) {
        if (relatedNode != null) {
            if (((Element) relatedNode).hasAttribute(name)) {
                return ((Element) relatedNode).getAttribute(name);
            } else {
                return null;
            }
        } else {
            return null;
        }
    }

    /**
     * The cache is invalidated even when relatedNode is null and nothing is written.
     */
    public void setAttributeValue(String name, String value) {
        invalidateCache();
        if (relatedNode != null) {
            ((Element) relatedNode).setAttributeNS(this.getNamespaceURI(name), name, value);
        }
    }

    public void removeAttribute(String name) {
        invalidateCache();
        removeNamespacedAttribute((Element) this.getRelatedNode(), name);
    }

    /**
     * Equality depends only on the related node, so two helpers with a null node are equal only
     * when they are the same object. hashCode follows the same rule, falling back to identity
     * hashing when the node is null.
     */
    @Override
    public boolean equals(Object baseObj) {
        if (this == baseObj)
            return true;
        if (baseObj instanceof SchemaHelper) {
            return relatedNode != null && relatedNode.equals(((SchemaHelper) baseObj).getRelatedNode());
        } else {
            return false;
        }
    }

    @Override
    public int hashCode() {
        if (relatedNode != null)
            return relatedNode.hashCode();
        return super.hashCode();
    }

    /**
     * Only the literal "ext:" prefix is checked. For example, "ext:element" maps to the extension
     * namespace, while "name" and "xs:element" both map to the XML Schema namespace.
     */
    static String getNamespaceURI(String qualifiedName) {
        if (qualifiedName.startsWith("ext:")) {
            return "http://www.x-hive.com/ns/2001/schema-extension";
        } else {
            return "http://www.w3.org/2001/XMLSchema";
        }
    }

    public Element createElement(String qualifiedName) {
        invalidateCache();
        return getDocument().createElementNS(getNamespaceURI(qualifiedName), qualifiedName);
    }

    public Attr addNamespacedAttribute(Element elt, String qualifiedName, String value) {
        invalidateCache();
        Attr attribute = getDocument().createAttributeNS(getNamespaceURI(qualifiedName), qualifiedName);
        attribute.setValue(value);
        elt.setAttributeNodeNS(attribute);
        return attribute;
    }

    /**
     * The local name is everything after the first colon. "ext:element" gives "element", and a
     * name with no colon gives indexOf -1, so the substring starts at 0 and keeps the whole name.
     * Removal is attempted only when the attribute is present.
     */
    public void removeNamespacedAttribute(Element elt, String qualifiedName) {
        invalidateCache();
        String localName = qualifiedName.substring(qualifiedName.indexOf(':') + 1);
        if (elt.hasAttributeNS(this.getNamespaceURI(qualifiedName), localName)) {
            elt.removeAttributeNS(this.getNamespaceURI(qualifiedName), localName);
        }
    }

    /**
     * Tries a namespaced lookup first, then a plain lookup by the qualified name. It returns null
     * when neither finds the attribute, so a missing attribute never comes back as an empty
     * string.
     */
    public String getNamespacedAttribute(Element elt, String qualifiedName) {
        if (elt.hasAttributeNS(this.getNamespaceURI(qualifiedName), qualifiedName)) {
            return elt.getAttributeNS(this.getNamespaceURI(qualifiedName), qualifiedName);
        } else if (elt.hasAttribute(qualifiedName)) {
            return elt.getAttribute(qualifiedName);
        } else {
            return null;
        }
    }

    public Element getRootElement() {
        Document doc = this.getDocument();
        if (doc != null)
            return doc.getDocumentElement();
        return null;

    }

    /**
     * Linear scan that stops at the first declaration whose tag name is exactly "element" and
     * whose name attribute equals eltName. It returns null when none matches.
     */
    public Element findElementDeclaration(String eltName) {
        Element declaration, result = null;
        Iterator<ElementNode> declIterator = this.getDeclarations();
        while (declIterator.hasNext()) {
            declaration = declIterator.next();
            String tname = declaration.getTagName();
            if (tname.equals("element") && declaration.getAttribute("name").equals(eltName)) {
                result = declaration;
                break;
            }
        }
        return result;
    }

    /**
     * Unlike findElementDeclaration, this keeps every match: each "attribute" declaration whose
     * ext:element attribute equals eltName. The matches are gathered into a new list before the
     * iterator is returned.
     */
    public Iterator<ElementNode> findAttributeDeclarations(String eltName) {
        ElementNode declaration;
        List<ElementNode> result = new ArrayList<ElementNode>();

        Iterator<ElementNode> declIterator = this.getDeclarations();

        while (declIterator.hasNext()) {
            declaration = declIterator.next();
            String tname = declaration.getTagName();
            if (tname.equals("attribute") && declaration.getAttribute("ext:element").equals(eltName)) {
                result.add(declaration);
            }
        }
        return result.iterator();
    }

    public Iterator<ElementNode> getDeclarations() {
        SchemaDocument schemaDoc = this.getDocument();
        return schemaDoc.getDeclarations(internalSubsetOnly);
    }

    /**
     * Returns root itself followed by all descendant elements in depth-first pre-order. A null
     * root gives an empty iterator.
     */
    public Iterator<Element> getDescendantElements(Element root) {
        List<Element> result = new ArrayList<Element>();
        if (root != null) {
            collectElements(root, result);
        }
        return result.iterator();
    }

    /**
     * Text and other non-element children are skipped. The recursion is as deep as the element
     * tree.
     */
    private void collectElements(Element root, List<Element> result) {
        result.add(root);
        Node child = root.getFirstChild();
        while (child != null) {
            if (child instanceof Element) {
                collectElements((Element) child, result);
            }
            child = child.getNextSibling();
        }
    }

    /**
     * Without a related node, this falls back to the default Object representation.
     */
    @Override
    public String toString() {
        if (this.getRelatedNode() != null) {
            return this.getClass().getName() + ": [model " + getRelatedNode().toString() + "]";
        } else
            return super.toString();
    }

}
