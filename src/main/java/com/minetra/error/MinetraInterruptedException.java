package com.minetra.error;

/**
 * The {@link MinetraInterruptedException} has the error code 
 * {@link MinetraException#INTERRUPTED}.
 */
public class MinetraInterruptedException extends MinetraException {

    /**
     * Creates a new MinetraInterruptedException
     */
    public MinetraInterruptedException() {
        // INTERRUPTED has no text in the bundle and no parameter is passed, so getMessage returns
        // just "INTERRUPTED".
        super(INTERRUPTED);
    }

    /**
     * Creates a new MinetraInterruptedException
     * 
     * @param wrappedException the exception to wrap into the 
     * MinetraInterruptedException
     */
    public MinetraInterruptedException(Throwable wrappedException) {
        // The result is "INTERRUPTED" followed by the cause chain, e.g. ", Original message: ..."
        // from the wrapped exception.
        super(INTERRUPTED, wrappedException);
    }
}
