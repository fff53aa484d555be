package xDB_9_0_1;

import com.minetra.error.MinetraException;
import com.minetra.versioning.interfaces.MinetraVersionIf;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * One version of a versioned library child: its id, the library child that holds its content and
 * its labels. The versions of a version space form a chain, newest first.
 * <p>
 * The slot holds the flag byte (127), the oid of the next (older) version, the page id of the
 * library child of this version, the oid of the first label element and the oid of the version
 * space, each in 8 bytes (0 for none), and then the encoded id.
 */
public class Version extends PersistentNode implements MinetraVersionIf, LabelledContainer {

    private static final int NEXT = 1;
    private static final int CHILD = 9;
    private static final int LABELS = 17;
    private static final int SPACE = 25;
    private static final int ID = 33;

    public Version(Page page, int slot) {
        super(page, slot);
    }

    /**
     * Allocates a version of the given space beside the space's storage. The caller links it into
     * the space's chain.
     */
    public static Version create(VersionSpace space, LibraryNode child, String id) {
        AbstractSession session = space.getPageSession();
        long ps = allocateSpace(session, space.getOwnerId(), ID + Page.encodedLength(id));
        Version version = new Version(pageOf(session, ps), toSlot(ps));
        version.writeFields(space.getOid(), child == null ? 0L : child.getPageId(), id);
        return version;
    }

    private void writeFields(long spaceOid, long childPageId, String id) {
        byte[] data = getWritableData();
        int start = start(data);
        // The flag byte is never -128 or -127, so readers do not take the slot for forwarded.
        data[start] = (byte) 127;
        Page.writeLong(data, start + NEXT, 0L);
        Page.writeLong(data, start + CHILD, childPageId);
        Page.writeLong(data, start + LABELS, 0L);
        Page.writeLong(data, start + SPACE, spaceOid);
        Page.writeString(data, start + ID, id);
    }

    private int start(byte[] data) {
        return SlotRecord.start(this, data, ID);
    }

    private long readField(int field) {
        return SlotRecord.readLongField(this, ID, field);
    }

    private void writeField(int field, long value) {
        SlotRecord.writeLongField(this, ID, field, value);
    }

    public String getId() {
        flushSession();
        byte[] data = getPage().getData();
        int start = start(data);
        int end = Page.readShort(data, slotOffset(data, getSlot()) - 2);
        return Page.readString(data, start + ID, end);
    }

    /**
     * The id of the branch of this version: its id without the last number, so version 1.2.1.3
     * is on branch 1.2.1.
     */
    public String getBranchId() {
        String id = getId();
        int dot = id.lastIndexOf('.');
        return dot < 0 ? "" : id.substring(0, dot);
    }

    /**
     * The version that follows this one on its branch, or null when this is the latest version of
     * its branch.
     */
    public Version getNextVersion() {
        String branch = getBranchId();
        Version newer = null;
        for (Version v = getVersionSpace().getFirstVersion(); v != null; v = v.getOlderVersion()) {
            if (v.getOid() == getOid())
                return newer;
            if (v.getBranchId().equals(branch))
                newer = v;
        }
        return null;
    }

    /**
     * The version created before this one in the same space (the next link of the space's chain),
     * or null.
     */
    public Version getOlderVersion() {
        long oid = readField(NEXT);
        return oid == 0L ? null : new Version(loadPage(oid), toSlot(oid));
    }

    public void setOlderVersion(Version next) {
        writeField(NEXT, next == null ? 0L : next.getOid());
    }

    /**
     * The library child that holds this version, or null when it is gone.
     */
    public LibraryNode getAsLibraryChild() {
        long pageId = readField(CHILD);
        if (pageId == 0L)
            return null;
        return (LibraryNode) AbstractNode.getNodeAt(getPageSession().getPage(pageId), 0);
    }

    public VersionSpace getVersionSpace() {
        long oid = readField(SPACE);
        return new VersionSpace(loadPage(oid), toSlot(oid));
    }

    /* ---------- labels ---------- */

    public LibraryNode getHeadLibraryChild() {
        return getVersionSpace().getHeadLibraryChild();
    }

    public TreeElement<SlotNode> getLabelHead() {
        long oid = readField(LABELS);
        return oid == 0L ? null : ReferenceNode.create(loadPage(oid), toSlot(oid));
    }

    public void setLabelHead(Reference head) {
        writeField(LABELS, head == null ? 0L : head.getOid());
    }

    public Iterator<String> getLabels() {
        List<String> labels = new ArrayList<String>();
        for (SlotNode label : new LabelList(this))
            labels.add(label.getLabel());
        return labels.iterator();
    }

    public boolean hasLabel(String label) {
        for (SlotNode node : new LabelList(this)) {
            if (node.getLabel().equals(label))
                return true;
        }
        return false;
    }

    /**
     * Attaches a label to this version. A label names one version of a space only, so a label
     * that another version carries is refused.
     */
    public void addLabel(String label) {
        Version holder = getVersionSpace().getVersionByLabel(label);
        if (holder != null) {
            if (holder.getOid() == getOid())
                return;
            throw new MinetraException(2, "Label " + label + " is already attached to version " + holder.getId());
        }
        new LabelList(this).addLabel(SlotNode.createLabel(getHeadLibraryChild(), label));
    }

    /**
     * Removes a label from this version; returns whether the version carried it.
     */
    public boolean removeLabel(String label) {
        LabelList labels = new LabelList(this);
        for (SlotNode node : labels) {
            if (node.getLabel().equals(label)) {
                labels.delete(node);
                return true;
            }
        }
        return false;
    }

    /**
     * Frees the label list together with the version.
     */
    @Override
    public void beforeFree() {
        LabelList labels = new LabelList(this);
        while (!labels.isEmpty())
            labels.delete(labels.getAt(0));
    }

    @Override
    public Version cloneFor(AbstractSession session) {
        Page origPage = getPage();
        // Flushed before the other session fetches the same page number, so it sees this session's
        // bytes.
        origPage.flush();
        Page clonePage = session.getPage(origPage.getPageId());
        return new Version(clonePage, getSlot());
    }

    /* ---------- serialization ---------- */

    /**
     * Writes the flag byte, the id, the name of the library child (null when it is gone) and the
     * labels, then the next version (or the null marker), then serializeExtra. The library child
     * is found again by name when the version is read back.
     */
    @Override
    public ChainedStage serializeValue(Serializer serializer, ChainedStage stack) throws IOException {
        serializer.writeByte((byte) 127);
        serializer.writeString(getId());
        LibraryNode child = getAsLibraryChild();
        serializer.writeString(child == null ? null : child.getName());
        List<String> labels = new ArrayList<String>();
        for (Iterator<String> it = getLabels(); it.hasNext();)
            labels.add(it.next());
        serializer.writeStringList(labels);
        stack = new VersionSpaceNode.SerializerContinuationExtra(this, stack);
        stack = new RefSerializeContinuation(getOlderVersion(), stack);
        return stack;
    }

    /** Labels read back, attached once the version space is known (see attachSpace). */
    private String[] pendingLabels;

    /** The next version as read back, until attachSpace has passed it on. */
    private Version readNext;

    /**
     * Reads back what serializeValue wrote. The version space is recorded, and the labels are
     * attached, when the space has read its whole chain (attachSpace).
     */
    @Override
    public DeserializeStack deserializeValue(Deserializer deserializer, DeserializeStack stack) throws IOException {
        deserializer.readByte();
        String id = deserializer.readString();
        String childName = deserializer.readString();
        pendingLabels = deserializer.readStrings();
        AbstractSession session = deserializer.getSession();
        PersistentNode owner = deserializer.getOwner();
        long ps = allocateSpace(session, owner.getPageId(), ID + Page.encodedLength(id));
        // This version must point at the new slot before its fields are written.
        reposition(pageOf(session, ps), toSlot(ps));
        LibraryNode child = VersionSpace.resolveChild(owner, childName);
        writeFields(0L, child == null ? 0L : child.getPageId(), id);
        int nextType = deserializer.readByte();
        // A type byte of -128 marks the oldest version.
        if (nextType == -128) {
            stack = new DeserializerContinuationNext(null, stack);
        }
        else {
            Version next = new Version(null, 0);
            stack = new DeserializerContinuationNext(next, stack);
            stack = new RefDeserializeContinuation(next, stack);
        }
        return stack;
    }

    /**
     * Records the space of this version and of the versions read after it, and attaches the
     * labels read back for them.
     */
    void attachSpace(VersionSpace space) {
        for (Version v = this; v != null; v = v.readNext) {
            v.writeField(SPACE, space.getOid());
            if (v.pendingLabels != null && space.getHeadLibraryChild() != null) {
                for (String label : v.pendingLabels)
                    v.addLabel(label);
            }
            v.pendingLabels = null;
        }
    }

    private class DeserializerContinuationNext extends DeserializeStack {
        private final Version next;

        public DeserializerContinuationNext(Version next, DeserializeStack stack) {
            super(stack);
            this.next = next;
        }

        @Override
        public DeserializeStack resume(Deserializer deserializer, DeserializeStack stack) throws IOException {
            if (next != null)
                setOlderVersion(next);
            readNext = next;
            deserializeExtra(deserializer);
            return stack;
        }
    }

    @Override
    public void collectReachable(Set<Long> seen, Collection<PersistentNode> todo) {
        collectObject(seen, todo, getOlderVersion());
        TreeElement<SlotNode> element = getLabelHead();
        while (element != null) {
            collectObject(seen, todo, element);
            collectObject(seen, todo, element.getValue());
            element = element.getNext();
        }
        collectTodo(seen, todo);
    }
}
