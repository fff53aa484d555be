package xDB_9_0_1;

import org.apache.xerces.xni.XNIException;

/**
 * XNI exception that carries the wrapped exception as its cause.
 * 
 * @see XNIException
 */
public class XNIWrapperException extends XNIException {

    /**
     * For internal use.
     * 
     * @param message
     * @param cause
     */
    public XNIWrapperException(String message, Exception cause) {
        super(message, cause);
        // make sure the wrapped exception is available as cause
        if (getCause() == null) {
            // Runs only while no cause is set, since initCause throws once a cause has been
            // initialised.
            initCause(cause);
        }
    }

}
