/*
 * Verifies a database's storage by walking every allocated page of its default segment against two
 * reference sets. The first set holds the ids of objects reachable from the database. The second,
 * built only in page-level mode (objectLevel false), holds the local ids of pages that hold core
 * structures: the root library, catalog, users document and their indexes. Each page's owner must
 * be in that second set, pages of type 3 or 4 may hold only reachable objects, and the lock table
 * must be empty at the end. The first violation found is thrown as an exception.
 */
package xDB_9_0_1;

import com.minetra.error.MinetraException;
import com.minetra.util.interfaces.StringWriter;

import java.io.PrintWriter;
import java.util.BitSet;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Set;

/**
 * Checks a database's pages and objects for consistency; the first problem found is thrown as an
 * MinetraException.
 */
public class DatabaseChecker {
    private final ServerSession session;
    private final DatabaseServer storage;

    public DatabaseChecker(final ServerSession session) {
        this.session = session;
        this.storage = session.getStorage();
    }

    /**
     * Always throws, so a caller never continues past a reported problem.
     */
    private void error(final String message) {
        throw new MinetraException(2, message);
    }

    /**
     * Records the local form of the id of the page holding obj, which is the form that check
     * compares page owner ids against.
     */
    private void addOwner(final Set<Integer> set, final PersistentNode obj) {
        final long owner = obj.getPageId();
        final int localid = DatabaseServer.toLocalId(owner);
        set.add(localid);
    }

    private Set<Integer> collectOwners(final Database db) {
        final Set<Integer> owners = new HashSet<Integer>();
        addOwner(owners, db);
        final Library root = db.getRoot();
        addOwner(owners, root);
        addOwner(owners, root.getSystemOwner());
        final Catalog catalog = root.getCatalog();
        addOwner(owners, catalog);
        IndexList indexlist = root.getIndexList();
        IdIndex idindex = indexlist.getIdIndex();
        addOwner(owners, idindex.getConcurrentIndex());
        LibraryNameIndex nameindex = indexlist.getNameIndex();
        addOwner(owners, nameindex.getConcurrentIndex());
        indexlist = catalog.getIndexList();
        nameindex = indexlist.getNameIndex();
        addOwner(owners, nameindex.getConcurrentIndex());
        final StoredDocument users = db.getUsersDocument();
        addOwner(owners, users);
        addOwner(owners, users.getSystemOwner());
        indexlist = users.getIndexList();
        // Every index of the users document is cast to ValueIndex, and the page of its concurrent
        // index is added as an allowed owner.
        for (final PersistentIndex indexBase : indexlist) {
            final ValueIndex index = (ValueIndex)indexBase;
            addOwner(owners, index.getConcurrentIndex());
        }
        return owners;
    }

    /**
     * Reads the first page id and the page bitmap of the default segment; check treats bit i of
     * the bitmap as page firstPage + i.
     */
    private PageSet readPageSet(final Database database) {
        final PageSet pageset = new PageSet();
        final DetachableSegment segref = (DetachableSegment)database.getDefaultSegment();
        final AbstractSegment segment = segref.getSegment();
        pageset.firstPage = segment.getFirstDatafile().getFirstPageId();
        pageset.dataPages = segment.getPageBits();
        return pageset;
    }

    private Set<Long> collectObjects(final Database database) {
        final Set<Long> seen = new HashSet<Long>();
        final LinkedList<PersistentNode> todo = new LinkedList<PersistentNode>();
        PersistentNode.collectObject(seen, todo, database);
        do {
            final PersistentNode obj = todo.removeFirst();
            obj.collectReachable(seen, todo);
        } while (!todo.isEmpty());
        return seen;
    }

    /**
     * Dumps the page that owns the given page into a string for error text; any Throwable yields
     * null, which the message concatenation prints as "null".
     */
    private String describeOwner(final byte[] data) {
        try {
            final long owner = Page.getOwnerId(data);
            final Page ownerpage = this.session.getPage(owner);
            final StringWriter sw = new StringWriter();
            final PrintWriter writer = new PrintWriter(sw);
            PersistentNode.dumpPage(writer, ownerpage);
            writer.println();
            writer.flush();
            return sw.toString();
        } catch (final Throwable t) {
            return null;
        }
    }

    public void check(final boolean objectLevel) {
        final Database database = this.session.getDatabase();
        // The owner set is only needed for page-level checking; it stays null in object-level mode
        // and is only read under !objectLevel.
        final Set<Integer> owners = objectLevel ? null : this.collectOwners(database);
        final Set<Long> objects = this.collectObjects(database);
        final PageSet pageset = this.readPageSet(database);
        final long firstpage = pageset.firstPage;
        final BitSet datapages = pageset.dataPages;
        // BitSet.length() is one past the highest set bit, so pages after the last allocated one
        // are not visited.
        final int datapagesLength = datapages.length();
        for (int i = 0; i < datapagesLength; ++i) {
            if (datapages.get(i)) {
                // Example: firstPage 1000 with bit 7 set gives page id 1007.
                final long pageid = firstpage + i;
                final Page page = this.session.getPage(pageid);
                final byte[] data = page.getData();
                final int pagetype = Page.getPageType(data);
                if (!objectLevel) {
                    final long owner = Page.getOwnerId(data);
                    final int localowner = DatabaseServer.toLocalId(owner);
                    if (!owners.contains(localowner)) {
                        final String description = this.describeOwner(data);
                        this.error("Page " + pageid + " of type " + pagetype + " belongs to unknown owner " + owner + " maybe " + description);
                    }
                }
                if (pagetype == 3 || pagetype == 4) {
                    this.checkObjectPage(page, objects);
                }
            }
        }
        // Runs only after the page loop, so a non-empty lock table fails the check even when every
        // page passed.
        final PageOwnerMap ownerCache = this.storage.getLockTable();
        if (ownerCache.getNumEntries() != 0) {
            throw new MinetraException(2, "Owner cache not empty: " + ownerCache);
        }
    }

    /**
     * findUnseenSlot returns -1 when nothing on the page is outside the reachable set; otherwise
     * the slot number is reported together with the owner dump and that slot's bytes in hex.
     */
    private void checkObjectPage(final Page page, final Set<Long> objects) {
        final int slot = PersistentNode.findUnseenSlot(page, objects);
        if (slot != -1) {
            final byte[] data = page.getData();
            final String description = this.describeOwner(data);
            final String content = PersistentNode.toHex(data, slot);
            final String message = "Object with page " + page.getPageId() + " slot " + slot + " unexpected: owner = " + description + " content = " + content;
            this.error(message);
        }
    }

    private static final class PageSet {
        public long firstPage;
        public BitSet dataPages;
    }
}
