package com.minetra.dom.interfaces;

import com.minetra.core.interfaces.MinetraObjectIf;
import com.minetra.query.interfaces.MinetraQueryResultIf;
import com.minetra.query.interfaces.MinetraXQueryParam;
import com.minetra.query.interfaces.MinetraXQueryPolicyIf;
import com.minetra.query.interfaces.MinetraXQueryQueryIf;
import com.minetra.query.interfaces.MinetraXQueryValueIf;
import com.minetra.util.interfaces.IterableIterator;
import com.minetra.xpath.interfaces.MinetraXPathContextIf;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;

import org.w3c.dom.Node;
import org.w3c.dom.TypeInfo;
import org.w3c.dom.ls.LSSerializer;

/**
 * A more complete description of Minetra's Node and it's subnodes such as Document and Element.
 */
public interface MinetraNodeIf extends Node, MinetraObjectIf, MinetraLocationIf
{
	/**
	 * The Minetra node types 201 to 203 lie outside the DOM node types (1 to 12) and the location
	 * types 301 and 302. A short type value therefore names exactly one kind, across DOM nodes,
	 * Minetra nodes and locations.
	 */
	public static final short LIBRARY_NODE =	201;
	public static final short NAMESPACE_NODE =	202;
	public static final short BLOB_NODE =		203;

	/**
	 * Returns an iterator for all child nodes.
	 * @return an iterator for all child nodes.
	 */
	public IterableIterator< ? extends MinetraNodeIf> getChildren();

	/**
	 * Returns the first child element with the given name.
	 */
	public MinetraElementIf getFirstChildElementByName(String name);
	/**
	 * Namespace-aware counterpart of getFirstChildElementByName.
	 */
	public MinetraElementIf getFirstChildElementByNameNS(String namespaceURI, String localName);
	/**
	 * Returns every child element that matches, not only the first one.
	 */
	public IterableIterator< ? extends MinetraElementIf> getChildElementsNS(String namespaceURI, String localName);
	/**
	 * type takes either a DOM node type or one of the Minetra node types above.
	 */
	public MinetraNodeIf getFirstChildByType(short type);

	public MinetraNodeIf getNextNodeInDocOrder(Node root);
	public MinetraNodeIf getPreviousNodeInDocOrder(Node root);

	/**
	 * Queries if node is an ancestor of this node.
	 * @return true if this node has the ancestor as an ancestor
	 */
	public boolean hasAncestor(Node ancestor);

	/**
	 * Returns matching elements through a tree walker rather than a node list.
	 */
	public MinetraTreeWalkerIf getElementsByTagNameWalker(String tagName);
	public MinetraTreeWalkerIf getElementsByTagNameWalkerNS(String namespaceURI, String localName);

	/**
	 * <p> Applies the <code>function</code> to this MinetraNodeIf and possibly to some or all of the MinetraNodeIf's children. </p>
	 *
	 * <p> The nodes will be passed to the function in no particular order.
	 * Please use this method only if traversal order is of no consequence. </p>
	 *
	 * @throws IllegalArgumentException if <code>function == null</code>.
	 */
	public void apply(MinetraFunctionIf function);

	/**
	 * <p> Applies the <code>function</code> the MinetraNodeIf's children. </p>
	 *
	 * <p> The nodes will be passed to the function in no particular order.
	 * Please use this method only if traversal order is of no consequence. </p>
	 *
	 * @throws IllegalArgumentException if <code>function == null</code>.
	 */
	public void traverseChildren(MinetraFunctionIf function);

	/**
	 * <p> Applies the <code>function</code> to this MinetraNodeIf and all it's ancestors. </p>
	 *
	 * <p> The nodes will be passed to the function in no particular order.
	 * Please use this method only if traversal order is of no consequence. </p>
	 *
	 * @throws IllegalArgumentException if <code>function == null</code>.
	 */
	public void traverseAncestors(MinetraFunctionIf function);

	/**
	 * <p> Applies the <code>function</code> to this MinetraNodeIf, all its attribute nodes and to its descendants.
	 * Note that this does not include AttributeNodes of descendants.</p>
	 *
	 * <p> The traversal is in document order. nodes will be encountered in the order of getChildElement, then
	 * firstAttribute, secondAttribute... then it jumps to getChildElement of firstAttribute, etc.</p>
	 *
	 * @throws IllegalArgumentException if <code>function == null</code>.
	 */
	public void traverseDocumentOrder(MinetraFunctionIf function);

	/**
	 * <p>Applies the <code>function</code> to this MinetraNodeIf, all its attribute nodes and to its descendants.
	 * Note that this does not include AttributeNodes of descendants.</p>
	 *
	 * <p>The traversal is in reverse document order. nodes will be encountered in the order of getChildElement, then
	 * the last Attribute, then the second last Attribute, etc. Until we hit the head of the
	 * attribute list, then the last Child of the visited childNode is tested...</p>
	 *
	 * @throws IllegalArgumentException if <code>function == null</code>.
	 */
	public void traverseReverseDocumentOrder(MinetraFunctionIf function);

	/**
	 * <p>Traverses all attributes in the specified node and its sub-nodes.</p>
	 *
	 * @throws IllegalArgumentException if <code>function == null</code>.
	 */
	public void traverseAttributesDocumentOrder(MinetraFunctionIf function);

	/**
	 * <p>Applies the <code>function</code> to all the nodes in the subtree starting with this node.</p>
	 *
	 * <p>The nodes will be passed node by node. If f applies to a node, all the sub nodes are
	 * tested and processed. Otherwise, the function is applied to the node's next sibling
	 * until there isn't anymore.
	 *
	 * @throws IllegalArgumentException if <code>function == null</code>.
	 */
	public void traverseAllNodesDocumentOrder(MinetraFunctionIf function);

	/**
	 * Experimental API where nodes are traversed breadth first.
	 * The nodes will not be visited exactly in breadth first order.
	 */
	public void traverseBreadthFirst(MinetraFunctionIf function);

	/**
	 * @param query The query string in XQuery syntax.
	 * @return the query object that can be used to execute the query.
	 */
	public MinetraXQueryQueryIf createXQuery(String query);

	/**
	 * @param query  The query string in XQuery syntax.
	 * @param policy The policy for this query.
	 * @return the query object that can be used to execute the query.
	 */
	public MinetraXQueryQueryIf createXQuery(String query, MinetraXQueryPolicyIf policy);

	/**
	 * Execute an XQuery on this document or library node.
	 *
	 * @return a collection of results that is iterable.  The result data is not cached so the iterator cannot be reset
	 * to the first result once it has moved beyond it.
	 */
	public IterableIterator< ? extends MinetraXQueryValueIf> executeXQuery(String query);
	/**
	 * The same query as the single-argument form, with a document argument added.
	 */
	public IterableIterator< ? extends MinetraXQueryValueIf> executeXQuery(String query, MinetraDocumentIf document);

	/** @deprecated */
	public IterableIterator< ? extends MinetraXQueryValueIf> executeXQuery(String query, MinetraXQueryParam[] params);
	
	/** @deprecated */
	public IterableIterator< ? extends MinetraXQueryValueIf> executeXQuery(String query, MinetraXQueryParam[] params, MinetraDocumentIf document);

	/**
	 * Executes an XPath query with this document or library node as context node.
	 * @param query the XPath query.
	 * @return a result object.
	 */
	public MinetraQueryResultIf executeXPathQuery(String query);

	/**
	 * Executes an XPath query with the given library as context, and with the
	 * specified context and function resolvers and prefix resolver.
	 * @param context the context; an instance of {@link MinetraXPathContextIf}.
	 * @return a result object.
	 */
	public MinetraQueryResultIf executeXPathQuery(String query, MinetraXPathContextIf context);

	/**
	 * Executes an XPointer query with this document or library node as context node.
	 * @param query the XPath query.
	 * @return a result object.
	 */
	public MinetraQueryResultIf executeXPointerQuery(String query);

	/**
	 * Executes an XPointer query with the given library as context, and with the
	 * specified context and function resolvers and prefix resolver.
	 * @param context the context; an instance of {@link MinetraXPathContextIf}.
	 * @return a result object.
	 */
	public MinetraQueryResultIf executeXPointerQuery(String query, MinetraXPathContextIf context);

	/**
	 * Creates an XPath context that can be used with {@link #executeXPathQuery} and {@link #executeXPointerQuery}.
	 * @return a new XPath context.
	 */
	public MinetraXPathContextIf createXPathContext();

	/**
	 * @return true if node is not a subdocument of another document, possibly element or text.
	 */
	public boolean isLink();

	/**
	 * The link type of this node, as a string.
	 */
	public String getLinkType();

	/**
	 * Serializes the XML document | node and it's descendants.
	 * @return serialized XML data. Malformed XML of elements will result in CDATA sections.
	 */
	public String toXml();

	/**
	 * With omitXmlDeclaration true the XML declaration is left out. Any IOException comes from the
	 * writer.
	 */
	public void toXml(Writer writer, boolean omitXmlDeclaration) throws IOException;

	/**
	 * Serializes through the given LSSerializer and returns the result as a Reader.
	 */
	public Reader toXml(LSSerializer serializer);

	public TypeInfo getSchemaTypeInfo();

	// MineTra overwrites...

	public MinetraNodeIf getParentNode();
	/**
	 * These narrow the DOM return types to Minetra types, so callers can avoid casts.
	 */
	public MinetraNodeListIf getChildNodes();
	public MinetraNodeIf getFirstChild();
	public MinetraNodeIf getLastChild();
	public MinetraNodeIf getPreviousSibling();
	public MinetraNodeIf getNextSibling();
	public MinetraNamedNodeMapIf getAttributes();
	public MinetraDocumentIf getOwnerDocument();
	/**
	 * As in DOM, a null refChild appends the new child, just like appendChild.
	 */
	public MinetraNodeIf insertBefore(Node newChild, Node refChild);
	public MinetraNodeIf replaceChild(Node newChild, Node oldChild);
	/**
	 * As in DOM, returns the node that was removed.
	 */
	public MinetraNodeIf removeChild(Node oldChild);
	public MinetraNodeIf appendChild(Node newChild);
	/**
	 * As in DOM, deep=false copies the node, and for an element its attributes, but not its
	 * children.
	 */
	public MinetraNodeIf cloneNode(boolean deep);
}
