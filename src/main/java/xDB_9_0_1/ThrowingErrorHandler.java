/*
 * DOM error handler that throws on every error of non-warning severity and returns true for
 * warnings, so processing goes on only after warnings.
 */
package xDB_9_0_1;

import org.w3c.dom.DOMError;
import org.w3c.dom.DOMErrorHandler;
import org.w3c.dom.ls.LSException;

public class ThrowingErrorHandler implements DOMErrorHandler {

    /**
     * Throws an LSException on non-warnings. Only returns if only warnings
     * have been reported.
     */
    public boolean handleError(DOMError error) {
        if (error.getSeverity() != DOMError.SEVERITY_WARNING) {
            if (error.getRelatedException() != null) {

                // reuse exception
                Throwable cause = (Throwable) error.getRelatedException();
                // An unchecked related exception is rethrown as is; any other throwable is wrapped
                // in a SERIALIZE_ERR LSException that keeps it as cause.
                if (cause instanceof Error)
                    throw (Error) cause;
                if (cause instanceof RuntimeException)
                    throw (RuntimeException) cause;

                LSException lse = new LSException(LSException.SERIALIZE_ERR,
                                                  cause.getMessage());
                lse.initCause(cause);
                throw lse;
            }
            String errMess = error.getMessage();

            if (error.getType() != null) {
                // Appended with no separating space, so a message m with type t reads m(type: t).
                errMess += "(type: " + error.getType() + ")";
            }
            throw new LSException(LSException.SERIALIZE_ERR, errMess);
        }

        return true;
    }

}
