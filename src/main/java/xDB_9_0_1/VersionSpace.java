package xDB_9_0_1;

import com.minetra.error.MinetraException;
import com.minetra.versioning.interfaces.MinetraBranchIf;
import com.minetra.versioning.interfaces.MinetraVersionIf;
import com.minetra.versioning.interfaces.MinetraVersionSpaceIf;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The versions of one versioned library child. Versions form a chain, newest first; their ids
 * place them in branches: version 1.3 is the third version of branch 1, and a version made from
 * one that is not the newest of its branch starts a branch named after it (1.2.1, with versions
 * 1.2.1.1, 1.2.1.2 and so on).
 * <p>
 * The slot holds the flag byte (127), the oid of the newest version and the page id of the
 * versioned library child (the head), each in 8 bytes (0 for none).
 */
public class VersionSpace extends PersistentNode implements MinetraVersionSpaceIf {

    private static final int FIRST = 1;
    private static final int HEAD = 9;
    private static final int LENGTH = 17;

    /** The branch of the first versions. */
    public static final String MAIN_BRANCH = "1";

    public VersionSpace(Page page, int slot) {
        super(page, slot);
    }

    /**
     * Allocates an empty version space for the given library child, beside its storage.
     */
    public static VersionSpace create(LibraryNode head) {
        AbstractSession session = head.getPageSession();
        long ps = allocateSpace(session, head.getPageId(), LENGTH);
        VersionSpace space = new VersionSpace(pageOf(session, ps), toSlot(ps));
        space.writeFields(head.getPageId());
        return space;
    }

    private void writeFields(long headPageId) {
        byte[] data = getWritableData();
        int start = start(data);
        // The flag byte is never -128 or -127, so readers do not take the slot for forwarded.
        data[start] = (byte) 127;
        Page.writeLong(data, start + FIRST, 0L);
        Page.writeLong(data, start + HEAD, headPageId);
    }

    private int start(byte[] data) {
        return SlotRecord.start(this, data, LENGTH);
    }

    private long readField(int field) {
        return SlotRecord.readLongField(this, LENGTH, field);
    }

    private void writeField(int field, long value) {
        SlotRecord.writeLongField(this, LENGTH, field, value);
    }

    /**
     * The versioned library child, or null when it is gone.
     */
    public LibraryNode getHeadLibraryChild() {
        long pageId = readField(HEAD);
        if (pageId == 0L)
            return null;
        return (LibraryNode) AbstractNode.getNodeAt(getPageSession().getPage(pageId), 0);
    }

    /**
     * The newest version, or null when there is none.
     */
    public Version getFirstVersion() {
        long oid = readField(FIRST);
        return oid == 0L ? null : new Version(loadPage(oid), toSlot(oid));
    }

    private void setFirstVersion(Version version) {
        writeField(FIRST, version == null ? 0L : version.getOid());
    }

    /**
     * All versions, newest first.
     */
    public List<Version> getVersions() {
        List<Version> versions = new ArrayList<Version>();
        for (Version v = getFirstVersion(); v != null; v = v.getOlderVersion())
            versions.add(v);
        return versions;
    }

    public Version getVersionById(String id) {
        for (Version v = getFirstVersion(); v != null; v = v.getOlderVersion()) {
            if (v.getId().equals(id))
                return v;
        }
        return null;
    }

    public Version getVersionByLabel(String label) {
        for (Version v = getFirstVersion(); v != null; v = v.getOlderVersion()) {
            if (v.hasLabel(label))
                return v;
        }
        return null;
    }

    /**
     * The newest version of the given branch, or null.
     */
    public Version getLatestVersion(String branchId) {
        for (Version v = getFirstVersion(); v != null; v = v.getOlderVersion()) {
            if (v.getBranchId().equals(branchId))
                return v;
        }
        return null;
    }

    /**
     * Adds a version whose content is the given library child. It follows parent: on parent's
     * branch when parent is the newest version there, else as the first version of a new branch
     * from parent. Without a parent it follows the newest version of the main branch.
     */
    public Version createVersion(LibraryNode child, Version parent) {
        String id;
        if (parent == null)
            parent = getLatestVersion(MAIN_BRANCH);
        if (parent == null) {
            id = MAIN_BRANCH + ".1";
        }
        else {
            String branch = parent.getBranchId();
            Version latest = getLatestVersion(branch);
            if (latest != null && latest.getOid() == parent.getOid()) {
                id = branch + "." + (lastNumber(parent.getId()) + 1);
            }
            else {
                int n = 1;
                while (getLatestVersion(parent.getId() + "." + n) != null)
                    n++;
                id = parent.getId() + "." + n + ".1";
            }
        }
        Version version = Version.create(this, child, id);
        version.setOlderVersion(getFirstVersion());
        setFirstVersion(version);
        return version;
    }

    private static int lastNumber(String id) {
        try {
            return Integer.parseInt(id.substring(id.lastIndexOf('.') + 1));
        }
        catch (NumberFormatException e) {
            throw new MinetraException(2, "Malformed version id " + id);
        }
    }

    /**
     * The branches, each with its versions oldest first, in the order their first versions were
     * made.
     */
    public Iterator<Branch> getBranches() {
        Map<String, Branch> branches = new LinkedHashMap<String, Branch>();
        List<Version> versions = getVersions();
        Collections.reverse(versions);
        for (Version v : versions) {
            String branchId = v.getBranchId();
            Branch branch = branches.get(branchId);
            if (branch == null) {
                branch = new Branch(branchId);
                branches.put(branchId, branch);
            }
            branch.versions.add(v);
        }
        return branches.values().iterator();
    }

    /**
     * Frees every version, with its labels, and then the space itself. The library children that
     * hold the versions stay.
     */
    public void discard() {
        Version v = getFirstVersion();
        setFirstVersion(null);
        while (v != null) {
            Version next = v.getOlderVersion();
            v.deallocate();
            v = next;
        }
        deallocate();
    }

    /**
     * One branch of the space, as computed from the version ids.
     */
    public static final class Branch implements MinetraBranchIf {
        private final String id;
        private final List<Version> versions = new ArrayList<Version>();

        Branch(String id) {
            this.id = id;
        }

        public String getId() {
            return id;
        }

        public Iterator<Version> getVersions() {
            return Collections.unmodifiableList(versions).iterator();
        }
    }

    /**
     * The library child of the given name: the owner of a deserialization itself, or one beside
     * it; null when there is none.
     */
    static LibraryNode resolveChild(PersistentNode owner, String name) {
        if (name == null || !(owner instanceof LibraryNode))
            return null;
        if (name.equals(((LibraryNode) owner).getName()))
            return (LibraryNode) owner;
        try {
            return LibraryPaths.resolvePath((LibraryNode) owner, name);
        }
        catch (MinetraException e) {
            return null;
        }
    }

    @Override
    public VersionSpace cloneFor(AbstractSession session) {
        Page origPage = getPage();
        // Flushed before the other session fetches the same page number, so it sees this session's
        // bytes.
        origPage.flush();
        Page clonePage = session.getPage(origPage.getPageId());
        return new VersionSpace(clonePage, getSlot());
    }

    /**
     * Writes the flag byte and the name of the head library child, then the chain of versions
     * (or the null marker), then serializeExtra. The head is found again by name when the space is
     * read back.
     */
    @Override
    public ChainedStage serializeValue(Serializer serializer, ChainedStage stack) throws IOException {
        serializer.writeByte((byte) 127);
        LibraryNode head = getHeadLibraryChild();
        serializer.writeString(head == null ? null : head.getName());
        stack = new VersionSpaceNode.SerializerContinuationExtra(this, stack);
        stack = new RefSerializeContinuation(getFirstVersion(), stack);
        return stack;
    }

    @Override
    public DeserializeStack deserializeValue(Deserializer deserializer, DeserializeStack stack) throws IOException {
        deserializer.readByte();
        String headName = deserializer.readString();
        AbstractSession session = deserializer.getSession();
        PersistentNode owner = deserializer.getOwner();
        long ps = allocateSpace(session, owner.getPageId(), LENGTH);
        // This space must point at the new slot before its fields are written.
        reposition(pageOf(session, ps), toSlot(ps));
        LibraryNode head = resolveChild(owner, headName);
        writeFields(head == null ? 0L : head.getPageId());
        int type = deserializer.readByte();
        // A type byte of -128 marks a space without versions.
        if (type == -128) {
            stack = new DeserializerContinuationFirst(null, stack);
        }
        else {
            Version first = new Version(null, 0);
            stack = new DeserializerContinuationFirst(first, stack);
            stack = new RefDeserializeContinuation(first, stack);
        }
        return stack;
    }

    private class DeserializerContinuationFirst extends DeserializeStack {
        private final Version first;

        public DeserializerContinuationFirst(Version first, DeserializeStack stack) {
            super(stack);
            this.first = first;
        }

        @Override
        public DeserializeStack resume(Deserializer deserializer, DeserializeStack stack) throws IOException {
            if (first != null) {
                setFirstVersion(first);
                first.attachSpace(VersionSpace.this);
            }
            deserializeExtra(deserializer);
            return stack;
        }
    }

    @Override
    public void collectReachable(Set<Long> seen, Collection<PersistentNode> todo) {
        collectObject(seen, todo, getFirstVersion());
        collectTodo(seen, todo);
    }
}
