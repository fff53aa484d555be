package xDB_9_0_1;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.List;

/**
 * Writes persistent objects to a stream, in the form Deserializer reads back.
 * <p>
 * Numbers are written in the var-length form of the page slots (PersistentNode.writeVarInt and
 * writeVarLong), so the bytes of a number field can be copied from a slot as they are. A string is
 * written as a number, its length in chars plus one (0 for null), followed by its chars as two
 * bytes each; the char SEPARATOR separates the strings of a list.
 * <p>
 * An object graph is written by a stack of continuations: each object writes its own fields and
 * pushes what remains, above all the objects it refers to, which are therefore written first.
 */
public class Serializer {

    /** Separates the strings of a string list. */
    public static final char SEPARATOR = '\uffff';

    private final DataOutputStream out;

    private final byte[] buf = new byte[9];

    public Serializer(OutputStream out) {
        this.out = (out instanceof DataOutputStream) ? (DataOutputStream) out : new DataOutputStream(out);
    }

    /**
     * Writes the object with everything it refers to: its type byte, then its value.
     */
    public void writeObject(PersistentNode node) throws IOException {
        ChainedStage stack = new RefSerializeContinuation(node, null);
        while (stack != null) {
            stack = stack.process(this, stack.getNext());
        }
    }

    public void flush() throws IOException {
        out.flush();
    }

    public void write(byte[] data, int offset, int len) throws IOException {
        out.write(data, offset, len);
    }

    public void writeByte(byte b) throws IOException {
        out.write(b);
    }

    /**
     * Copies the bytes as they are: a var-length number of a slot or a block of raw data.
     */
    public void writeBytes(byte[] data, int offset, int len) throws IOException {
        out.write(data, offset, len);
    }

    /**
     * Copies the bytes as they are, like writeBytes.
     */
    public void writeRawBytes(byte[] data, int offset, int len) throws IOException {
        out.write(data, offset, len);
    }

    public void writeInt(int n) throws IOException {
        PersistentNode.writeVarInt(buf, 0, n);
        out.write(buf, 0, PersistentNode.varIntSize(n));
    }

    public void writeLong(long n) throws IOException {
        PersistentNode.writeVarLong(buf, 0, n);
        out.write(buf, 0, PersistentNode.varLongSize(n));
    }

    public void writeString(String s) throws IOException {
        if (s == null) {
            writeInt(0);
            return;
        }
        int n = s.length();
        writeInt(n + 1);
        for (int i = 0; i < n; i++) {
            out.writeChar(s.charAt(i));
        }
    }

    /**
     * Writes the strings as one string, with SEPARATOR between them.
     */
    public void writeStringList(List<String> list) throws IOException {
        int n = list.size() > 0 ? list.size() - 1 : 0;
        for (String s : list) {
            n += s.length();
        }
        writeInt(n + 1);
        boolean first = true;
        for (String s : list) {
            if (!first) {
                out.writeChar(SEPARATOR);
            }
            first = false;
            for (int i = 0, len = s.length(); i < len; i++) {
                out.writeChar(s.charAt(i));
            }
        }
    }

    /**
     * Writes a string stored in a slot (modified UTF-8, see Page.writeString); zero bytes that
     * separate strings (Page.writeStrings) become SEPARATOR.
     */
    public void writeStringBytes(byte[] data, int offset, int len) throws IOException {
        int end = offset + len;
        StringBuilder sb = new StringBuilder(len);
        int pos = offset;
        while (pos <= end) {
            int stop = pos;
            while (stop < end && data[stop] != 0) {
                stop++;
            }
            if (pos > offset) {
                sb.append(SEPARATOR);
            }
            sb.append(Page.readString(data, pos, stop));
            pos = stop + 1;
        }
        writeString(sb.toString());
    }

    /**
     * Writes a string stored in a slot, modified UTF-8 with no separators.
     */
    public void writeEncodedString(byte[] data, int offset, int len) throws IOException {
        writeString(Page.readString(data, offset, offset + len));
    }

    /**
     * The number of chars that the string page bytes hold (the encoding of
     * PersistentNode.readString, where 0xFF separates strings and counts as one char).
     */
    public static int measureEncoded(byte[] data, int offset, int len) {
        int n = 0;
        int end = offset + len;
        for (int i = offset; i < end; n++) {
            int b = data[i];
            if (b >= 0 || b == -1) {
                i++;
            }
            else if (b < -64) {
                i += 2;
            }
            else {
                i += 3;
            }
        }
        return n;
    }

    /**
     * Writes the chars of string page bytes, with 0xFF written as SEPARATOR. The count of chars
     * has been written before, from measureEncoded.
     */
    public void writeEncoded(byte[] data, int offset, int len) throws IOException {
        int end = offset + len;
        for (int i = offset; i < end; ) {
            int b1 = data[i++];
            char c;
            if (b1 >= 0) {
                c = (char) (b1 - 1);
            }
            else if (b1 == -1) {
                c = SEPARATOR;
            }
            else if (b1 < -64) {
                c = (char) ((b1 & 0x3f) << 8 | (data[i++] & 0xff));
            }
            else {
                int b2 = data[i++] & 0xff;
                int b3 = data[i++] & 0xff;
                c = (char) (b2 << 8 | b3);
            }
            out.writeChar(c);
        }
    }

    /**
     * Writes a reference to an object that is written elsewhere in the stream: its type byte and
     * its oid, or the type byte -128 alone for null.
     */
    public void writeReference(PersistentNode object) throws IOException {
        if (object == null) {
            writeByte((byte) -128);
            return;
        }
        writeByte((byte) object.getSlotType());
        writeLong(object.getOid());
    }
}
