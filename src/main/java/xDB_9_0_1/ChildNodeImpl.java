package xDB_9_0_1;

import com.minetra.error.MinetraException;

/**
 * The plain node that ChildNode.create makes: a record with first- and last-child links,
 * handled by ChildNode. Its DOM node type is the low six bits of the first flag byte; bit 0x80 of
 * the second flag byte, which the links leave unused, is the read-only flag.
 */
public class ChildNodeImpl extends ChildNode {

    public ChildNodeImpl(Page page, int slot) {
        super(page, slot);
    }

    /** Offset of the record in data, after one forward hop; data[0] is replaced by the page data. */
    private int recordStart(byte[][] data, boolean writable) {
        Page page = getPage();
        byte[] d = writable ? page.getWritableData() : page.getData();
        int slot = getSlot();
        int offset = slotOffset(d, slot);
        int start = Page.readShort(d, offset);
        int end = Page.readShort(d, offset - 2);
        if (end <= start) {
            throw new MinetraException(104, getClass().getName() + "(" + getPageId() + ", " + getSlot() + ")");
        }
        if (d[start] <= -127) {
            // the record has moved: -128 is a relative reference, -127 a forward oid
            long refps = (d[start] == -128) ? getOid() + zigzagDecode(readVarLong(d, start + 1)) : getForwardOid();
            page = loadPage(refps);
            d = writable ? page.getWritableData() : page.getData();
            start = Page.readShort(d, slotOffset(d, toSlot(refps)));
        }
        data[0] = d;
        return start;
    }

    @Override
    public boolean getReadOnly() {
        byte[][] data = new byte[1][];
        int start = recordStart(data, false);
        return (data[0][start + 1] & 0x80) != 0;
    }

    @Override
    public void setReadOnly(boolean readOnly) {
        byte[][] data = new byte[1][];
        int start = recordStart(data, true);
        if (readOnly) {
            data[0][start + 1] |= 0x80;
        }
        else {
            data[0][start + 1] &= ~0x80;
        }
    }

    @Override
    public short getNodeType() {
        return (short) (getSlotType() & 0x3f);
    }

    @Override
    public String getNodeName() {
        return nodeNameOf(getNodeType());
    }

    /** Nodes of this kind hold no value (DOM: null for document and fragment nodes). */
    @Override
    public String getNodeValue() {
        return null;
    }

    @Override
    public void setNodeValue(String value) {
        // no effect where the value is null (DOM)
    }

    /** The DOM node name of a node type that has no name of its own. */
    static String nodeNameOf(short type) {
        switch (type) {
            case DOCUMENT_NODE:
                return "#document";
            case DOCUMENT_FRAGMENT_NODE:
                return "#document-fragment";
            case TEXT_NODE:
                return "#text";
            case CDATA_SECTION_NODE:
                return "#cdata-section";
            case COMMENT_NODE:
                return "#comment";
            default:
                return "#node";
        }
    }
}
