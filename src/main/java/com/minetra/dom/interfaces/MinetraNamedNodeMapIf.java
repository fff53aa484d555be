package com.minetra.dom.interfaces;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * NamedNodeMap with results narrowed to MinetraNodeIf. As in DOM, item returns null for an
 * out-of-range index.
 */
public interface MinetraNamedNodeMapIf extends NamedNodeMap
{
	public MinetraNodeIf getNamedItem(String name);
	public MinetraNodeIf setNamedItem(Node newItem);
	public MinetraNodeIf removeNamedItem(String name);
	public MinetraNodeIf item(int index);
	public MinetraNodeIf getNamedItemNS(String namespaceURI, String localName);
	public MinetraNodeIf setNamedItemNS(Node newItem);
	public MinetraNodeIf removeNamedItemNS(String namespaceURI, String localName);
}
