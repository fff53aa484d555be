package com.minetra.util.interfaces;

import java.io.IOException;
import java.io.Writer;

/**
 * A Writer that collects characters in a buffer and hands them to the
 * underlying Writer in blocks. Unlike java.io.BufferedWriter it takes no lock;
 * it is meant for use by one thread.
 */
public class BufferedWriter extends Writer {

    private static final int BUFFER_SIZE = 8192;

    private Writer out;
    private final char[] buffer = new char[BUFFER_SIZE];
    private int count;

    /**
     * @param out the Writer that receives the buffered characters
     */
    public BufferedWriter(Writer out) {
        this.out = out;
    }

    private void ensureOpen() throws IOException {
        if (out == null) {
            throw new IOException("Writer closed");
        }
    }

    private void flushBuffer() throws IOException {
        if (count > 0) {
            out.write(buffer, 0, count);
            count = 0;
        }
    }

    @Override
    public void write(int c) throws IOException {
        ensureOpen();
        if (count == buffer.length) {
            flushBuffer();
        }
        buffer[count++] = (char) c;
    }

    @Override
    public void write(char[] cbuf, int off, int len) throws IOException {
        ensureOpen();
        if (off < 0 || len < 0 || off + len > cbuf.length) {
            throw new IndexOutOfBoundsException();
        }
        if (len >= buffer.length) {
            // A block larger than the buffer goes straight through.
            flushBuffer();
            out.write(cbuf, off, len);
            return;
        }
        if (len > buffer.length - count) {
            flushBuffer();
        }
        System.arraycopy(cbuf, off, buffer, count, len);
        count += len;
    }

    @Override
    public void write(String str, int off, int len) throws IOException {
        ensureOpen();
        while (len > 0) {
            if (count == buffer.length) {
                flushBuffer();
            }
            int n = Math.min(buffer.length - count, len);
            str.getChars(off, off + n, buffer, count);
            count += n;
            off += n;
            len -= n;
        }
    }

    @Override
    public void flush() throws IOException {
        ensureOpen();
        flushBuffer();
        out.flush();
    }

    /**
     * Writes the buffered characters and closes the underlying Writer. Closing
     * again has no effect.
     */
    @Override
    public void close() throws IOException {
        if (out == null) {
            return;
        }
        try {
            flushBuffer();
        } finally {
            out.close();
            out = null;
        }
    }
}
