package com.minetra.dom.interfaces;

import org.apache.xerces.xs.ElementPSVI;
import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.ElementTraversal;

/**
 * Element with ElementTraversal navigation and schema validation info through ElementPSVI. The
 * methods below redeclare the DOM ones with Minetra return types.
 */
public interface MinetraElementIf extends Element, ElementTraversal, MinetraNodeIf, ElementPSVI
{
	public MinetraAttrIf getAttributeNode(String name);
	/**
	 * As in DOM, returns the attribute that was replaced, or null if none was.
	 */
	public MinetraAttrIf setAttributeNode(Attr newAttr);
	public MinetraAttrIf removeAttributeNode(Attr oldAttr);
	public MinetraNodeListIf getElementsByTagName(String tagName);
	public MinetraAttrIf getAttributeNodeNS(String namespaceURI, String localName);
	public MinetraAttrIf setAttributeNodeNS(Attr newAttr);
	public MinetraNodeListIf getElementsByTagNameNS(String namespaceURI, String localName);

	/**
	 * Returns the first child element, or null if there is no such child.
	 */
	public MinetraElementIf getFirstElementChild();

	/**
	 * Returns the last child element, or null if there is no such child.
	 */
	public MinetraElementIf getLastElementChild();

	/**
	 * Returns the previous sibling element, or null if there is no such sibling.
	 */
	public MinetraElementIf getPreviousElementSibling();

	/**
	 * Returns the next sibling element, or null if there is no such sibling.
	 */
	public MinetraElementIf getNextElementSibling();
}
