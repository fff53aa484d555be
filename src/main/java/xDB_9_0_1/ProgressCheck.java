package xDB_9_0_1;

import java.io.InterruptedIOException;

/**
 * A check made between the steps of a long serialization: when the running thread has been
 * interrupted, the serialization stops with an InterruptedIOException instead of going on to the
 * end of the object graph.
 */
public final class ProgressCheck {

    private ProgressCheck() {
    }

    public static void check() throws InterruptedIOException {
        if (Thread.currentThread().isInterrupted())
            throw new InterruptedIOException("serialization interrupted");
    }
}
