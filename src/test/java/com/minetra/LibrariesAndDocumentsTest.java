/*
 * Exercises a database's library tree through the embedded API. Each test starts from a fresh
 * federation in a temporary folder and a superuser session. It also gets an empty database "db"
 * and a transaction that open() leaves begun. Tests build libraries, documents and blobs, commit,
 * then begin again and read the committed tree back to check names, paths, content, metadata,
 * rights and versions. Tests that connect a second user end that user's session in a finally block
 * and begin the superuser session again before returning, so close() finds it as open() left it.
 */
package com.minetra;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.rules.Timeout;
import org.w3c.dom.DOMException;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.ls.LSInput;
import org.xml.sax.InputSource;

import com.minetra.core.interfaces.MinetraAuthorityIf;
import com.minetra.core.interfaces.MinetraDriverIf;
import com.minetra.core.interfaces.MinetraSessionIf;
import com.minetra.dom.interfaces.MinetraBlobNodeIf;
import com.minetra.dom.interfaces.MinetraDocumentIf;
import com.minetra.dom.interfaces.MinetraLibraryChildIf;
import com.minetra.dom.interfaces.MinetraLibraryIf;
import com.minetra.error.MinetraException;
import com.minetra.query.interfaces.MinetraXQueryValueIf;
import com.minetra.versioning.interfaces.MinetraBranchIf;
import com.minetra.versioning.interfaces.MinetraVersionIf;
import com.minetra.versioning.interfaces.MinetraVersionSpaceIf;

import xDB_9_0_1.AbstractSession;
import xDB_9_0_1.BehindLicenceCheck;

/** Libraries, documents and blobs of a database, worked on through the embedded API. */
public class LibrariesAndDocumentsTest {

    /**
     * Holds the federation files and any file a test writes; JUnit deletes the folder after each
     * test.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Fails any test that runs longer than 60 seconds, for example one blocked on a lock.
     */
    @Rule
    public Timeout timeout = Timeout.seconds(60);

    private MinetraDriverIf driver;
    private MinetraSessionIf session;

    /**
     * Creates and commits "db" with password "pw" in a transaction of its own, then begins the
     * transaction in which each test body runs.
     */
    @Before
    public void open() throws Exception {
        driver = TestFederation.open(folder.getRoot(), "secret");
        session = TestFederation.superuser(driver, "secret");
        session.begin();
        session.getFederation().createDatabase("db", "pw");
        session.commit();
        session.begin();
    }

    @After
    public void close() {
        end(session);
        driver.close();
    }

    /**
     * Rolls back only while a transaction is open, since a test may already have committed, then
     * disconnects; serves both the superuser session and extra user sessions.
     */
    private static void end(MinetraSessionIf user) {
        if (user.isOpen()) {
            user.rollback();
        }
        user.disconnect();
    }

    /**
     * Looks the database and its root up on every call, so after a commit and begin the test works
     * on objects of the current transaction.
     */
    private MinetraLibraryIf root() {
        return session.getFederation().getDatabase("db").getRoot();
    }

    /**
     * Builds a document from a string through the library's LS input and parser; the result is not
     * yet a child, so callers name and append it.
     */
    private static MinetraDocumentIf parse(MinetraLibraryIf library, String xml) {
        LSInput input = library.createLSInput();
        input.setStringData(xml);
        return library.createLSParser().parse(input);
    }

    /**
     * Collects child names in the order getChildren yields them, which the tests compare with the
     * order of appending.
     */
    private static List<String> names(MinetraLibraryIf library) {
        List<String> result = new ArrayList<String>();
        for (MinetraLibraryChildIf child : library.getChildren()) {
            result.add(child.getName());
        }
        return result;
    }

    @Test
    public void documentsAreParsedStoredAndReadBack() throws Exception {
        MinetraLibraryIf books = root().createLibrary();
        books.setName("books");
        root().appendChild(books);
        File file = folder.newFile("a.xml");
        // The internal DTD declares id as required and the book carries it, so parsing with
        // default options passes validation.
        Files.writeString(file.toPath(), "<!DOCTYPE book [<!ELEMENT book (title)><!ELEMENT title (#PCDATA)>"
                + "<!ATTLIST book id CDATA #REQUIRED>]><book id='1'><title>A</title></book>");
        MinetraDocumentIf a = books.parseDocument(file.toURI().toURL());
        a.setName("a");
        books.appendChild(a);
        // Document b has no DOCTYPE, so it is parsed with validation off and namespaces on.
        MinetraDocumentIf b = books.parseDocument(new InputSource(new StringReader("<book><title>B</title></book>")),
                MinetraLibraryIf.PARSER_NO_VALIDATION | MinetraLibraryIf.PARSER_NAMESPACES_ENABLED);
        b.setName("b");
        books.appendChild(b);
        session.commit();

        session.begin();
        // Fetched anew in the new transaction instead of reusing the reference from the committed
        // one.
        books = (MinetraLibraryIf) root().get("books");
        assertEquals(List.of("a", "b"), names(books));
        Element book = ((MinetraDocumentIf) books.get("a")).getDocumentElement();
        assertEquals("1", book.getAttribute("id"));
        assertEquals("A", book.getElementsByTagName("title").item(0).getTextContent());
        assertEquals("/books/b", books.get("b").getFullPath());
        // An unknown child name yields null rather than an error.
        assertNull(books.get("c"));
    }

    private interface Action {
        void run() throws Exception;
    }

    /**
     * Passes only if the action throws a MinetraException with the given code. If the action
     * returns, fail() throws an AssertionError that this catch does not take, so the test fails.
     * On a wrong code the exception's message is shown.
     */
    private static void expectError(int code, Action action) throws Exception {
        try {
            action.run();
            fail("no error " + code);
        } catch (MinetraException e) {
            assertEquals(e.getMessage(), code, e.getErrorCode());
        }
    }

    /**
     * Creates, names and appends a library, in that order, and returns it for further children.
     */
    private MinetraLibraryIf library(MinetraLibraryIf parent, String name) {
        MinetraLibraryIf library = parent.createLibrary();
        library.setName(name);
        parent.appendChild(library);
        return library;
    }

    @Test
    public void parsingValidatesUnlessTurnedOffAndMissingFilesAreReported() throws Exception {
        // The DTD declares a as EMPTY but a holds b, so only a validating parse rejects it.
        String invalid = "<!DOCTYPE a [<!ELEMENT a EMPTY>]><a><b/></a>";
        // Options 0 lack PARSER_NO_VALIDATION, so validation is on and the parse fails with
        // PARSE_ERROR.
        expectError(MinetraException.PARSE_ERROR,
                () -> root().parseDocument(new InputSource(new StringReader(invalid)), 0));
        // With validation off, the same input parses and keeps b as the first child of a.
        assertEquals("b", root().parseDocument(new InputSource(new StringReader(invalid)),
                MinetraLibraryIf.PARSER_NO_VALIDATION).getDocumentElement().getFirstChild().getNodeName());
        // The URL points into the temporary folder at a file that is never written.
        URL missing = new File(folder.getRoot(), "missing.xml").toURI().toURL();
        expectError(MinetraException.FILE_NOT_FOUND, () -> root().parseDocument(missing));
    }

    @Test
    public void childrenAreRenamedMovedAndRemoved() throws Exception {
        MinetraLibraryIf a = library(root(), "a");
        MinetraLibraryIf b = library(root(), "b");
        MinetraDocumentIf doc = parse(a, "<x/>");
        doc.setName("doc");
        a.appendChild(doc);
        library(a, "sub");
        // Renaming after appending must keep the child, which later reads as "renamed" under b.
        doc.setName("renamed");
        // A child moves by removing it from a and appending it to b; it keeps its name across the
        // move.
        a.removeChild(doc);
        b.appendChild(doc);
        a.removeChild(a.get("sub"));
        session.commit();

        session.begin();
        // Both doc and sub were removed from a, so after commit it has no children.
        assertEquals(0, ((MinetraLibraryIf) root().get("a")).getNumChildren());
        // getByPath takes an absolute path here and a relative one on the next line; both reach
        // the same moved document.
        assertEquals("/b/renamed", root().getByPath("/b/renamed").getFullPath());
        assertEquals("x", ((MinetraDocumentIf) root().getByPath("b/renamed")).getDocumentElement().getNodeName());
    }

    @Test
    public void namesMustBeLegalAndFreeAmongSiblings() throws Exception {
        MinetraLibraryIf a = library(root(), "a");
        library(root(), "b");
        // "/" separates path steps, so a name holding it is refused with ILLEGAL_NAME.
        expectError(MinetraException.ILLEGAL_NAME, () -> a.setName("x/y"));
        // The sibling b already holds that name, so renaming a to it is refused.
        expectError(MinetraException.NAME_ALREADY_EXISTS, () -> a.setName("b"));
        try {
            // The root is a's parent; appending it below a is a DOM error, not a MinetraException,
            // so it is caught apart from expectError.
            a.appendChild(root());
            fail("a library was added below itself");
        } catch (DOMException e) {
            assertEquals(DOMException.HIERARCHY_REQUEST_ERR, e.code);
        }
    }

    @Test
    public void blobsAndMetadataAreStored() throws Exception {
        // Contents and metadata are set before the blob is appended, and both must survive the
        // commit.
        MinetraBlobNodeIf blob = root().createBlob();
        blob.setName("blob");
        blob.setContents(new ByteArrayInputStream(new byte[] {1, 2, 3}));
        blob.getMetadata().put("author", "ann");
        root().appendChild(blob);
        session.commit();

        session.begin();
        blob = (MinetraBlobNodeIf) root().get("blob");
        assertEquals(3, blob.getSize());
        assertArrayEquals(new byte[] {1, 2, 3}, blob.getContents().readAllBytes());
        assertEquals("ann", blob.getMetadata().get("author"));
        // Removing a metadata key is visible at once in the same transaction.
        blob.getMetadata().remove("author");
        assertFalse(blob.getMetadata().containsKey("author"));
    }

    @Test
    public void aSerializedLibraryIsDeserializedElsewhere() throws Exception {
        // Serialized children carry their owners, which are users of the connected database.
        MinetraSessionIf user = BehindLicenceCheck.connect(driver, "Administrator", "db");
        // First holds the serialized library lib; it is later reset to hold the whole root, which
        // is restored into database "other".
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            user.begin();
            MinetraLibraryIf root = user.getDatabase().getRoot();
            MinetraLibraryIf lib = library(root, "lib");
            MinetraDocumentIf doc = parse(lib, "<a><b>text</b></a>");
            doc.setName("doc");
            lib.appendChild(doc);
            MinetraBlobNodeIf blob = lib.createBlob();
            blob.setName("blob");
            blob.setContents(new ByteArrayInputStream(new byte[] {7}));
            lib.appendChild(blob);
            // Each child's metadata maps "key" to the child's own name, so assertCopied can check
            // every copy against its own name.
            for (MinetraLibraryChildIf child : List.of(lib, doc, blob)) {
                child.getMetadata().put("key", child.getName());
            }
            // Only doc is made versionable; the copied blob must therefore carry no version.
            doc.makeVersionable();
            lib.serialize(out);
            MinetraLibraryIf target = library(root, "target");
            // deserialize returns the rebuilt library without adding it, so it is appended to
            // target, giving the path /target/lib.
            target.appendChild(target.deserialize(new ByteArrayInputStream(out.toByteArray())));
            user.commit();

            user.begin();
            MinetraLibraryIf copy = (MinetraLibraryIf) user.getDatabase().getRoot().getByPath("/target/lib");
            assertEquals(List.of("doc", "blob"), names(copy));
            assertEquals("text", ((MinetraDocumentIf) copy.get("doc")).getDocumentElement().getTextContent());
            assertEquals(1, ((MinetraBlobNodeIf) copy.get("blob")).getSize());
            assertCopied(copy);
            // Drops the bytes of lib so the stream holds only the serialized root.
            out.reset();
            user.getDatabase().getRoot().serialize(out);
            // The consistency check of the check command reaches every object: metadata tables
            // and version spaces included.
            user.commit();
            // The superuser's transaction, open since open(), is committed as well before a new
            // one begins.
            session.commit();
            ((AbstractSession) user).setEventLogging(true);
            session.begin();
        } finally {
            end(user);
        }
        // A serialized root library is restored as the root library of another database.
        session.getFederation().createDatabase("other", "pw");
        session.commit();
        user = BehindLicenceCheck.connect(driver, "Administrator", "other");
        try {
            user.begin();
            // Restores the serialized root of "db" as this database's root, so it holds both lib
            // and its copy under target.
            user.getDatabase().deserializeRootLibrary(new ByteArrayInputStream(out.toByteArray()));
            assertEquals(List.of("lib", "target"), names(user.getDatabase().getRoot()));
            assertEquals("/target/lib/doc", user.getDatabase().getRoot().getByPath("/target/lib/doc").getFullPath());
            // The restored original lib must carry the same metadata and version as the copy.
            assertCopied((MinetraLibraryIf) user.getDatabase().getRoot().getByPath("/lib"));
        } finally {
            end(user);
        }
        // Begins the superuser transaction again, as close() expects after open().
        session.begin();
    }

    /** The metadata and versions of a copied library, as made before it was serialized. */
    private static void assertCopied(MinetraLibraryIf copy) {
        // Each of the three children must still map "key" to its own name.
        for (MinetraLibraryChildIf child : List.of(copy, copy.get("doc"), copy.get("blob"))) {
            assertEquals(child.getName(), child.getMetadata().get("key"));
        }
        // The blob was never made versionable, so its copy has no version.
        assertNull(copy.get("blob").getMinetraVersion());
        MinetraVersionIf version = copy.get("doc").getMinetraVersion();
        // Version 1.1 in the copied document's version space must resolve to the copied document
        // itself.
        assertEquals(copy.get("doc").getId(), version.getVersionSpace().getVersionById("1.1").getAsLibraryChild().getId());
        // The copied library lists the version space of its versioned child as its first one.
        assertEquals(version.getId(), copy.getVersionSpaces().next().getVersionById("1.1").getId());
    }

    @Test
    public void aNodeOfADocumentIsChangedOnlyWithTheDocumentsWriteRight() throws Exception {
        // Adds user ann; she does not own doc, so only the rights given to others apply to her.
        session.getFederation().getDatabase("db").getUserList().addUser("ann", "pw");
        MinetraDocumentIf doc = parse(root(), "<a x='0'/>");
        doc.setName("doc");
        root().appendChild(doc);
        // Others get read access only, so ann may read the document but not write it.
        doc.getAuthority().setOtherAuthority(MinetraAuthorityIf.READ_ACCESS);
        session.commit();
        MinetraSessionIf ann = BehindLicenceCheck.connect(driver, "ann", "db");
        try {
            ann.begin();
            Element a = ((MinetraDocumentIf) ann.getDatabase().getRoot().get("doc")).getDocumentElement();
            // A plain DOM setAttribute on ann's view is refused with ACCESS_DENIED as a
            // MinetraException.
            expectError(MinetraException.ACCESS_DENIED, () -> a.setAttribute("x", "1"));
        } finally {
            end(ann);
        }
        session.begin();
    }

    @Test
    public void aRefusedReplaceChildLeavesTheDocumentAsItWas() throws Exception {
        MinetraDocumentIf doc = parse(root(), "<book><tags><tag>epic</tag><tag>sf</tag></tags></book>");
        doc.setName("doc");
        root().appendChild(doc);
        MinetraDocumentIf other = parse(root(), "<x/>");
        other.setName("other");
        root().appendChild(other);
        Element book = doc.getDocumentElement();
        Node tags = book.getFirstChild();
        // An element of another document gives WRONG_DOCUMENT_ERR. The book, an ancestor of tags,
        // gives HIERARCHY_REQUEST_ERR.
        for (Node newChild : List.of(other.createElement("tag"), book)) {
            try {
                tags.replaceChild(newChild, tags.getFirstChild());
                fail("replaceChild was not refused");
            } catch (DOMException e) {
                assertEquals(newChild == book ? DOMException.HIERARCHY_REQUEST_ERR : DOMException.WRONG_DOCUMENT_ERR, e.code);
            }
        }
        session.commit();

        session.begin();
        StringWriter writer = new StringWriter();
        ((MinetraDocumentIf) root().get("doc")).toXml(writer, true);
        // After the refused replacements and a commit, the document serializes exactly as parsed;
        // passing true leaves out the XML declaration.
        assertEquals("<book><tags><tag>epic</tag><tag>sf</tag></tags></book>", writer.toString());
    }

    @Test
    public void insertingAChildBeforeItselfLeavesItInPlace() throws Exception {
        MinetraDocumentIf doc = parse(root(), "<book><tags><tag>epic</tag><tag>sf</tag></tags></book>");
        doc.setName("doc");
        root().appendChild(doc);
        Node tags = doc.getDocumentElement().getFirstChild();
        Node first = tags.getFirstChild();
        // The node is both the new child and the reference, so it stays first and "sf" stays its
        // next sibling.
        tags.insertBefore(first, first);
        assertEquals("sf", first.getNextSibling().getTextContent());
        session.commit();

        session.begin();
        StringWriter writer = new StringWriter();
        ((MinetraDocumentIf) root().get("doc")).toXml(writer, true);
        assertEquals("<book><tags><tag>epic</tag><tag>sf</tag></tags></book>", writer.toString());
    }

    @Test
    public void toXmlLeavesOutTheXmlDeclarationWhenAsked() throws Exception {
        MinetraDocumentIf doc = parse(root(), "<a/>");
        StringWriter writer = new StringWriter();
        doc.toXml(writer, true);
        // With true the output is only the element. With false it matches the no-argument toXml.
        assertEquals("<a/>", writer.toString());
        writer = new StringWriter();
        doc.toXml(writer, false);
        assertEquals(doc.toXml(), writer.toString());
    }

    @Test
    public void aDocumentIsMadeVersionable() throws Exception {
        MinetraDocumentIf doc = parse(root(), "<a/>");
        doc.setName("doc");
        root().appendChild(doc);
        assertNull(doc.getMinetraVersion());
        // The first version made for a document has id "1.1".
        assertEquals("1.1", doc.makeVersionable().getId());
        session.commit();

        session.begin();
        doc = (MinetraDocumentIf) root().get("doc");
        MinetraVersionIf version = doc.getMinetraVersion();
        MinetraVersionSpaceIf space = version.getVersionSpace();
        assertEquals("1.1", version.getId());
        assertEquals(doc.getId(), version.getAsLibraryChild().getId());
        assertEquals(version.getId(), space.getVersionById("1.1").getId());
        assertNull(space.getVersionByLabel("none"));
        assertFalse(version.getLabels().hasNext());
        MinetraBranchIf branch = space.getBranches().next();
        // The version space starts with branch "1", whose first version is 1.1.
        assertEquals("1", branch.getId());
        assertEquals("1.1", branch.getVersions().next().getId());
        // Calling makeVersionable again returns the existing version instead of making a new one.
        assertEquals(version.getId(), doc.makeVersionable().getId());
        // A path step suffixed with "##" and a version id resolves to that version of the child.
        assertEquals(doc.getId(), root().getByPath("doc##1.1").getId());
        List<String> ids = new ArrayList<String>();
        for (MinetraXQueryValueIf value : doc.executeXQuery("minetra:version-ids(.)")) {
            ids.add(value.asString());
        }
        assertEquals(List.of("1.1"), ids);
        // The library lists the version space of its versioned child while the child is in it.
        assertEquals("1.1", root().getVersionSpaces().next().getVersionById("1.1").getId());
        root().removeChild(doc);
        // Once the versioned child is removed, the library lists no version space.
        assertFalse(root().getVersionSpaces().hasNext());
    }
}
