/*
 * Client side of one session socket, exposing the socket's streams through DataInput and
 * DataOutput by plain delegation. The constructor opens both streams through RemoteRequestReceiver
 * and at once sends the kind byte 1. After that, callers read and write request data field by
 * field. Objects travel as an int byte count followed by Java serialization. close and isClosed
 * share the closed flag under the instance monitor; reads and writes take no lock, so callers must
 * keep one request at a time on the connection.
 */
package xDB_9_0_1;

import java.io.ByteArrayInputStream;
import java.io.DataInput;
import java.io.DataOutput;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.net.Socket;
import java.net.SocketAddress;

/**
 * The client end of a session connection to a server. On creation it announces the socket as a
 * session connection (kind 1, see ConnectionListener); after that it carries the requests of one
 * RemoteSession at a time. Objects travel as an int length followed by their serialized form,
 * as RemoteRequestReceiver reads and writes them.
 */
public final class ServerConnection implements DataInput, DataOutput
{
    private final Socket socket;
    private final DataInputStream input;
    private final DataOutputStream output;
    private boolean closed;

    public ServerConnection(Socket socket) throws IOException
    {
        this.socket = socket;
        // Both streams come from RemoteRequestReceiver, whose object framing this class follows on
        // both reads and writes.
        this.output = RemoteRequestReceiver.openOutput(socket);
        this.input = RemoteRequestReceiver.openInput(socket);
        // The kind byte is flushed at once rather than left for the first request, so it precedes
        // anything else sent on the socket.
        output.writeByte(1);
        output.flush();
    }

    public synchronized void close()
    {
        // Repeated calls return here without touching the socket; the flag is set once under the
        // monitor.
        if (closed) {
            return;
        }
        closed = true;
        // An IOException while closing is ignored; closed is already true, so isClosed reports
        // true either way.
        try {
            socket.close();
        } catch (IOException e) {
            // the connection is gone either way
        }
    }

    public synchronized boolean isClosed()
    {
        // Also true when the socket was closed by other means; Socket.isClosed reflects only a
        // local close, not a peer that went away.
        return closed || socket.isClosed();
    }

    public SocketAddress getLocalSocketAddress()
    {
        return socket.getLocalSocketAddress();
    }

    /**
     * Applies to reads: a blocking read fails with SocketTimeoutException after timeout
     * milliseconds, and 0 waits without limit.
     */
    public void setSoTimeout(int timeout) throws IOException
    {
        socket.setSoTimeout(timeout);
    }

    public void flush() throws IOException
    {
        output.flush();
    }

    /* ---------- reading ---------- */

    public boolean readBoolean() throws IOException
    {
        return input.readBoolean();
    }

    public byte readByte() throws IOException
    {
        return input.readByte();
    }

    public int readUnsignedByte() throws IOException
    {
        return input.readUnsignedByte();
    }

    public int readInt() throws IOException
    {
        return input.readInt();
    }

    public long readLong() throws IOException
    {
        return input.readLong();
    }

    public double readDouble() throws IOException
    {
        return input.readDouble();
    }

    public String readUTF() throws IOException
    {
        return input.readUTF();
    }

    public void readFully(byte[] data) throws IOException
    {
        input.readFully(data);
    }

    /** Read an object; its class is resolved through the context class loader when possible. */
    @SuppressWarnings("unchecked")
    public <T> T readObject() throws IOException
    {
        // The whole frame is read into memory before deserializing. For example, a count of 120
        // reads exactly 120 bytes, and readFully throws EOFException if the stream ends sooner.
        int size = input.readInt();
        byte[] data = new byte[size];
        input.readFully(data);
        ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(data))
        {
            @Override
            protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException
            {
                // The context loader is tried first. With no loader, or when it cannot find the
                // class, the default resolution of ObjectInputStream is used.
                ClassLoader loader = Thread.currentThread().getContextClassLoader();
                if (loader != null) {
                    try {
                        return Class.forName(desc.getName(), false, loader);
                    } catch (ClassNotFoundException e) {
                        // fall back to the default resolution
                    }
                }
                return super.resolveClass(desc);
            }
        };
        try {
            // The cast is unchecked, so a wrong T only surfaces as a ClassCastException where the
            // caller uses the result.
            return (T) ois.readObject();
        } catch (ClassNotFoundException cnfe) {
            // Callers deal only with IOException, and the ClassNotFoundException stays reachable
            // as the cause.
            IOException ioe = new IOException("Cannot read object");
            ioe.initCause(cnfe);
            throw ioe;
        }
    }

    /* ---------- writing ---------- */

    public void writeBoolean(boolean value) throws IOException
    {
        output.writeBoolean(value);
    }

    public void writeByte(int value) throws IOException
    {
        output.writeByte(value);
    }

    public void writeInt(int value) throws IOException
    {
        output.writeInt(value);
    }

    public void writeLong(long value) throws IOException
    {
        output.writeLong(value);
    }

    public void writeUTF(String value) throws IOException
    {
        output.writeUTF(value);
    }

    public void write(byte[] data) throws IOException
    {
        output.write(data);
    }

    public void write(byte[] data, int offset, int length) throws IOException
    {
        output.write(data, offset, length);
    }

    public void writeObject(Object object) throws IOException
    {
        // Framing is left to RemoteRequestReceiver, so the length-prefixed form matches what
        // readObject expects from the other side.
        RemoteRequestReceiver.writeObject(output, object);
    }

    /* ---------- the rest of DataInput and DataOutput ---------- */

    public void readFully(byte[] data, int offset, int length) throws IOException
    {
        input.readFully(data, offset, length);
    }

    public int skipBytes(int n) throws IOException
    {
        return input.skipBytes(n);
    }

    public short readShort() throws IOException
    {
        return input.readShort();
    }

    public int readUnsignedShort() throws IOException
    {
        return input.readUnsignedShort();
    }

    public char readChar() throws IOException
    {
        return input.readChar();
    }

    public float readFloat() throws IOException
    {
        return input.readFloat();
    }

    /** Lines are not part of the protocol; reads up to a newline as DataInputStream did. */
    public String readLine() throws IOException
    {
        StringBuilder sb = new StringBuilder();
        int c;
        // Each byte becomes one char without decoding, and '\r' is dropped anywhere in the line.
        // For example, the bytes "ab\r\n" give "ab".
        while ((c = input.read()) != -1 && c != '\n') {
            if (c != '\r') {
                sb.append((char) c);
            }
        }
        // Null only at end of stream with nothing read; a last line without '\n' is still
        // returned.
        return c == -1 && sb.length() == 0 ? null : sb.toString();
    }

    public void write(int b) throws IOException
    {
        output.write(b);
    }

    public void writeShort(int value) throws IOException
    {
        output.writeShort(value);
    }

    public void writeChar(int value) throws IOException
    {
        output.writeChar(value);
    }

    public void writeFloat(float value) throws IOException
    {
        output.writeFloat(value);
    }

    public void writeDouble(double value) throws IOException
    {
        output.writeDouble(value);
    }

    public void writeBytes(String value) throws IOException
    {
        output.writeBytes(value);
    }

    public void writeChars(String value) throws IOException
    {
        output.writeChars(value);
    }
}
