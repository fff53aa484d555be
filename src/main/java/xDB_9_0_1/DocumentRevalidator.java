package xDB_9_0_1;

import org.w3c.dom.DOMConfiguration;
import org.w3c.dom.DOMError;
import org.w3c.dom.DOMErrorHandler;
import org.w3c.dom.Document;

/**
 * Validates a document again after an update changed it, against the schema it was validated
 * with, through the document's DOM configuration.
 */
public final class DocumentRevalidator {

	private DocumentRevalidator() {
	}

	/**
	 * Validates the document: strictly, so that a document without a schema fails too, or laxly,
	 * only where a schema applies. Returns the message of the first error, or null when the
	 * document is valid. The document's configuration is restored afterwards.
	 */
	public static String validate(StoredDocument document, boolean strict) {
		Document dom = (Document) document;
		DOMConfiguration config = dom.getDomConfig();
		String mode = strict ? "validate" : "validate-if-schema";
		Object oldMode = config.getParameter(mode);
		Object oldHandler = config.getParameter("error-handler");
		final String[] firstError = new String[1];
		DOMErrorHandler handler = new DOMErrorHandler() {
			public boolean handleError(DOMError error) {
				if (error.getSeverity() != DOMError.SEVERITY_WARNING && firstError[0] == null) {
					firstError[0] = error.getMessage();
				}
				// stop at the first error
				return error.getSeverity() == DOMError.SEVERITY_WARNING;
			}
		};
		try {
			config.setParameter(mode, Boolean.TRUE);
			config.setParameter("error-handler", handler);
			dom.normalizeDocument();
		} catch (RuntimeException e) {
			if (firstError[0] == null) {
				firstError[0] = e.getMessage() == null ? e.toString() : e.getMessage();
			}
		} finally {
			config.setParameter(mode, oldMode);
			config.setParameter("error-handler", oldHandler);
		}
		return firstError[0];
	}
}
