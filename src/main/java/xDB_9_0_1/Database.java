package xDB_9_0_1;

import com.minetra.core.interfaces.MinetraDatabaseIf;
import com.minetra.core.interfaces.MinetraDeserializeOptionsIf;
import com.minetra.core.interfaces.MinetraFileIf;
import com.minetra.core.interfaces.MinetraSegmentIf;
import com.minetra.error.MinetraException;
import com.minetra.util.interfaces.IterableIterator;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

/**
 * The persistent root of a database: the owner page (owner type 1) that the bootstrap's
 * database page id points at. Slot 0 of the page holds
 * <pre>
 *  0: long  page id of the root library (0 while there is none)
 *  8: long  page id of the users document
 * 16: int   the id the next user gets
 * 20: int   the id the next group gets
 * 24: long  string id of the name of the temporary data segment (0 for none)
 * </pre>
 * The name and the segments of the database are kept by the federation and reached through the
 * session, which may be remote.
 */
public final class Database extends PersistentNode implements MinetraDatabaseIf {
    private static final int ROOT = 0;
    private static final int USERS = 8;
    private static final int NEXT_USER = 16;
    private static final int NEXT_GROUP = 20;
    private static final int TEMP_SEGMENT = 24;
    private static final int LENGTH = 32;

    public Database(Page page, int slot) {
        super(page, slot);
    }

    public static Database fromPage(Page page, int slot) {
        return new Database(page, slot);
    }

    /**
     * Create the root of a new database in the given segment, with an empty users document. The
     * first user that is added (the administrator) gets id 0, the first group id 1.
     */
    public static Database create(DetachableSegment segment) {
        AbstractSession session = segment.getSession();
        Page page = session.newSegmentPage(segment, 3);
        createOwnerPage(page, LENGTH, 1);
        Database db = new Database(page, 0);

        StoredDocument users = StoredDocument.create(segment, null, 0L, 0);
        users.initialize();
        users.setDocumentElement(users.createElementNS(null, "users"));

        db.writeLongField(USERS, users.getPageId());
        db.writeIntField(NEXT_USER, 0);
        db.writeIntField(NEXT_GROUP, 1);
        return db;
    }

    /* ---------- slot fields ---------- */

    private int fieldStart() {
        byte[] data = getPage().getData();
        return Page.readShort(data, slotOffset(data, getSlot()));
    }

    private long readLongField(int field) {
        return Page.readLong(getPage().getData(), fieldStart() + field);
    }

    private int readIntField(int field) {
        return Page.readInt(getPage().getData(), fieldStart() + field);
    }

    private void writeLongField(int field, long value) {
        int start = fieldStart();
        Page.writeLong(getPage().getWritableData(), start + field, value);
    }

    private void writeIntField(int field, int value) {
        int start = fieldStart();
        Page.writeInt(getPage().getWritableData(), start + field, value);
    }

    /** Hand out the next user id. */
    public int nextUserId() {
        int id = readIntField(NEXT_USER);
        writeIntField(NEXT_USER, id + 1);
        return id;
    }

    /** Hand out the next group id. */
    public int nextGroupId() {
        int id = readIntField(NEXT_GROUP);
        writeIntField(NEXT_GROUP, id + 1);
        return id;
    }

    /* ---------- identity ---------- */

    /** The id of the database page, by which sessions and the protocol name the database. */
    public long getDbPage() {
        return getPageId();
    }

    @Override
    public AbstractSession getSession() {
        return getPageSession();
    }

    public String getName() {
        return getPageSession().getDatabaseName(this);
    }

    public void renameDatabase(String name) {
        getPageSession().setDatabaseName(this, name);
    }

    public void lock(int lockMode) {
        setLockMode(lockMode);
    }

    public long getLockingContextId() {
        return getPageId();
    }

    /* ---------- root library ---------- */

    public Library getRoot() {
        long id = readLongField(ROOT);
        return id == 0 ? null : Library.forPage(getPageSession().getPage(id), 0);
    }

    public void setRootLibrary(Library root) {
        writeLongField(ROOT, root == null ? 0L : root.getPageId());
    }

    public MinetraDeserializeOptionsIf createDeserializerOptions() {
        return getRoot().createDeserializerOptions();
    }

    public void deserializeRootLibrary(InputStream in) throws IOException {
        deserializeRootLibrary(in, createDeserializerOptions());
    }

    /**
     * Restore a serialized root library into the root library of this database: its settings and,
     * after the children the root has, its children.
     */
    public void deserializeRootLibrary(InputStream in, MinetraDeserializeOptionsIf options) throws IOException {
        Library root = getRoot();
        root.checkWritable();
        Deserializer der = new Deserializer(in, getPageSession(), root);
        // the kind of the serialized child, a library
        der.readByte();
        der.readObject(root);
    }

    /** The root library and the users document hang off the database. */
    @Override
    public void collectReachable(java.util.Set<Long> seen, java.util.Collection<PersistentNode> todo) {
        collectObject(seen, todo, getRoot());
        collectObject(seen, todo, getUsersDocument());
    }

    /* ---------- users and groups ---------- */

    public StoredDocument getUsersDocument() {
        long id = readLongField(USERS);
        return StoredDocument.fromPage(getPageSession().getPage(id), 0);
    }

    public UserList getUserList() {
        return new UserList(this);
    }

    public GroupList getGroupList() {
        return new GroupList(this);
    }

    /** The users, for resolving stored user ids and names. */
    public UserList getUserManager() {
        return getUserList();
    }

    /** The groups, for resolving stored group ids and names. */
    public GroupList getGroupManager() {
        return getGroupList();
    }

    /**
     * Write the users and groups as XML: a "users" element with "group" elements (name, id) and
     * "user" elements (name, id, encrypted password) whose "member" children name their groups.
     */
    public void serializeUsers(OutputStream out) throws IOException {
        Writer w = new OutputStreamWriter(out, "UTF-8");
        w.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<users>\n");
        for (Node n = getUsersDocument().getDocumentElement().getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n.getNodeType() != Node.ELEMENT_NODE) {
                continue;
            }
            Element e = (Element) n;
            if ("group".equals(e.getNodeName())) {
                w.write("  <group");
                writeAttribute(w, "name", e.getAttributeNS(null, "name"));
                writeAttribute(w, "id", e.getAttributeNS(null, "id"));
                w.write("/>\n");
            } else if ("user".equals(e.getNodeName())) {
                w.write("  <user");
                writeAttribute(w, "name", e.getAttributeNS(null, "name"));
                writeAttribute(w, "id", e.getAttributeNS(null, "id"));
                writeAttribute(w, "password", e.getAttributeNS(null, "password"));
                w.write(">\n");
                for (Node m = e.getFirstChild(); m != null; m = m.getNextSibling()) {
                    if (m.getNodeType() == Node.ELEMENT_NODE && "member".equals(m.getNodeName())) {
                        w.write("    <member");
                        writeAttribute(w, "group", ((Element) m).getAttributeNS(null, "group"));
                        w.write("/>\n");
                    }
                }
                w.write("  </user>\n");
            }
        }
        w.write("</users>\n");
        w.flush();
    }

    private static void writeAttribute(Writer w, String name, String value) throws IOException {
        w.write(' ');
        w.write(name);
        w.write("=\"");
        String v = value == null ? "" : value;
        for (int i = 0; i < v.length(); i++) {
            char c = v.charAt(i);
            switch (c) {
                case '&': w.write("&amp;"); break;
                case '<': w.write("&lt;"); break;
                case '"': w.write("&quot;"); break;
                default: w.write(c);
            }
        }
        w.write('"');
    }

    public void deserializeUsers(InputStream in) throws IOException {
        deserializeUsers(in, null);
    }

    /**
     * Read users and groups written by serializeUsers. Groups and users that do not exist yet are
     * added with their stored (encrypted) passwords; memberships are matched by group name, since
     * ids differ between databases. Existing users keep their passwords.
     */
    public void deserializeUsers(InputStream in, MinetraDeserializeOptionsIf options) throws IOException {
        Document doc = parse(in);
        GroupList groups = getGroupList();
        UserList users = getUserList();
        java.util.Map<String, String> groupNames = new java.util.HashMap<String, String>();
        for (Node n = doc.getDocumentElement().getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n.getNodeType() == Node.ELEMENT_NODE && "group".equals(n.getNodeName())) {
                Element e = (Element) n;
                String name = e.getAttribute("name");
                groupNames.put(e.getAttribute("id"), name);
                if (!groups.hasGroup(name)) {
                    groups.addGroup(name);
                }
            }
        }
        StoredDocument usersDoc = getUsersDocument();
        for (Node n = doc.getDocumentElement().getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n.getNodeType() != Node.ELEMENT_NODE || !"user".equals(n.getNodeName())) {
                continue;
            }
            Element e = (Element) n;
            String name = e.getAttribute("name");
            AbstractUser user = users.getUser(name);
            if (user == null) {
                ElementNode elem = usersDoc.createElementNS(null, "user");
                elem.setAttributeNS(null, "name", name);
                elem.setAttributeNS(null, "id", String.valueOf(nextUserId()));
                elem.setAttributeNS(null, "password", e.getAttribute("password"));
                usersDoc.getDocumentElement().appendChild(elem);
                user = new UserAccount(elem);
            }
            for (Node m = e.getFirstChild(); m != null; m = m.getNextSibling()) {
                if (m.getNodeType() == Node.ELEMENT_NODE && "member".equals(m.getNodeName())) {
                    String groupName = groupNames.get(((Element) m).getAttribute("group"));
                    UserGroup group = groupName == null ? null : groups.getGroup(groupName);
                    if (group != null) {
                        user.addGroup(group);
                    }
                }
            }
        }
    }

    private static Document parse(InputStream in) throws IOException {
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            // serializeUsers writes no document type; a file with one is refused, so no entity is read.
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            return factory.newDocumentBuilder().parse(in);
        } catch (ParserConfigurationException e) {
            throw new IOException(e);
        } catch (SAXException e) {
            throw new IOException(e);
        }
    }

    /* ---------- segments ---------- */

    /** The segment with the given id. */
    public Segment getSegment(String name) {
        return getPageSession().createSegment(this, name, false);
    }

    public boolean hasSegment(String name) {
        for (Segment segment : getSegments()) {
            if (segment.getId().equals(name)) {
                return true;
            }
        }
        return false;
    }

    public IterableIterator<? extends Segment> getSegments() {
        return getPageSession().listSegments(this);
    }

    public Segment getDefaultSegment() {
        return getPageSession().createSegment(this, DEFAULT_SEGMENT_NAME, true);
    }

    public MinetraSegmentIf createSegment(String name, String path, long maxFileSize) {
        return getPageSession().createNamedSegment(this, name, path, maxFileSize);
    }

    /** Create a segment and make it the segment for temporary data. */
    public MinetraSegmentIf createTemporaryDataSegment(String name, String path, long maxFileSize) {
        Segment segment = getPageSession().createNamedSegment(this, name, path, maxFileSize);
        setTemporaryDataSegment(name);
        return segment;
    }

    public void setTemporaryDataSegment(String segment) {
        if (segment != null && !hasSegment(segment)) {
            throw new MinetraException(MinetraException.SEGMENT_ID_UNKNOWN, segment);
        }
        AbstractSession session = getPageSession();
        long old = readLongField(TEMP_SEGMENT);
        if (old != 0) {
            freeStringChain(session, getPageId(), old);
        }
        long id = segment == null ? 0L : storeString(session, getPageId(), segment);
        writeLongField(TEMP_SEGMENT, id);
    }

    public String getTemporaryDataSegment() {
        long id = readLongField(TEMP_SEGMENT);
        return id == 0 ? null : readString(getPageSession(), id);
    }

    /** The segment for temporary data: the configured one, or else the default segment. */
    public Segment getTemporarySegment() {
        String name = getTemporaryDataSegment();
        return getPageSession().createSegment(this, name == null ? DEFAULT_SEGMENT_NAME : name, true);
    }

    /**
     * The configuration of the database as a document: a "database" element with one "segment"
     * element (id, temporary: whether it is the segment for temporary data) per segment, each
     * with "file" elements (path, maxsize). It is the input that createDatabaseWithInputSource
     * takes to create a database of the same layout.
     */
    public Document getConfigurationFile() {
        try {
            Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
            Element root = doc.createElement("database");
            root.setAttribute("name", getName());
            doc.appendChild(root);
            for (Segment segment : getSegments()) {
                Element seg = doc.createElement("segment");
                seg.setAttribute("id", segment.getId());
                seg.setAttribute("temporary", String.valueOf(segment.getId().equals(getTemporaryDataSegment())));
                for (MinetraFileIf file : segment.getFiles()) {
                    Element f = doc.createElement("file");
                    f.setAttribute("path", file.getPathName());
                    f.setAttribute("maxsize", String.valueOf(file.getMaxFileSize()));
                    seg.appendChild(f);
                }
                root.appendChild(seg);
            }
            return doc;
        } catch (ParserConfigurationException e) {
            throw new MinetraException(MinetraException.IO_ERROR, e);
        }
    }

    /* ---------- persistent node ---------- */

    @Override
    public Database cloneFor(AbstractSession session) {
        return new Database(session.getPage(getPageId()), getSlot());
    }

    /** The database fields are written as they are stored. */
    @Override
    public ChainedStage serializeValue(Serializer ser, ChainedStage stage) throws IOException {
        byte[] data = getPage().getData();
        ser.writeBytes(data, fieldStart(), LENGTH);
        return stage;
    }

    /** A database root is created by its federation, never read back from a stream. */
    @Override
    public DeserializeStack deserializeValue(Deserializer der, DeserializeStack stack) throws IOException {
        throw new MinetraException(MinetraException.INVALID_USE, "A database cannot be deserialized");
    }
}
