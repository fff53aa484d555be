package xDB_9_0_1;

import org.apache.xerces.xni.XNIException;
import org.xml.sax.SAXException;

/**
 * A parse failure reported by the XML parser itself, carrying the parser's message.
 */
public class ParserException extends SAXException {

    private static final long serialVersionUID = 1L;

    public ParserException(XNIException exception) {
        super(exception.getMessage(), exception);
        if (getCause() == null) {
            initCause(exception);
        }
    }
}
