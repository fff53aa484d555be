/*
 * Declares the stored document: DOM Document and DocumentAS operations, plus ID-attribute
 * creation, doctype id fixup, XML encoding and version access, and compressed text node creation.
 */
package com.minetra.dom.interfaces;

import org.w3c.dom.CDATASection;
import org.w3c.dom.DOMConfiguration;
import org.w3c.dom.DOMErrorHandler;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.Text;
import org.w3c.dom.as.DocumentAS;

/**
 * A document is also a library child, so it has a name, id, path, locking, metadata and
 * versioning. The DOM factory and lookup methods below are redeclared with Minetra return types.
 */
public interface MinetraDocumentIf extends MinetraLibraryChildIf, Document, DocumentAS
{
	/**
	 * These return MinetraAttrIf, like createAttribute and createAttributeNS, and take the same
	 * name, or namespace URI and qualified name, arguments.
	 */
	public MinetraAttrIf createIDAttribute(String name);
	public MinetraAttrIf createIDAttributeNS(String namespaceURI, String qualifiedName);
	public boolean fixupDoctypeIds(String type);
	/**
	 * getXmlEncoding and setXmlEncoding are the current accessors; the getEncoding and setEncoding
	 * pair beside them is deprecated.
	 */
	public String getXmlEncoding();
	/** @deprecated */
	public String getEncoding();
	public void setXmlEncoding(String encoding);
	/** @deprecated */
	public void setEncoding(String encoding);
	/** @deprecated */
	public void setErrorHandler(DOMErrorHandler domErrorHandler);
	/**
	 * Current accessor for the DOM configuration; getConfig below is deprecated.
	 */
	public DOMConfiguration getDomConfig();
	/** @deprecated */
	public DOMConfiguration getConfig();
	public void normalizeDocument();
	public String getXmlVersion();
	public void setXmlVersion(String xmlVersion);
	/** @deprecated */
	public boolean validateDocument();
	public MinetraDocumentTypeIf getDoctype();
	public MinetraElementIf getDocumentElement();
	public MinetraElementIf createElement(String tagName);
	public MinetraAttrIf createAttribute(String name);
	public MinetraNodeListIf getElementsByTagName(String tagName);
	public MinetraNodeIf importNode(Node importedNode, boolean deep);
	public MinetraElementIf createElementNS(String namespaceURI, String qualifiedName);
	public MinetraAttrIf createAttributeNS(String namespaceURI, String qualifiedName);
	public MinetraNodeListIf getElementsByTagNameNS(String namespaceURI, String localName);
	public MinetraElementIf getElementById(String elementId);
	/**
	 * Under DOM Level 3, adoptNode returns null when the node cannot be adopted, for example a
	 * Document node, so check the result.
	 */
	public MinetraNodeIf adoptNode(Node source);
	public MinetraNodeIf renameNode(Node n, String namespaceURI, String qualifiedName);

	/**
	 * Like createTextNode and createCDATASection, these return plain DOM Text and CDATASection
	 * rather than Minetra types.
	 */
	public Text createCompressedTextNode(String data);
	public CDATASection createCompressedCDATASection(String data);
}
