package xDB_9_0_1;

import com.minetra.dom.interfaces.MinetraBlobNodeIf;
import com.minetra.error.MinetraException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;

/**
 * A blob: a library child that holds a sequence of bytes. Its owner page carries owner type 6;
 * slot 0 holds the library node fields (see LibraryNode) and then:
 * <pre>
 * +0: long  the number of bytes
 * +8: long  page id of the first page of the chain that holds the bytes (0 when empty)
 * </pre>
 * Its kind byte (see LibraryNode) is {@link #KIND_BLOB}.
 * The bytes are kept in a chain of data pages of the blob's own storage.
 */
public class Blob extends LibraryNode implements MinetraBlobNodeIf {

    /** Owner type of the owner page of a blob. */
    static final int OWNER_TYPE = 6;

    private static final int SIZE = LENGTH;
    private static final int CHAIN = LENGTH + 8;
    private static final int BLOB_LENGTH = LENGTH + 16;

    /** The kind byte of a blob's slot, by which a serialized blob is told from a library. */
    static final int KIND_BLOB = BLOB_NODE & 0x3f;

    public Blob(Page page, int slot) {
        super(page, slot);
    }

    public static Blob fromPage(Page page, int slot) {
        return new Blob(page, slot);
    }

    /**
     * Creates an empty blob in the given segment, under no library yet when parent is null. The
     * page hint is the page the blob should be near; 0 takes any.
     */
    public static Blob create(Segment segment, LibraryNode parent, long pageHint, int options) {
        AbstractSession session = segment.getSession();
        Page page = session.newSegmentPage(segment, 3);
        createOwnerPage(page, BLOB_LENGTH, OWNER_TYPE);
        Blob blob = new Blob(page, 0);
        blob.initLibraryFields(KIND_BLOB, options);
        int start = blob.fieldStart();
        java.util.Arrays.fill(blob.getWritableData(), start + LENGTH, start + BLOB_LENGTH, (byte) 0);
        if (parent != null) {
            blob.setParentLibrary(parent);
        }
        return blob;
    }

    /** Makes the blob empty. */
    public void initialize() {
        writeLongField(SIZE, 0L);
        writeLongField(CHAIN, 0L);
    }

    /* ---------- node ---------- */

    public short getNodeType() {
        return BLOB_NODE;
    }

    public String getNodeName() {
        return getName();
    }

    @Override
    public String getTextContent() {
        return null;
    }

    @Override
    public void setTextContent(String text) {
    }

    /* ---------- contents ---------- */

    public long getSize() {
        return readLongField(SIZE);
    }

    /** The bytes of the blob. */
    private byte[] readContents() {
        ByteBuffer buffer = readBytes(getPageSession(), readLongField(CHAIN), new byte[0], 0);
        byte[] bytes = new byte[buffer.remaining()];
        buffer.get(bytes);
        return bytes;
    }

    /** Replaces the bytes of the blob, reusing its page chain. */
    private void writeContents(byte[] bytes, int len) {
        checkWritable();
        ByteBuffer buffer = ByteBuffer.wrap(bytes, 0, len);
        Pair<Integer, Long> stored = storeBytes(getPageSession(), getPageId(), readLongField(CHAIN), buffer, 0);
        writeLongField(CHAIN, stored.second);
        writeLongField(SIZE, len);
        touchModified(getWritableData());
    }

    public InputStream getContents() {
        if (!isReadable()) {
            throw new MinetraException(MinetraException.ACCESS_DENIED, getFullPath());
        }
        return new ByteArrayInputStream(readContents());
    }

    public void setContents(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        byte[] bytes = out.toByteArray();
        writeContents(bytes, bytes.length);
    }

    /** A stream whose bytes replace the contents of the blob when it is closed. */
    public OutputStream setContents() {
        checkWritable();
        return new ByteArrayOutputStream() {
            private boolean closed;

            @Override
            public void close() throws IOException {
                if (!closed) {
                    closed = true;
                    writeContents(buf, count);
                }
            }
        };
    }

    public void writeTo(OutputStream out) throws IOException {
        if (!isReadable()) {
            throw new MinetraException(MinetraException.ACCESS_DENIED, getFullPath());
        }
        out.write(readContents());
    }

    /* ---------- indexes and storage ---------- */

    @Override
    public PersistentNode cloneFor(AbstractSession session) {
        return new Blob(session.getPage(getPageId()), getSlot());
    }

    @Override
    public ChainedStage serializeValue(Serializer ser, ChainedStage stage) throws IOException {
        ser.writeString(getName());
        ser.writeString(getDescription());
        serializeMetadata(ser);
        byte[] bytes = readContents();
        ser.writeInt(bytes.length);
        ser.writeRawBytes(bytes, 0, bytes.length);
        return serializeReferences(stage);
    }

    @Override
    public DeserializeStack deserializeValue(Deserializer der, DeserializeStack stack) throws IOException {
        der.registerObject(this);
        setName(der.readString());
        setDescription(der.readString());
        deserializeMetadata(der);
        int len = der.readInt();
        setContents(der.readStream(len));
        return deserializeReferences(stack);
    }

    @Override
    public String toString() {
        return "Blob " + getFullPath();
    }
}
