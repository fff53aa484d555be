package com.minetra.util.interfaces;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;

/**
 * Connects a producer that writes a stream to a consumer that reads it,
 * through a pipe: the producer runs in a thread of its own while the consumer
 * runs in the calling thread.
 */
public final class StreamConnector {

    private static final int PIPE_SIZE = 64 * 1024;

    /**
     * The side that writes the stream.
     */
    public interface Output {
        /**
         * Writes the data to the stream. The stream is closed by the connector
         * when this method returns.
         */
        void run(OutputStream os) throws IOException;
    }

    /**
     * The side that reads the stream.
     */
    public interface Input {
        /**
         * Reads the data from the stream up to its end.
         */
        void run(InputStream is) throws IOException;
    }

    private StreamConnector() {
    }

    /**
     * Runs output and input at the same time, the data that output writes
     * being what input reads. Returns when both have finished.
     *
     * @param output the producer, run in a new thread
     * @param input the consumer, run in the calling thread
     * @throws IOException the first failure of either side; a failure of the
     *             producer is also rethrown when the consumer succeeded
     */
    public static void connect(final Output output, Input input) throws IOException {
        final PipedInputStream in = new PipedInputStream(PIPE_SIZE);
        final PipedOutputStream out = new PipedOutputStream(in);
        final Throwable[] failure = new Throwable[1];
        Thread producer = new Thread(new Runnable() {
            public void run() {
                try {
                    output.run(out);
                } catch (Throwable t) {
                    failure[0] = t;
                } finally {
                    try {
                        // Closing the write end lets the reader see the end of the stream.
                        out.close();
                    } catch (IOException e) {
                        if (failure[0] == null) {
                            failure[0] = e;
                        }
                    }
                }
            }
        }, "StreamConnector output");
        producer.setDaemon(true);
        producer.start();
        try {
            input.run(in);
        } finally {
            // A reader that stopped early must not leave the producer blocked on a full pipe.
            in.close();
            try {
                producer.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                InterruptedIOException iioe = new InterruptedIOException(
                        "Interrupted while waiting for the stream output");
                iioe.initCause(e);
                throw iioe;
            }
        }
        Throwable t = failure[0];
        if (t instanceof IOException) {
            throw (IOException) t;
        } else if (t instanceof RuntimeException) {
            throw (RuntimeException) t;
        } else if (t instanceof Error) {
            throw (Error) t;
        } else if (t != null) {
            throw new IOException(t);
        }
    }
}
