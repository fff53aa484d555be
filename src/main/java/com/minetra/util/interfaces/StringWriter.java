package com.minetra.util.interfaces;

import java.io.Writer;

/**
 * A Writer that collects its output in a string. Unlike java.io.StringWriter it
 * takes no lock and keeps its characters in a StringBuilder; it is meant for
 * use by one thread.
 */
public class StringWriter extends Writer {

    private final StringBuilder buffer = new StringBuilder();

    public StringWriter() {
        // The writer is its own lock object; no method synchronizes on it.
        super();
    }

    @Override
    public void write(int c) {
        buffer.append((char) c);
    }

    @Override
    public void write(char[] cbuf, int off, int len) {
        if (off < 0 || len < 0 || off + len > cbuf.length) {
            throw new IndexOutOfBoundsException();
        }
        buffer.append(cbuf, off, len);
    }

    @Override
    public void write(String str) {
        buffer.append(str);
    }

    @Override
    public void write(String str, int off, int len) {
        buffer.append(str, off, off + len);
    }

    @Override
    public StringWriter append(CharSequence csq) {
        buffer.append(csq);
        return this;
    }

    @Override
    public StringWriter append(CharSequence csq, int start, int end) {
        buffer.append(csq == null ? "null" : csq, start, end);
        return this;
    }

    @Override
    public StringWriter append(char c) {
        buffer.append(c);
        return this;
    }

    /**
     * Does nothing: the characters are in the string already.
     */
    @Override
    public void flush() {
    }

    /**
     * Does nothing: the writer can still be written to and read after close.
     */
    @Override
    public void close() {
    }

    /**
     * @return the characters written so far
     */
    @Override
    public String toString() {
        return buffer.toString();
    }
}
