package xDB_9_0_1;

/**
 * Non-concurrent B-tree index whose tree is made with the compression option (0x20). The record
 * has the layout of StringIndex, with slot type 2, in an owner page of owner type 9.
 */
public final class CompressedBtreeIndex extends StringIndex {

    static final int OWNER_TYPE = 9;

    /** The tree option that asks for compressed keys. */
    private static final int COMPRESSED = 0x20;

    public CompressedBtreeIndex(Page page, int slot) {
        super(page, slot);
    }

    public static CompressedBtreeIndex fromPage(Page page, int slot) {
        return new CompressedBtreeIndex(page, slot);
    }

    public static CompressedBtreeIndex create(Segment segment, int keytype, boolean hasPosition, boolean hasTextLength) {
        Page page = newRecord(segment, 2, OWNER_TYPE, keytype, valueSizeOf(hasPosition, hasTextLength), COMPRESSED);
        return new CompressedBtreeIndex(page, 0);
    }

    @Override
    int recordType() {
        return 2;
    }

    @Override
    int pageOwnerType() {
        return OWNER_TYPE;
    }

    /** The index record this index keeps the keys of. */
    public PersistentIndex getIndex() {
        return getContainingIndex();
    }

    /** A rebuilt tree stays compressed. */
    @Override
    public void setDepth(int options) {
        super.setDepth(options | COMPRESSED);
    }

    @Override
    public CompressedBtreeIndex cloneFor(AbstractSession session) {
        Page orig = getPage();
        orig.prepareClone();
        return new CompressedBtreeIndex(session.getPage(orig.getPageId()), getSlot());
    }
}
