package com.minetra.dom.interfaces;

import org.w3c.dom.Node;
import org.w3c.dom.ls.LSInput;
import org.w3c.dom.ls.LSParser;

/**
 * LSParser whose results are Minetra documents. A null result means failure, so check it before use.
 */
public interface MinetraLSParserIf extends LSParser
{
	/**
	 * Parse a document from the file/stream/systemId provided in the LSInput object.
	 *
	 * <p> The response to this method is affected only by the configuration option <code>minetra-synchronous-parsing</code>,
	 * as all the dom-ls's parser modes are ignored.
	 * <br> The method returns  <code>null</code> if the document is not
	 * well formed, content exceeds max length, there was a IO error,
	 * or if the library is read-only.
	 */
	public MinetraDocumentIf parse(LSInput input);

	/**
	 * Parse a document from a systemId.
	 *
	 * <p> Apart from systemId resolution the response to this method is
	 * identical to {@link #parse}.
	 * @see #parse
	 */
	public MinetraDocumentIf parseURI(String systemId);

	/**
	 * action takes the LSParser ACTION_* constants defined by DOM LS.
	 */
	public MinetraNodeIf parseWithContext(LSInput input,
				    Node context,
				    short action);
}
