/*
 * Adapts a session to the DOM implementation interface. Documents and blobs are created as the
 * session's temporary ones, parsers are bound to this object, and the catalog is read from the
 * session database's root. Serializers, inputs and outputs are made fresh with no session state.
 */
package xDB_9_0_1;

import com.minetra.dom.interfaces.MinetraBlobNodeIf;
import com.minetra.dom.interfaces.MinetraLSParserIf;

import org.w3c.dom.DocumentType;
import org.w3c.dom.ls.LSInput;
import org.w3c.dom.ls.LSOutput;
import org.w3c.dom.ls.LSSerializer;

public class SessionDomImplementation implements MinetraDomImplementation {
	private final AbstractSession session;

	public SessionDomImplementation(AbstractSession session) {
		this.session = session;
	}

	public boolean hasFeature(String feature, String version) {
		// hasFeature and getFeature pass different flags to Library.hasFeature, so they can
		// answer differently for the same feature and version.
		return Library.hasFeature(feature, version, false);
	}
	public DocumentTypeNode createDocumentType(String qualifiedName, String publicId, String systemId) {
		AbstractNode.checkQualifiedName(qualifiedName, true);
		return DocumentTypeNode.create(qualifiedName, publicId, systemId);
	}
	public StoredDocument createTemporaryDocument() {
		return session.createTemporaryDocument();
	}
	public StoredDocument createDocument(String namespaceURI, String qualifiedName, DocumentType doctype) {
		// The new document is always temporary. Doctype and document element are set only when
		// given, so null arguments yield a document with neither.
		StoredDocument newDoc = session.createTemporaryDocument();
		if (doctype != null)
			newDoc.setDoctype(doctype);
		if (qualifiedName != null)
			newDoc.setDocumentElement(newDoc.createElementNS(namespaceURI, qualifiedName));
		return newDoc;
	}
	public Object getFeature(String feature, String version) {
		// Answers with this object itself as the feature implementation, or null when the flagged
		// check fails.
		if (Library.hasFeature(feature, version, true))
			return this;
		else
			return null;
	}
	public DomLSParser createLSParser(short mode, String schemaType) {
		// Arguments are checked before the parser is built; the no-argument overload skips this
		// check and passes a null schema type.
		Library.checkParserArguments(mode, schemaType);
		return new DomLSParser(this, schemaType);
	}
	public MinetraLSParserIf createLSParser() {
		return new DomLSParser(this, null);
	}
	public LSSerializer createLSSerializer() {
		return new LSSerializerImpl();
	}
	public LSInput createLSInput() {
		return new DomLsInput();
	}
	public LSOutput createLSOutput() {
		return new LSOutputImpl();
	}
	public Catalog getCatalog() {
		return session.getDatabase().getRoot().getCatalog();
	}
	public MinetraBlobNodeIf createBlob() {
		return session.createTemporaryBlob();
	}
}
