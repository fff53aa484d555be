/*
 * Runs XQuery, XPath and XPointer against a shelf of three books stored in a database, and checks
 * the returned strings, node texts and W3C error codes. Before each test, storeBooks creates
 * database "db" through a superuser session, opens a second session as "Administrator", parses the
 * shelf and commits it as document "books". After each test, close discards uncommitted work and
 * shuts the driver. The tests share driver, session and root, and commit replaces root after each
 * commit. The helpers strings, query, errorCode and texts reduce results to lists of strings, so
 * each assertion compares plain lists.
 */
package com.minetra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.rules.Timeout;
import org.w3c.dom.Node;
import org.w3c.dom.ls.LSInput;

import com.minetra.core.interfaces.MinetraDriverIf;
import com.minetra.core.interfaces.MinetraLocationIteratorIf;
import com.minetra.core.interfaces.MinetraSessionIf;
import com.minetra.dom.interfaces.MinetraDocumentIf;
import com.minetra.dom.interfaces.MinetraLSParserIf;
import com.minetra.dom.interfaces.MinetraLibraryIf;
import com.minetra.dom.interfaces.MinetraPointIf;
import com.minetra.error.MinetraException;
import com.minetra.error.xquery.MinetraXQueryException;
import com.minetra.query.interfaces.MinetraPreparedQueryIf;
import com.minetra.query.interfaces.MinetraQueryResultIf;
import com.minetra.query.interfaces.MinetraXQueryParam;
import com.minetra.query.interfaces.MinetraXQueryQueryIf;
import com.minetra.query.interfaces.MinetraXQueryValueIf;

import xDB_9_0_1.BehindLicenceCheck;

/** XQuery, XPath and XPointer through the embedded API, over a document stored in a database. */
public class QueriesTest {

    /**
     * Holds the federation files and db.dat; JUnit creates it before each test and deletes it
     * afterwards.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** Bounds each test with its set-up, which run in one thread as the session requires. */
    @Rule
    public Timeout timeout = Timeout.seconds(60);

    private MinetraDriverIf driver;
    private MinetraSessionIf session;
    /**
     * Root library of "db"; commit fetches it again, so tests must not keep their own copy across
     * a commit.
     */
    private MinetraLibraryIf root;

    @Before
    public void storeBooks() throws Exception {
        // The same password "pw" opens the driver and the superuser session below.
        driver = TestFederation.open(folder.getRoot(), "pw");
        MinetraSessionIf superuser = TestFederation.superuser(driver, "pw");
        // The database is created and committed in the superuser's own transaction before that
        // session disconnects, so the Administrator session below can connect to "db".
        superuser.begin();
        superuser.getFederation().createDatabase("db", new File(folder.getRoot(), "db.dat").getPath());
        superuser.commit();
        superuser.disconnect();
        session = BehindLicenceCheck.connect(driver, "Administrator", "db");
        session.begin();
        root = session.getDatabase().getRoot();
        LSInput input = root.createLSInput();
        // The DOCTYPE gives id the ID type, which lets fn:id find books in standardFunctions.
        // Prices 12, 5 and 30 and titles B, C and A keep document, price and title order apart,
        // which the ordering tests depend on.
        input.setStringData("<!DOCTYPE shelf [<!ATTLIST book id ID #IMPLIED>]><shelf><book id='b1'><title>B</title><price>12</price></book>"
                + "<book id='b2'><title>C</title><price>5</price></book>"
                + "<book id='b3'><title>A</title><price>30</price></book></shelf>");
        // The name "books" is what doc('/books') resolves; the commit that follows makes the
        // document visible to the tests.
        MinetraDocumentIf doc = root.createLSParser().parse(input);
        doc.setName("books");
        root.appendChild(doc);
        commit();
    }

    @After
    public void close() {
        // Rolls back only when a transaction is open, so anything a test left uncommitted is
        // discarded instead of stored.
        if (session.isOpen()) {
            session.rollback();
        }
        session.disconnect();
        driver.close();
    }

    /**
     * Commits, then at once begins a new transaction, so the session always has one open; root is
     * read again from the new transaction's database.
     */
    private void commit() {
        session.commit();
        session.begin();
        root = session.getDatabase().getRoot();
    }

    /**
     * Converts each value with asString and keeps result order; an empty result gives an empty
     * list.
     */
    private static List<String> strings(Iterable<? extends MinetraXQueryValueIf> values) {
        List<String> result = new ArrayList<String>();
        for (MinetraXQueryValueIf value : values) {
            result.add(value.asString());
        }
        return result;
    }

    /**
     * The root library is the query context, so paths such as //book and /shelf reach the stored
     * shelf without doc().
     */
    private List<String> query(String query) {
        return strings(root.executeXQuery(query));
    }

    /**
     * Returns the W3C code of the MinetraXQueryException the query throws. A query that succeeds
     * fails the test, and fail throws, so the null return is never reached. Other exceptions
     * propagate.
     */
    private String errorCode(String query) {
        try {
            query(query);
            fail("ran: " + query);
            return null;
        } catch (MinetraXQueryException e) {
            return e.getW3CCode();
        }
    }

    /**
     * Reads the text content of each location in the result's location set, in iterator order;
     * every location is cast to a DOM Node.
     */
    private static List<String> texts(MinetraQueryResultIf result) {
        List<String> texts = new ArrayList<String>();
        for (MinetraLocationIteratorIf it = result.getLocationSetValue(); it.hasNext();) {
            texts.add(((Node) it.next()).getTextContent());
        }
        return texts;
    }

    @Test
    public void xqueryRunsWithAndWithoutVariables() {
        // Prices 12 and 30 exceed 10, so books b1 and b3 give titles B and A in document order.
        assertEquals(List.of("B", "A"), query("//book[price > 10]/string(title)"));
        // The attribute c is count(//book) = 3. The titles join with spaces between x and y.
        // Adjacent enclosed expressions {1}{2} give "12" with no space, so the concat result is
        // "3:xB C Ay12".
        assertEquals(List.of("3:xB C Ay12"),
                query("let $n := <n c='{count(//book)}'>x{//title/string()}y{1}{2}</n> return concat($n/@c, ':', $n)"));
        String cheap = "declare variable $max external; //book[price < $max]/string(title)";
        // $max = 20 arrives through the parameter array: prices 12 and 5 qualify, giving B and C.
        assertEquals(List.of("B", "C"),
                strings(root.executeXQuery(cheap, new MinetraXQueryParam[] {new MinetraXQueryParam("max", 20)})));
        // Compiling once and binding with setVariable gives the same query a new value: only price
        // 5 is below 10, giving C.
        MinetraXQueryQueryIf query = root.createXQuery(cheap);
        query.setVariable("max", 10);
        assertEquals(List.of("C"), strings(query.execute()));
    }

    @Test
    public void extensionFunctionsAndJavaModulesAreCalled() {
        MinetraXQueryQueryIf query = root.createXQuery(
                "declare function local:twice($x) external; local:twice(sum(//price))");
        // The callback reads its one argument from the first iterator: sum(//price) = 12 + 5 + 30
        // = 47, and it returns 94 as a one-item sequence.
        query.setFunction("twice", args -> new Object[] {2 * Integer.parseInt(args[0].next().asString())});
        assertTrue(query.isFunctionSet("twice"));
        assertEquals(List.of("94"), strings(query.execute()));
        // A java: namespace maps calls to the named class: Math.max(12, 30) = 30, Math.abs(-2.5) =
        // 2.5, Math.max(1.0, 2.5) = 2.5, and s:new builds the String "xy".
        assertEquals(List.of("30", "2.5", "2.5", "xy"), query("import module namespace m = 'java:java.lang.Math'; "
                + "import module namespace s = 'java:java.lang.String'; "
                + "(m:max(12, 30), m:abs(-2.5), m:max(xs:double(1), 2.5), s:new('xy'))"));
    }

    @Test
    public void preparedQueryRunsAgainWithOtherValues() {
        // The query is compiled once by the session's compiler, and each pass of the loop creates
        // a new query bound to root with a different $min.
        MinetraPreparedQueryIf prepared = session.getXQueryCompiler()
                .prepareQuery("declare variable $min external; doc('/books')//book[price > $min]/string(@id)");
        List<List<String>> results = new ArrayList<List<String>>();
        for (int min : new int[] {4, 10, 20}) {
            MinetraXQueryQueryIf query = prepared.createQuery(root);
            query.setVariable("min", min);
            results.add(strings(query.execute()));
        }
        // Trace: above 4, all three books; above 10, b1 (12) and b3 (30); above 20, only b3.
        assertEquals(List.of(List.of("b1", "b2", "b3"), List.of("b1", "b3"), List.of("b3")), results);
    }

    @Test
    public void preparedQueryGivesTheDefaultDocumentAsDocOfEmpty() {
        MinetraPreparedQueryIf prepared = session.getXQueryCompiler().prepareQuery("count(doc(())//book)");
        // executeOn gives the books document as the default, which doc(()) resolves to, so three
        // books are counted.
        assertEquals(List.of("3"), strings(prepared.executeOn(root, (MinetraDocumentIf) root.get("books"))));
    }

    @Test
    public void xpathAndXPointerSelectStoredNodes() {
        MinetraDocumentIf doc = (MinetraDocumentIf) root.get("books");
        // The XPath result holds title elements, whose text is read by texts.
        assertEquals(List.of("B", "A"), texts(doc.executeXPathQuery("//book[price > 10]/title")));
        // The text content of book b2 joins its title C and price 5 with no separator, giving
        // "C5".
        assertEquals(List.of("C5"), texts(doc.executeXPointerQuery("xpointer(//book[@id='b2'])")));
    }

    @Test
    public void xpointerSelfStepWithAPrefixWildcardTestsTheNamespace() {
        // Only p:a is in namespace urn:p, so exactly one child of r passes the self::p:* test,
        // whether it stands alone or inside count.
        query("minetra:insert-document('/ns', document { <r xmlns:p='urn:p'><p:a/><b/></r> })");
        commit();
        MinetraDocumentIf doc = (MinetraDocumentIf) root.get("ns");
        assertEquals(1, texts(doc.executeXPointerQuery("xmlns(p=urn:p) xpointer(/r/*[self::p:*])")).size());
        assertEquals(1, texts(doc.executeXPointerQuery("xmlns(p=urn:p) xpointer(/r/*[count(self::p:*) = 1])")).size());
    }

    @Test
    public void theRootHasNoPrecedingNodes() {
        MinetraDocumentIf doc = (MinetraDocumentIf) root.get("books");
        // The document node has no preceding nodes, so the predicate holds for every book, and all
        // three titles come back in document order.
        assertEquals(List.of("B", "C", "A"), texts(doc.executeXPathQuery("//book[count(/preceding::node()) = 0]/title")));
    }

    @Test
    public void xpointerChildSequenceBeyondTheIntRangeIsAnError() {
        MinetraDocumentIf doc = (MinetraDocumentIf) root.get("books");
        try {
            // 99999999999 is larger than the int maximum of 2147483647, so the child sequence must
            // be rejected as a parse error.
            doc.executeXPointerQuery("/1/99999999999");
            fail("an overlong child sequence number was skipped");
        } catch (MinetraException e) {
            assertEquals(MinetraException.QUERY_PARSE_ERROR, e.getErrorCode());
        }
    }

    @Test
    public void xpointerSkipsPartsOfUnknownSchemes() {
        MinetraDocumentIf doc = (MinetraDocumentIf) root.get("books");
        // The part in the unknown scheme foo is passed over, and the xpointer part that follows
        // still selects b2.
        assertEquals(List.of("C5"), texts(doc.executeXPointerQuery("foo(bar) xpointer(//book[@id='b2'])")));
    }

    @Test
    public void xpointerStartPointOfAnElementIsBeforeItsChildren() {
        // start-point of the first book is a point inside that book at index 0, before its title
        // child.
        MinetraPointIf point = (MinetraPointIf) ((MinetraDocumentIf) root.get("books"))
                .executeXPointerQuery("xpointer(start-point(//book[1]))").getLocationSetValue().next();
        assertEquals("book 0", point.getContainerNode().getNodeName() + " " + point.getIndex());
    }

    @Test
    public void updatesAreVisibleAfterCommit() {
        // Each call applies its own update, and the commit publishes all five. The result: b1
        // gone, b2's title now E, b3's price 31, and b4 renamed novel.
        query("insert node <book id='b4'><title>D</title><price>7</price></book> into /shelf");
        query("delete node //book[@id='b1']");
        query("replace node //book[@id='b2']/title with <title>E</title>");
        query("replace value of node //book[@id='b3']/price with '31'");
        query("rename node //book[@id='b4'] as 'novel'");
        commit();
        assertEquals(List.of("book:E5", "book:A31", "novel:D7"),
                query("for $b in /shelf/* return concat(name($b), ':', string($b))"));
        // The engine's own update functions: first becomes shelf's first child, last follows
        // novel, novel is renamed back to book, and a comment goes before shelf in the document.
        query("minetra:insert-into-as-first(//shelf, <first/>)");
        query("minetra:insert-after(//novel, <last/>)");
        query("minetra:rename-to(//novel, 'book')");
        query("insert node <!--note--> as first into doc('/books')");
        commit();
        // Two renames of the same node in one query are rejected with XUDY0015.
        assertEquals("XUDY0015", errorCode("rename node //first as 'a', rename node //first as 'b'"));
        // Renaming the document node gives XUTY0012, and replacing its value gives XUTY0008.
        // Inserting into //book, which is three nodes and not one target, gives XPTY0004.
        assertEquals(List.of("XUTY0012", "XUTY0008", "XPTY0004"), List.of(errorCode("rename node doc('/books') as 'a'"),
                errorCode("replace value of node doc('/books') with 'a'"), errorCode("insert node <a/> into //book")));
        // One comment sits at document level, and shelf's children are first, three books and
        // last.
        assertEquals(List.of("1", "first", "book", "book", "book", "last"),
                query("(count(doc('/books')/comment()), /shelf/*/name())"));
        // Replacing the document element leaves shelf2 as the only element child of the document.
        query("replace node /shelf with <shelf2/>");
        assertEquals(List.of("shelf2"), query("doc('/books')/*/name()"));
        // The list inserts before it deletes; the document is checked once both are applied.
        query("delete node /shelf2, insert node <shelf3><x/></shelf3> into doc('/books')");
        // x becomes a direct child of the document while shelf3 is deleted in the same query, so x
        // is left as the document element.
        query("minetra:move(//x, doc('/books')), delete node /shelf3");
        assertEquals(List.of("x"), query("doc('/books')/*/name()"));
        // The document already has element x, and a second element child is rejected with
        // XUDY0021.
        assertEquals("XUDY0021", errorCode("insert node <second/> into doc('/books')"));
    }

    @Test
    public void moveTakesANodeIntoAnotherDocument() {
        query("minetra:insert-document('/other', document { <other/> })");
        commit();
        // Moving b2 into the other document takes it out of books, leaving 2 books there and title
        // C under other.
        query("minetra:move(//book[@id='b2'], doc('/other')/other)");
        commit();
        assertEquals(List.of("2", "C"), query("(count(doc('/books')//book), doc('/other')/other/book/string(title))"));
    }

    @Test
    public void attributeUpdatesKeepOneAttributeOfAName() {
        // Both parts see the original b1: a new id x is inserted while the old id is replaced by
        // key=k.
        query("insert node attribute id {'x'} into //book[1], replace node //book[1]/@id with attribute key {'k'}");
        // b2's id is deleted and id=n is inserted in one query, so book 2 ends with only id=n.
        query("delete node //book[2]/@id, insert node attribute id {'n'} into //book[2]");
        // Both renames see the state before either is applied, so the two names swap: key=x and
        // id=k.
        query("rename node //book[1]/@key as 'id', rename node //book[1]/@id as 'key'");
        query("declare namespace p = 'urn:p'; declare default element namespace 'urn:p'; "
                + "rename node //*:book[3] as 'book', rename node //*:book[3]/@id as 'p:id'");
        assertEquals(List.of("key=x", "id=k", "id=n", "urn:p", "urn:p"), query("(//book[position() < 3]/@*/concat(name(), '=', .), "
                + "/shelf/*[3]/namespace-uri(), /shelf/*[3]/@*/namespace-uri())"));
        // Book 1 already has an id attribute, so renaming key to id would give two attributes of
        // one name and fails with XUDY0021.
        assertEquals("XUDY0021", errorCode("rename node //book[1]/@key as 'id'"));
    }

    @Test
    public void engineFunctionsWorkOnLibrariesDocumentsAndVersions() {
        // The library is committed before the document is inserted into it.
        query("minetra:create-library('/lib/sub')");
        commit();
        query("minetra:insert-document('/lib/sub/d', document { <d>1</d> })");
        commit();
        // collection('/lib') counts the one document in the sub-library, and a "minetra:" prefix
        // in front of the path resolves the same document.
        assertEquals(List.of("d", "1", "1"), query("(minetra:document-name(doc('/lib/sub/d')), "
                + "count(collection('/lib')), doc('minetra:/lib/sub/d')/d/string())"));
        // Removing /lib also removes its sub-library and document, so the document is no longer
        // available after the commit.
        query("minetra:remove-library('/lib')");
        commit();
        assertEquals(List.of("false"), query("doc-available('/lib/sub/d')"));
        ((MinetraDocumentIf) root.get("books")).makeVersionable();
        commit();
        assertEquals(List.of("1.1", "3"),
                query("(minetra:version-ids(doc('/books')), count(minetra:version(doc('/books'), '1.1')//book))"));
    }

    @Test
    public void followingAndSiblingAxesStayInTheDocument() {
        // A second stored document exists, but the following axis from the last book and the
        // following-sibling axis from the document node both return 0 nodes and do not cross into
        // it.
        query("minetra:insert-document('/more', document { <more><x/></more> })");
        commit();
        assertEquals(List.of("0", "0"),
                query("(count(doc('/books')//book[3]/following::*), count(doc('/books')/following-sibling::node()))"));
    }

    @Test
    public void rootOfAStoredNodeIsItsDocument() {
        // root() of a stored title is the identical node to doc('/books'), and its node kind is
        // document.
        assertEquals(List.of("true", "document"),
                query("let $t := (//title)[1] return (root($t) is doc('/books'), node-kind(root($t)))"));
    }

    @Test
    public void rootOfAStoredAttributeIsItsDocument() {
        assertEquals(List.of("true"), query("root(//book[1]/@id) is doc('/books')"));
    }

    @Test
    public void rootPathFromAnAttributeStartsAtItsDocument() {
        // A root path inside a predicate on an attribute resolves from the attribute's document,
        // so /shelf is non-empty and all three ids are kept.
        assertEquals(List.of("b1", "b2", "b3"), query("//book/@id[/shelf]/string()"));
    }

    @Test
    public void parenthesizedReverseStepIsFilteredInDocumentOrder() {
        // A parenthesised reverse step yields document order, so [1] picks b1 and not the nearest
        // sibling b2, and it picks shelf and not book.
        assertEquals(List.of("b1", "shelf"), query("(//book[3]/(preceding-sibling::book)[1]/string(@id), "
                + "//book[3]/title/(ancestor::*)[1]/name())"));
    }

    @Test
    public void reverseAxisStepsComeInDocumentOrder() {
        // preceding::title gives B then C in document order. The unparenthesised
        // preceding::title[1] counts along the reverse axis and picks the nearest title, C.
        assertEquals(List.of("B,C", "C"), query("//book[3]/(string-join(preceding::title, ','), string(preceding::title[1]))"));
    }

    @Test
    public void queryOverAnEmptyLibraryStaysInIt() {
        // /empty has no documents and /after does; the count must stay at 0 and not pick up
        // /after/d.
        query("minetra:create-library('/empty'), minetra:create-library('/after')");
        commit();
        query("minetra:insert-document('/after/d', document { <d/> })");
        commit();
        assertEquals(List.of("0"), query("count(collection('/empty'))"));
    }

    @Test
    public void dynamicAndTypeErrorsCarryTheirCodes() {
        assertEquals("FOAR0001", errorCode("1.0 div 0"));
        assertEquals("FOAR0001", errorCode("1 idiv 0"));
        assertEquals("XPTY0004", errorCode("'a' + 1"));
        // Comparing the string '10' with the integer 10 is a type error.
        assertEquals("XPTY0004", errorCode("'10' = 10"));
        // eq needs single values on both sides, and (1, 2) has two.
        assertEquals("XPTY0004", errorCode("(1, 2) eq 1"));
        assertEquals("FORG0001", errorCode("xs:integer('abc')"));
        assertEquals("FORG0001", errorCode("xs:untypedAtomic('x') + 1"));
        assertEquals("FORG0001", errorCode("xs:date('2021-13-01')"));
        // 0 is not a valid positive integer.
        assertEquals("FORG0001", errorCode("xs:positiveInteger('0')"));
        // The effective boolean value of a sequence of two strings is undefined.
        assertEquals("FORG0006", errorCode("boolean(('a', 'b'))"));
        // The constructed a has no document node as its root, which fn:id requires.
        assertEquals("FODC0001", errorCode("<a/>/id('b2')"));
        // Three hex digits cannot make whole bytes.
        assertEquals("FORG0001", errorCode("xs:hexBinary('0aF')"));
    }

    @Test
    public void typedValuesAndCasts() throws Exception {
        // The schema types d as xs:date, f as xs:float and attribute at as xs:time.
        File xsd = folder.newFile("t.xsd");
        Files.writeString(xsd.toPath(), "<xs:schema xmlns:xs='http://www.w3.org/2001/XMLSchema'><xs:element name='t'>"
                + "<xs:complexType><xs:sequence><xs:element name='d' type='xs:date'/>"
                + "<xs:element name='f' type='xs:float'/></xs:sequence>"
                + "<xs:attribute name='at' type='xs:time'/></xs:complexType></xs:element></xs:schema>");
        LSInput input = root.createLSInput();
        input.setStringData("<t xmlns:xsi='http://www.w3.org/2001/XMLSchema-instance' xsi:noNamespaceSchemaLocation='"
                + xsd.toURI() + "' at='10:00:00'><d>2021-05-06</d><f>1.5</f></t>");
        MinetraLSParserIf parser = root.createLSParser();
        // Validation against the schema, together with the minetra-psvi parameter, is set before
        // parsing; the typed results below depend on both.
        parser.getDomConfig().setParameter("validate", true);
        parser.getDomConfig().setParameter("minetra-psvi", true);
        MinetraDocumentIf doc = (MinetraDocumentIf) parser.parse(input);
        doc.setName("typed");
        root.appendChild(doc);
        commit();
        // 2021-05-06 plus P1D is 2021-05-07, and f and at keep their schema types.
        assertEquals(List.of("2021-05-07", "true", "true"), query("let $t := doc('/typed')/t return (data($t/d) + "
                + "xs:dayTimeDuration('P1D'), data($t/f) instance of xs:float, data($t/@at) instance of xs:time)"));
        // The price from the unvalidated books document is untypedAtomic. The double 1.0e6 prints
        // as "1.0E6", and the same value cast to decimal prints as "1000000".
        assertEquals(List.of("true", "true", "1.0E6", "1000000"),
                query("(1e0 instance of xs:double, data((//price)[1]) instance of xs:untypedAtomic, "
                        + "string(1.0e6), string(1.0e6 cast as xs:decimal))"));
        // The untypedAtomic value is cast to xs:date before the comparison. Prices 12 and 30
        // exceed 10.5, giving 2. The untyped "INF" becomes the double INF, and INF + 1 stays INF.
        assertEquals(List.of("---06", "true", "2", "INF"),
                query("(xs:gDay(xs:date('2021-05-06')), xs:date('2021-05-06') = xs:untypedAtomic('2021-05-06'), "
                        + "count(//book[price > 10.5]), string(<a>INF</a> + 1))"));
        // xs:token collapses the spaces to "a b", and xs:normalizedString turns the tab into a
        // space. hexBinary prints in upper case, bytes 01 02 03 encode to base64 "AQID", and
        // hexBinary equality ignores case.
        assertEquals(List.of("a b", "a b", "0AFF", "AQID", "true"), query("(xs:token('  a   b '), xs:normalizedString('a\tb'), "
                + "xs:hexBinary('0aff'), string(xs:base64Binary(xs:hexBinary('010203'))), xs:hexBinary('0A') eq xs:hexBinary('0a'))"));
        // The untyped price 12 is cast to xs:decimal, giving 24 but not an integer. The literal 3
        // is already an integer, a subtype of decimal, so it stays one: 6 and true.
        assertEquals(List.of("24", "false", "6", "true"), query("declare function local:twice($x as xs:decimal) "
                + "{ ($x * 2, $x instance of xs:integer) }; (local:twice(//book[1]/price), local:twice(3))"));
    }

    @Test
    public void typedValueOfADocumentIsUntyped() {
        // The text "5" in the constructed document is untypedAtomic and is promoted for + 1,
        // giving 6.
        assertEquals(List.of("6", "true"),
                query("(document { <a>5</a> } + 1, data(doc('/books')) instance of xs:untypedAtomic)"));
    }

    @Test
    public void typedValueOfATextNodeIsUntyped() {
        // Text nodes are untyped, so they compare and sum as numbers: 12 and 30 exceed 10, and 12
        // + 5 + 30 = 47.
        assertEquals(List.of("b1", "b3", "47"), query("(//book[price/text() > 10]/string(@id), sum(//price/text()))"));
    }

    @Test
    public void orderByKeysDirectionsAndEmptyOrder() {
        // The untyped prices sort as strings, and descending "5" > "30" > "12" gives C, A, B. Cast
        // to integers, 30 > 12 > 5 gives A, B, C.
        assertEquals(List.of("C", "A", "B"), query("for $b in //book order by $b/price descending return string($b/title)"));
        assertEquals(List.of("A", "B", "C"),
                query("for $b in //book order by xs:integer($b/price) descending return string($b/title)"));
        // With descending order and empty least, the empty key goes last: 2, 1, then the empty a.
        assertEquals(List.of("[2]", "[1]", "[]"), query("for $x in (<a>1</a>, <a/>, <a>2</a>) "
                + "order by $x/text() descending empty least return concat('[', $x, ']')"));
    }

    @Test
    public void orderByKeepsAForClauseThatReadsAnOuterVariable() {
        // The inner for reads $a from the outer for, and the let between them is kept. Prices sort
        // as strings "12", "30", "5", and $b stays 1.
        assertEquals(List.of("1:12", "1:30", "1:5"), query("for $a in doc('/books')/shelf let $b := 1 "
                + "for $c in $a/book/price[. > 0] order by $c return concat($b, ':', $c)"));
    }

    @Test
    public void standardFunctions() {
        // round(2.5) goes up to 3, and round-half-to-even(2.5) goes to the even 2.
        assertEquals(List.of("3", "2", "3", "2", "2"),
                query("(abs(3), floor(2.5), round(2.5), round-half-to-even(2.5), ceiling(1.2))"));
        assertEquals(List.of("false", "true", "true", "false"),
                query("(not(//book), empty(//nothing), exists(//book), exists(()))"));
        // All books share one parent. The nodes after the first title are its price and the
        // following two books with their titles and prices, 7 in all. distinct-values treats 1 and
        // 1.0 as equal, leaving 1, '1' and 'a'.
        assertEquals(List.of("1", "7", "b2", "3"), query("(count(//book/..), count(//title/following::*), "
                + "//book[2]/@id/../string(@id), count(distinct-values((1, 1.0, '1', 'a', 'a'))))"));
        // Untyped prices are compared as numbers: max 30, min 5. index-of finds 2 at position 3
        // and passes over 'a'. deep-equal fails on 'a' against 2.
        assertEquals(List.of("30", "5", "3", "false"),
                query("(max(//price), min(//price), index-of((1, 'a', 2), 2), deep-equal((1, 'a'), (1, 2)))"));
        assertEquals(List.of("3", "1", "2"), query("unordered((3, 1, 2))"));
        // resolve-QName takes the q prefix that b inherits from a. id('b2 b3') splits on the space
        // and finds books C and A.
        assertEquals(List.of("xml", "p", "urn:q", "C", "A"), query("(in-scope-prefixes(<a xmlns:p='urn:p'/>), "
                + "namespace-uri-from-QName(resolve-QName('q:x', <a xmlns:q='urn:q'><b/></a>/b)), "
                + "doc('/books')//title/id('b2 b3')/string(title))"));
        // The option sets the implicit timezone to -05:00, returned as the duration -PT5H.
        assertEquals(List.of("-PT5H"), query("declare option minetra:implicit-timezone '-05:00'; implicit-timezone()"));
    }

    @Test
    public void yearMonthDurationDifferenceLeavesItsOperandUnchanged() {
        // P2Y minus P1Y is P1Y, and $d still reads P1Y after the subtraction.
        assertEquals(List.of("P1Y", "P1Y"), query("let $d := xs:yearMonthDuration('P1Y') return (xs:yearMonthDuration('P2Y') - $d, $d)"));
    }

    @Test
    public void listTypeCastsEndAfterTheLastName() {
        assertEquals(List.of("a b", "c"), query("(string(xs:IDREFS('a b')), string(xs:ENTITIES('c')))"));
    }

    @Test
    public void lexerKeepsUpdatesInConstructorsEscapedBracesAndLineBreaks() {
        // Inside the constructor, the copy-modify deletes y, leaving 0 children. {{x}} escapes
        // braces to "{x}". CR LF breaks may separate element, its name and its content, and also
        // order from by: descending gives 2, 1, and ascending string order gives 1, 2.
        assertEquals(List.of("0", "{x}", "1", "2", "1", "1", "2"),
                query("(<r>{copy $c := <x><y/></x> modify delete node $c/y return $c}</r>/x/count(*), string(<a b='{{x}}'/>/@b), "
                        + "element\r\nfoo\r\n{1}, for $x in (1, 2) order\r\nby($x) descending return $x, "
                        + "for $x in (1, 2) order by string($x) ascending return $x)"));
        // A CR LF line break between the axis name and :: still reads as child::text().
        assertEquals(List.of("B"), query("string((//title)[1]/child\r\n::text())"));
    }

    @Test
    public void durationDifferenceKeepsTheSignOfItsFraction() {
        // 1 s minus 0.5 s is the positive PT0.5S.
        assertEquals(List.of("PT0.5S"), query("xs:dayTimeDuration('PT1S') - xs:dayTimeDuration('PT0.5S')"));
    }

    @Test
    public void timeDifferenceKeepsTheDayCarriedByTheTimezone() {
        // 01:00+02:00 is 23:00Z on the day before, so subtracting 00:00Z gives -PT1H.
        assertEquals(List.of("-PT1H"), query("xs:time('01:00:00+02:00') - xs:time('00:00:00Z')"));
    }

    @Test
    public void countOfExceptLeavesOutTheExcludedNodes() {
        // Leaving out b2 leaves 2 books; leaving out the books under 20 (b1 at 12, b2 at 5) leaves
        // 1.
        assertEquals(List.of("2", "1"), query("(count(//book except //book[@id='b2']), count(//book except //book[price < 20]))"));
    }

    @Test
    public void floatRoundsHalfToEvenToTensOnce() {
        // Rounding to hundreds in one step takes 1149.6 to 1100. Rounding to units first would
        // give 1150, and then 1200. 1150 is a true half, and 11.5 rounds to the even 12, giving
        // 1200.
        assertEquals(List.of("1100", "1200"),
                query("(round-half-to-even(xs:float(1149.6), -2), round-half-to-even(xs:float(1150), -2))"));
    }

    @Test
    public void computedProcessingInstructionsTakeTheTargetAndContentOfEachEvaluation() {
        // The target and the content are evaluated on each pass, giving t1 with 10 and then t2
        // with 20.
        assertEquals(List.of("t1:10", "t2:20"),
                query("for $i in (1, 2) let $p := processing-instruction {concat('t', $i)} {$i * 10} "
                        + "return concat(name($p), ':', string($p))"));
    }

    @Test
    public void nonNameEscapesInACharacterClassAddToTheClass() {
        assertEquals(List.of("true", "true"), query("(matches('a', '^[a\\I]$'), matches('a', '^[a\\C]$'))"));
    }
}
