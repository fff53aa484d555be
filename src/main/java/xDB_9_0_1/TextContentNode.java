package xDB_9_0_1;

import com.minetra.error.MinetraException;

import java.io.IOException;
import java.util.Collection;
import java.util.Set;

/**
 * Storage of a plain (uncompressed) text or comment node.
 * <p>
 * Record layout: byte 0 packs the type into its top two bits and the DOM node type into the low
 * six; byte 1 holds the flags: 0x80 read-only, 0x08 the content is kept in a string chain, 0x04
 * not element-content whitespace (as in PagedNode). Then follow the oids of the parent, the
 * previous and the next sibling as variable-length longs (0 for none), and last the content:
 * either the encoded string running to the end of the record, or the 8-byte id of its string
 * chain when the text is too long to keep in the page.
 */
public abstract class TextContentNode extends AbstractTextNode {

    /** Longer contents go into a string chain. */
    private static final int MAX_INLINE = 512;

    private static final int PARENT = 0, PREV = 1, NEXT = 2;

    public TextContentNode(Page page, int slot) {
        super(page, slot);
    }

    /**
     * Creates a text record on a page allocated from the document's page.
     * @param type the 2-bit type stored in the top bits of byte 0
     * @param notElementContentWhitespace the whitespace mark (see isWhitespace)
     */
    public static TextNode newNode(StoredDocument document, int type, boolean notElementContentWhitespace, String content) {
        long ps = createRecord(document, type, TEXT_NODE, notElementContentWhitespace, content);
        return new TextNode(pageOf(document.getPageSession(), ps), toSlot(ps));
    }

    /**
     * Writes a new record of this layout for a node of the given DOM type (text or comment) and
     * returns its oid.
     */
    public static long createRecord(StoredDocument document, int type, int nodeType, boolean notElementContentWhitespace, String content) {
        AbstractSession session = document.getPageSession();
        if (content == null) {
            content = "";
        }
        boolean chained = Page.encodedLength(content) > MAX_INLINE;
        int len = 2 + 3 + (chained ? 8 : Page.encodedLength(content));
        long ps = allocateSpace(session, document.getPageId(), len);
        Page page = pageOf(session, ps);
        int slot = toSlot(ps);
        long stringId = 0L;
        if (chained) {
            stringId = storeString(session, document.getPageId(), content);
        }
        byte[] data = page.getWritableData();
        int start = Page.readShort(data, slotOffset(data, slot));
        data[start] = (byte) (((type & 0x3) << 6) | (nodeType & 0x3f));
        data[start + 1] = (byte) ((notElementContentWhitespace ? 0x04 : 0) | (chained ? 0x08 : 0));
        int pos = start + 2;
        for (int i = 0; i < 3; i++) {
            writeVarLong(data, pos, 0L);
            pos += varLongSize(0L);
        }
        if (chained) {
            writeReferenceId(data, pos, stringId);
        }
        else {
            Page.writeString(data, pos, content);
        }
        return ps;
    }

    /* ---------- record access ---------- */

    /** Page data, start and end of the record, following a forward marker. */
    private final class Loc {
        byte[] data;
        int slot;
        int start;
        int end;

        Loc(boolean writable) {
            Page page = getPage();
            data = writable ? page.getWritableData() : page.getData();
            slot = getSlot();
            int offset = slotOffset(data, slot);
            start = Page.readShort(data, offset);
            end = Page.readShort(data, offset - 2);
            if (end <= start) {
                throw new MinetraException(104, TextContentNode.this.getClass().getName() + "(" + getPageId() + ", " + getSlot() + ")");
            }
            if (data[start] <= -127) {
                // the record has moved: -128 is a relative reference, -127 a forward oid
                long refps = (data[start] == -128) ? getOid() + zigzagDecode(readVarLong(data, start + 1)) : getForwardOid();
                page = loadPage(refps);
                data = writable ? page.getWritableData() : page.getData();
                slot = toSlot(refps);
                offset = slotOffset(data, slot);
                start = Page.readShort(data, offset);
                end = Page.readShort(data, offset - 2);
            }
        }

        int contentStart() {
            int pos = start + 2;
            for (int i = 0; i < 3; i++) {
                pos += varLongLengthAt(data, pos);
            }
            return pos;
        }
    }

    private long readRef(int index) {
        Loc loc = new Loc(false);
        int pos = loc.start + 2;
        for (int i = 0; i < index; i++) {
            pos += varLongLengthAt(loc.data, pos);
        }
        return readVarLong(loc.data, pos);
    }

    private void writeRef(int index, long value) {
        Loc loc = new Loc(true);
        int pos = loc.start + 2;
        for (int i = 0; i < index; i++) {
            pos += varLongLengthAt(loc.data, pos);
        }
        int oldlen = varLongLengthAt(loc.data, pos);
        int len = varLongSize(value);
        if (len < oldlen) {
            removeBytes(loc.data, loc.slot, pos, oldlen - len);
        }
        else if (len > oldlen) {
            int relative = pos - loc.start;
            if (insertBytes(loc.data, loc.slot, pos, len - oldlen)) {
                // the record moved to make room
                loc = new Loc(true);
                pos = loc.start + relative;
            }
        }
        writeVarLong(loc.data, pos, value);
    }

    private StoredNode node(long oid) {
        return oid == 0L ? null : StoredNode.getNode(getPageSession(), oid);
    }

    private static long oid(StoredNode node) {
        return node == null ? 0L : node.getOid();
    }

    private boolean flag(int bit) {
        Loc loc = new Loc(false);
        return (loc.data[loc.start + 1] & bit) != 0;
    }

    private void setFlag(int bit, boolean on) {
        Loc loc = new Loc(true);
        if (on) {
            loc.data[loc.start + 1] |= bit;
        }
        else {
            loc.data[loc.start + 1] &= ~bit;
        }
    }

    /* ---------- flags ---------- */

    @Override
    public StoredDocument getDocument() {
        // the owning document is the record in slot 0 of the owner's page
        Page page = getPageSession().getPage(getOwnerId());
        return StoredDocument.refAt(page, 0);
    }

    @Override
    public boolean getReadOnly() {
        return flag(0x80);
    }

    @Override
    public void setReadOnly(boolean readOnly) {
        setFlag(0x80, readOnly);
    }

    @Override
    public boolean isWhitespace() {
        return flag(0x04);
    }

    @Override
    public void setWhitespace(boolean v) {
        setFlag(0x04, v);
    }

    /* ---------- links ---------- */

    @Override
    public StoredNode getParentNode() {
        lockPage();
        return node(readRef(PARENT));
    }

    @Override
    public StoredNode getPreviousSibling() {
        lockPage();
        return node(readRef(PREV));
    }

    @Override
    public StoredNode getNextSibling() {
        lockPage();
        return node(readRef(NEXT));
    }

    @Override
    public void setParentNode(StoredNode value) {
        writeRef(PARENT, oid(value));
    }

    @Override
    public void setPreviousSibling(StoredNode value) {
        writeRef(PREV, oid(value));
    }

    @Override
    public void setNextSibling(StoredNode value) {
        writeRef(NEXT, oid(value));
    }

    /* ---------- content ---------- */

    @Override
    public String getContent() {
        flushSession();
        Loc loc = new Loc(false);
        int pos = loc.contentStart();
        if ((loc.data[loc.start + 1] & 0x08) != 0) {
            return readString(getPageSession(), readReferenceId(loc.data, pos));
        }
        return Page.readString(loc.data, pos, loc.end);
    }

    /** Replaces the content, moving it into or out of a string chain as its length demands. */
    @Override
    public void setContent(String value) {
        if (value == null) {
            value = "";
        }
        flushSession();
        Loc loc = new Loc(true);
        boolean wasChained = (loc.data[loc.start + 1] & 0x08) != 0;
        int pos = loc.contentStart();
        long oldId = wasChained ? readReferenceId(loc.data, pos) : 0L;
        boolean chained = Page.encodedLength(value) > MAX_INLINE;
        if (chained && wasChained) {
            updateString(getPageSession(), getOwnerId(), oldId, value);
            return;
        }
        if (wasChained) {
            freeStringChain(getPageSession(), getOwnerId(), oldId);
        }
        long stringId = chained ? storeString(getPageSession(), getOwnerId(), value) : 0L;
        loc = new Loc(true);
        pos = loc.contentStart();
        int relative = pos - loc.start;
        int oldlen = loc.end - pos;
        int len = chained ? 8 : Page.encodedLength(value);
        if (len < oldlen) {
            removeBytes(loc.data, loc.slot, pos + len, oldlen - len);
        }
        else if (len > oldlen && insertBytes(loc.data, loc.slot, pos + oldlen, len - oldlen)) {
            // the record moved to make room
            loc = new Loc(true);
            pos = loc.start + relative;
        }
        if (chained) {
            loc.data[loc.start + 1] |= 0x08;
            writeReferenceId(loc.data, pos, stringId);
        }
        else {
            loc.data[loc.start + 1] &= ~0x08;
            Page.writeString(loc.data, pos, value);
        }
    }

    /* ---------- storage ---------- */

    @Override
    public PersistentNode cloneFor(AbstractSession session) {
        return StoredNode.load(session.getPage(getPageId()), getSlot());
    }

    /** Writes the two flag bytes and the content; the parent places the node again when read. */
    @Override
    public ChainedStage serializeValue(Serializer serializer, ChainedStage stage) throws IOException {
        Loc loc = new Loc(false);
        serializer.writeByte(loc.data[loc.start]);
        serializer.writeByte((byte) (loc.data[loc.start + 1] & ~0x08));
        serializer.writeString(getContent());
        return stage;
    }

    @Override
    public DeserializeStack deserializeValue(Deserializer deserializer, DeserializeStack stack) throws IOException {
        byte flag0 = deserializer.readByte();
        byte flag1 = deserializer.readByte();
        String content = deserializer.readString();
        PersistentNode owner = deserializer.getOwner();
        AbstractSession session = deserializer.getSession();
        int len = 2 + 3 + 1;
        long ps = allocateSpace(session, owner.getPageId(), len);
        Page page = pageOf(session, ps);
        int slot = toSlot(ps);
        byte[] data = page.getWritableData();
        int start = Page.readShort(data, slotOffset(data, slot));
        data[start] = flag0;
        data[start + 1] = flag1;
        for (int i = 0; i < 3; i++) {
            writeVarLong(data, start + 2 + i, 0L);
        }
        reposition(page, slot);
        setContent(content);
        return stack;
    }

    /** Collects the neighbours: previous sibling, next sibling, parent. */
    @Override
    public void collectReachable(Set<Long> seen, Collection<PersistentNode> todo) {
        collectObject(seen, todo, node(readRef(PREV)));
        collectObject(seen, todo, node(readRef(NEXT)));
        collectObject(seen, todo, node(readRef(PARENT)));
        collectTodo(seen, todo);
    }
}
