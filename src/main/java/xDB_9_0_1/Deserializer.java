package xDB_9_0_1;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads persistent objects written by Serializer and places them in the storage of an owner.
 * Objects referred to by oid (Serializer.writeReference) are read as placeholders, which are
 * matched with the objects read later by their oid in the source.
 */
public class Deserializer {

    private final DataInputStream in;
    private final AbstractSession session;
    private final PersistentNode owner;

    /** Objects read so far, by their oid in the source. */
    private final Map<Long, PersistentNode> objects = new HashMap<Long, PersistentNode>();

    /** Placeholders waiting for an object, by the oid of that object in the source. */
    private final Map<Long, List<PersistentNode>> placeholders = new HashMap<Long, List<PersistentNode>>();

    /** Objects whose reading has begun but not ended (registerObject / endObject). */
    private final ArrayDeque<PersistentNode> open = new ArrayDeque<PersistentNode>();

    public Deserializer(InputStream in, AbstractSession session, PersistentNode owner) {
        this.in = (in instanceof DataInputStream) ? (DataInputStream) in : new DataInputStream(in);
        this.session = session;
        this.owner = owner;
    }

    /**
     * Reads the value of an object written by Serializer.writeObject into the given empty object,
     * created from the type byte (see readByte), with everything it refers to.
     */
    public void readObject(PersistentNode node) throws IOException {
        DeserializeStack stack = new RefDeserializeContinuation(node, null);
        while (stack != null) {
            stack = stack.resume(this, stack.getNext());
        }
    }

    /**
     * The object in whose storage the objects read are placed: the innermost object whose reading
     * is open (registerObject), else the owner the deserializer was made for.
     */
    public PersistentNode getOwner() {
        return open.isEmpty() ? owner : open.peek();
    }

    public AbstractSession getSession() {
        return session;
    }

    /** The segment with the given id in the session's database. */
    public Segment findSegment(String id) {
        return session.getRootDatabase().getSegment(id);
    }

    public byte readByte() throws IOException {
        return in.readByte();
    }

    public int readInt() throws IOException {
        byte[] b = readVarBytes(false);
        return PersistentNode.readVarInt(b, 0);
    }

    public long readLong() throws IOException {
        byte[] b = readVarBytes(true);
        return PersistentNode.readVarLong(b, 0);
    }

    /** Reads the bytes of one var-length number, whose length the first byte gives. */
    private byte[] readVarBytes(boolean isLong) throws IOException {
        byte[] b = new byte[9];
        b[0] = in.readByte();
        int len = isLong ? PersistentNode.varLongLengthAt(b, 0) : PersistentNode.varIntLengthAt(b, 0);
        in.readFully(b, 1, len - 1);
        return b;
    }

    public String readString() throws IOException {
        int n = readInt();
        if (n == 0) {
            return null;
        }
        char[] chars = new char[n - 1];
        for (int i = 0; i < chars.length; i++) {
            chars[i] = in.readChar();
        }
        return new String(chars);
    }

    /**
     * Reads a string list (Serializer.writeStringList or writeStringBytes) as its strings.
     */
    public String[] readStrings() throws IOException {
        String s = readString();
        if (s == null) {
            return new String[0];
        }
        List<String> list = new ArrayList<String>();
        int start = 0;
        for (int i = 0; i < s.length(); i++) {
            if (s.charAt(i) == Serializer.SEPARATOR) {
                list.add(s.substring(start, i));
                start = i + 1;
            }
        }
        list.add(s.substring(start));
        return list.toArray(new String[list.size()]);
    }

    /** The next len raw bytes, as a stream. */
    public InputStream readStream(int len) throws IOException {
        byte[] data = new byte[len];
        in.readFully(data);
        return new ByteArrayInputStream(data);
    }

    /** Marks the start of an object's reading; endObject marks its end. */
    public void registerObject(PersistentNode object) {
        open.push(object);
    }

    public void endObject() {
        open.pop();
    }

    /**
     * Reads the source oid that follows a placeholder's type byte (Serializer.writeReference) and
     * records the placeholder as waiting for that object.
     */
    public void registerPlaceholder(PersistentNode placeholder) throws IOException {
        long sourceOid = readLong();
        List<PersistentNode> list = placeholders.get(sourceOid);
        if (list == null) {
            list = new ArrayList<PersistentNode>();
            placeholders.put(sourceOid, list);
        }
        list.add(placeholder);
    }

    /** Records an object read, under its oid in the source. */
    public void objectRead(long sourceOid, PersistentNode node) {
        objects.put(sourceOid, node);
    }

    /** The object read for the given source oid, or null if it has not been read. */
    public PersistentNode getObject(long sourceOid) {
        return objects.get(sourceOid);
    }

    /** The placeholders registered for the given source oid. */
    public List<PersistentNode> getPlaceholders(long sourceOid) {
        List<PersistentNode> list = placeholders.get(sourceOid);
        return (list == null) ? new ArrayList<PersistentNode>() : list;
    }
}
