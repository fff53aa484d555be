package xDB_9_0_1;

/**
 * The DOM implementation for temporary documents of a session: documents that live in the
 * session's temporary pages and disappear with the session, as used by queries that construct or
 * parse documents.
 */
public final class TemporaryDOMImplementation extends SessionDomImplementation {

	public TemporaryDOMImplementation(AbstractSession session) {
		super(session);
	}

	/** A new, empty temporary document. */
	public StoredDocument createDocument() {
		return createTemporaryDocument();
	}
}
