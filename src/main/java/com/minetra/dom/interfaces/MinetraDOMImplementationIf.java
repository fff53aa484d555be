package com.minetra.dom.interfaces;

import org.w3c.dom.DOMImplementation;
import org.w3c.dom.DocumentType;
import org.w3c.dom.ls.DOMImplementationLS;

/**
 * Redeclares the DOMImplementation factory methods with Minetra return types and adds blob and LS
 * parser creation, so callers need no casts.
 */
public interface MinetraDOMImplementationIf extends DOMImplementation, DOMImplementationLS
{
	/**
	 * Creates a new (database) blob node instance.
	 */
	public MinetraBlobNodeIf createBlob();

	/**
	 * Creates a new (DOM apache) DocumentType instance.
	 */
	public MinetraDocumentTypeIf createDocumentType(String qualifiedName, String publicId, String systemId);

	/**
	 * Creates a new (DOM apache) document instance.
	 */
	public MinetraDocumentIf createDocument(String namespaceURI, String qualifiedName, DocumentType doctype);

	/**
	 * Creates a new (DOM apache) DOMLSParser instance.
	 */
	public MinetraLSParserIf createLSParser(short mode, String schemaType);

	/**
	 * Creates a new parser instance.
	 * @return a new LSParser configured in SYNCHRONOUS mode.
	 */
	public MinetraLSParserIf createLSParser();
}
