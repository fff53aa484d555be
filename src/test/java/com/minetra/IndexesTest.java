/*
 * Tests the indexes of a library's index list: how they are added, kept up to date, used by
 * queries and removed. Before each test, a database is created and committed, and a transaction is
 * left open holding d1 and d2 with "author" metadata; teardown rolls it back. d1 has two books
 * whose id is declared as type ID by an internal DTD (b1 Alpha 12, b2 Beta 5), and d2 has one book
 * with no id (Gamma 7). keys and names render an index's contents. answer runs a query with index
 * debug output captured and reports which lookups the planner made, so a test can check both the
 * results and whether an index was used.
 */
package com.minetra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.rules.Timeout;
import org.w3c.dom.Node;
import org.w3c.dom.ls.LSInput;

import com.minetra.core.interfaces.MinetraDriverIf;
import com.minetra.core.interfaces.MinetraNodeIteratorIf;
import com.minetra.core.interfaces.MinetraSessionIf;
import com.minetra.dom.interfaces.MinetraDocumentIf;
import com.minetra.dom.interfaces.MinetraLibraryChildIf;
import com.minetra.dom.interfaces.MinetraLibraryIf;
import com.minetra.error.MinetraException;
import com.minetra.index.interfaces.MinetraIndexAdderIf;
import com.minetra.index.interfaces.MinetraIndexIf;
import com.minetra.index.interfaces.MinetraIndexKeyIteratorIf;
import com.minetra.index.interfaces.MinetraIndexListIf;
import com.minetra.query.interfaces.MinetraXQueryQueryIf;
import com.minetra.query.interfaces.MinetraXQueryValueIf;

import xDB_9_0_1.AbstractIndex;

/** The indexes of a library, added, kept up to date and removed through its index list. */
public class IndexesTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Every test is stopped after 60 seconds.
     */
    @Rule
    public Timeout timeout = Timeout.seconds(60);

    private MinetraDriverIf driver;
    private MinetraSessionIf session;

    @Before
    public void openDatabase() throws Exception {
        driver = TestFederation.open(folder.getRoot(), "secret");
        session = TestFederation.superuser(driver, "secret");
        session.begin();
        session.getFederation().createDatabase("db", new File(folder.getRoot(), "db.dat").getPath());
        session.commit();
        session.begin();
        // The internal DTD declares book's id attribute as type ID, which the ID attribute index
        // reads; d2 declares none.
        add("d1", "<!DOCTYPE shelf [<!ATTLIST book id ID #IMPLIED>]><shelf><book id='b1'><title>Alpha</title>"
                + "<price>12</price></book><book id='b2'><title>Beta</title><price>5</price></book></shelf>", "smith");
        add("d2", "<shelf><book><title>Gamma</title><price>7</price></book></shelf>", "jones");
    }

    @After
    public void close() {
        session.rollback();
        session.disconnect();
        driver.close();
    }

    private MinetraLibraryIf root() {
        return session.getFederation().getDatabase("db").getRoot();
    }

    /**
     * Parses the XML string, names the document, appends it to the root library, and then sets its
     * "author" metadata.
     */
    private void add(String name, String xml, String author) {
        MinetraLibraryIf root = root();
        LSInput input = root.createLSInput();
        input.setStringData(xml);
        MinetraDocumentIf doc = root.createLSParser().parse(input);
        doc.setName(name);
        root.appendChild(doc);
        doc.getMetadata().put("author", author);
    }

    /** Each key of the index, in key order, with the names of its nodes: "key=name,name". */
    private static List<String> keys(MinetraIndexIf index) {
        List<String> result = new ArrayList<String>();
        MinetraIndexKeyIteratorIf keys = index.getKeys();
        while (keys.hasNext()) {
            // The key is turned into text with String.valueOf, and getNodes gives the nodes of the
            // current key.
            StringBuilder entry = new StringBuilder(String.valueOf(keys.next())).append('=');
            entry.append(names(keys.getNodes()));
            result.add(entry.toString());
        }
        return result;
    }

    /**
     * Unlike the full-text test's helper, an element gives its node name here, such as "title"; a
     * library child such as a document gives its own name.
     */
    private static String names(MinetraNodeIteratorIf nodes) {
        StringBuilder names = new StringBuilder();
        while (nodes.hasNext()) {
            Object node = nodes.next();
            names.append(names.length() == 0 ? "" : ",").append(node instanceof MinetraLibraryChildIf
                    ? ((MinetraLibraryChildIf) node).getName() : ((Node) node).getNodeName());
        }
        return names.toString();
    }

    @Test
    public void everyIndexKindIsBuiltKeptAndLookedUpByKey() {
        MinetraIndexListIf list = root().getIndexList();
        MinetraIndexIf value = list.addValueIndex("value", null, "title", null, null);
        // TYPE_INT makes keys compare as integers: 5, 7, 12 rather than the string order 12, 5, 7.
        MinetraIndexIf price = list.addValueIndex("price", null, "price", null, null,
                MinetraIndexIf.TYPE_INT | MinetraIndexIf.KEY_SORTED);
        // d2 has no id attribute: its books are not indexed, and their content is not read
        MinetraIndexIf attribute = list.addValueIndex("attribute", null, "book", null, "id");
        MinetraIndexIf names = list.addElementNameIndex("names");
        // Indexes only the element names listed, here price.
        MinetraIndexIf selected = list.addElementNameIndex("selected", new String[] {"price"});
        // Only attributes declared as ID are indexed, so d2's book has no key.
        MinetraIndexIf ids = list.addIdAttributeIndex("ids");
        MinetraIndexIf libraryIds = list.addLibraryIdIndex("library ids");
        MinetraIndexIf libraryNames = list.addLibraryNameIndex("library names");
        MinetraIndexIf metadata = list.addMetadataValueIndex("metadata", "author", 0);
        MinetraIndexIf path = list.addPathValueIndex("path", "/shelf/book[title]", 0);

        assertEquals(List.of("Alpha=title", "Beta=title", "Gamma=title"), keys(value));
        assertEquals(List.of("5=price", "7=price", "12=price"), keys(price));
        // The int key 7 finds one price node; replacing its name with "7" turns a single match
        // into "7".
        assertEquals("7", names(price.getNodesByKey(7)).replace("price", "7"));
        assertEquals(List.of("b1=book", "b2=book"), keys(attribute));
        // One node per occurrence: three books, prices and titles across d1 and d2, and one shelf
        // per document.
        assertEquals(List.of("book=book,book,book", "price=price,price,price", "shelf=shelf,shelf",
                "title=title,title,title"), keys(names));
        assertEquals(List.of("price=price,price,price"), keys(selected));
        assertEquals(List.of("b1=book", "b2=book"), keys(ids));
        assertEquals("b2", ((org.w3c.dom.Element) ids.getNodeByKey("b2")).getAttribute("id"));
        assertEquals(String.valueOf(root().get("d2").getId()), keys(libraryIds).get(0).split("=")[0]);
        assertEquals(List.of("d1=d1", "d2=d2"), keys(libraryNames));
        assertEquals(List.of("jones=d2", "smith=d1"), keys(metadata));
        // The path /shelf/book[title] keys each book element by the value of its title.
        assertEquals(List.of("Alpha=book", "Beta=book", "Gamma=book"), keys(path));
        assertEquals(MinetraIndexIf.PATH_VALUE_INDEX, list.getIndex("path").getType());
        // Ten indexes were added here, so the list already held two, one of them the "Library Name
        // Index" looked up below.
        assertEquals(12, list.size());

        // a new document reaches every index, the database's own library indexes among them
        add("d3", "<shelf><book id='b3'><title>Delta</title><price>9</price></book></shelf>", "brown");
        assertEquals("title", names(value.getNodesByKey("Delta")));
        assertEquals("price", names(price.getNodesByKey(9)));
        assertEquals("book", names(attribute.getNodesByKey("b3")));
        assertEquals("d3", names(libraryNames.getNodesByKey("d3")));
        assertEquals("d3", names(list.getIndex("Library Name Index").getNodesByKey("d3")));
        // Each of the three documents now has an id key.
        assertEquals(3, keys(libraryIds).size());
        assertEquals("d3", names(metadata.getNodesByKey("brown")));
        assertEquals("book", names(path.getNodesByKey("Delta")));
        // from XQuery, through the engine's lookup function
        List<String> found = new ArrayList<String>();
        // The function looks up the index named "path" with the key 'Beta', which is book b2.
        for (MinetraXQueryValueIf id : root().executeXQuery("minetra:get-nodes-by-key('path', 'Beta')/string(@id)")) {
            found.add(id.asString());
        }
        assertEquals(List.of("b2"), found);
        // a renamed document moves to its new key
        root().get("d3").setName("d4");
        assertEquals(List.of("d1=d1", "d2=d2", "d4=d4"), keys(libraryNames));
    }

    @Test
    public void replacedValuesMoveInTheIndexes() {
        // The two indexes are added in the open transaction and then updated by a single XQuery
        // Update query.
        MinetraIndexIf titles = root().getIndexList().addValueIndex("titles", null, "title", null, null);
        MinetraIndexIf ids = root().getIndexList().addValueIndex("ids", null, "book", null, "id");
        // an element's content, a text node and an attribute, as Node.setTextContent, Text.setData and Attr.setValue
        root().executeXQuery("replace value of node //book[@id = 'b1']/title with 'Omega', "
                + "replace value of node //title[. = 'Beta']/text() with 'Zeta', replace value of node //@id[. = 'b1'] with 'b9'");
        // Worked example: Alpha becomes Omega and Beta becomes Zeta, so Alpha and Beta are gone
        // and the keys are Gamma, Omega and Zeta; b1 becomes b9 among the ids.
        assertEquals(List.of("Gamma=title", "Omega=title", "Zeta=title"), keys(titles));
        assertEquals(List.of("b2=book", "b9=book"), keys(ids));
    }

    @Test
    public void anAttributeValueMovesInItsIndexBesideAPathValueIndex() {
        MinetraIndexIf ids = root().getIndexList().addValueIndex("ids", null, "book", null, "id");
        // A path value index on the same book elements, keyed by integer price, is present while
        // the id changes.
        root().getIndexList().addPathValueIndex("prices", "//book[price<INT>]", 0);
        root().executeXQuery("replace value of node //@id[. = 'b1'] with 'b9'");
        assertEquals(List.of("b2=book", "b9=book"), keys(ids));
    }

    @Test
    public void aChangedTextChildMovesItsElementInTheIndexes() {
        MinetraIndexIf titles = root().getIndexList().addValueIndex("titles", null, "title", null, null);
        MinetraIndexIf path = root().getIndexList().addPathValueIndex("path", "//book[title]", 0);
        // Deleting Beta's only text node leaves an empty title, which is kept under the empty key
        // and sorts first.
        root().executeXQuery("delete node //title[. = 'Beta']/text()");
        assertEquals(List.of("=title", "Alpha=title", "Gamma=title"), keys(titles));
        MinetraDocumentIf d1 = (MinetraDocumentIf) root().get("d1");
        Node alpha = d1.getElementsByTagName("title").item(0);
        // DOM edits: the emptied title gets the text "Zeta" appended, and Alpha's text node is
        // replaced by "Omega"; both the value index and the path index, keyed by the title value,
        // follow.
        d1.getElementsByTagName("title").item(1).appendChild(d1.createTextNode("Zeta"));
        alpha.replaceChild(d1.createTextNode("Omega"), alpha.getFirstChild());
        assertEquals(List.of("Gamma=title", "Omega=title", "Zeta=title"), keys(titles));
        assertEquals(List.of("Gamma=book", "Omega=book", "Zeta=book"), keys(path));
        // Inserting a second text node before the title's only text node is refused with
        // ELEMENT_CHILD_NUMBER_ERROR.
        MinetraException refused = assertThrows(MinetraException.class, () -> alpha.insertBefore(d1.createTextNode("!"), alpha.getFirstChild()));
        assertEquals(MinetraException.ELEMENT_CHILD_NUMBER_ERROR, refused.getErrorCode());
    }

    /**
     * The results of the query on the library child, and the index lookups it made: "results|lookups".
     * The indexes named by ignoredIndexes are left out through the query's ignore-indexes option.
     */
    private static String answer(MinetraLibraryChildIf child, String query, String... ignoredIndexes) {
        MinetraXQueryQueryIf xquery = child.createXQuery(query);
        // With no names given, the joined list is empty.
        xquery.setOption(MinetraXQueryQueryIf.MINETRA_IGNORE_INDEXES, String.join(",", ignoredIndexes));
        StringWriter lookups = new StringWriter();
        // Debug output goes to an autoflushing in-memory writer, and the option that follows turns
        // it on.
        xquery.setDebugStream(MinetraXQueryQueryIf.MINETRA_INDEX_DEBUG, new PrintWriter(lookups, true));
        xquery.setOption(MinetraXQueryQueryIf.MINETRA_INDEX_DEBUG, "true");
        List<String> results = new ArrayList<String>();
        for (MinetraXQueryValueIf value : xquery.execute()) {
            results.add(value.asString());
        }
        // Each debug line of the form Looking up "key" in index "name" becomes "key in name;". An
        // empty part after "|" means no lookup was made and the query ran step by step.
        Matcher lookup = Pattern.compile("Looking up \"([^\"]*)\" in index \"([^\"]*)\"").matcher(lookups.toString());
        StringBuilder used = new StringBuilder();
        while (lookup.find()) {
            used.append(lookup.group(1)).append(" in ").append(lookup.group(2)).append(';');
        }
        return String.join(",", results) + "|" + used;
    }

    @Test
    public void thePlannerAnswersPathsFromTheIndexes() {
        MinetraLibraryChildIf d1 = root().get("d1");
        MinetraIndexListIf list = d1.getIndexList();
        list.addValueIndex("titles", null, "title", null, null);
        list.addValueIndex("ids", null, "book", null, "id");
        list.addPathValueIndex("prices", "//price<INT>", 0);
        int words = MinetraIndexIf.FTI_SA_ADJUST_TO_LOWERCASE | MinetraIndexIf.FTI_SUPPORT_PHRASES;
        list.addFullTextIndex("words", null, "title", null, null, null, words);
        list.addFullTextIndex("id words", null, "book", null, "id", null, words);
        list.addFullTextIndex("all words", null, "book", null, null, null,
                words | MinetraIndexIf.FTI_GET_ALL_TEXT | MinetraIndexIf.FTI_INCLUDE_ATTRIBUTES);
        // the indexes of d1 hold no nodes of other documents
        add("d3", "<shelf><book id='b1'><title>Beta</title></book></shelf>", "x");
        // Worked examples: "> 6" looks up 6 in prices and finds only the price 12, whose book is
        // b1; ">= 'b1'" is a range lookup from b1; a lookup is made even when it finds nothing, as
        // for b3; each branch of the union makes its own lookup, but neither path fits the /shelf
        // root, so the count is 0.
        String[][] cases = {
            {"//title[. = 'Beta']/string()", "Beta|Beta in titles;"},
            {"//price[. > 6]/../string(@id)", "b1|6 in prices;"},
            {"//book[@id = 'b2']/string(title)", "Beta|b2 in ids;"},
            {"//book[@id >= 'b1']/title/string()", "Alpha,Beta|b1 in ids;"},
            {"count(//book[@id = 'b3'])", "0|b3 in ids;"},
            // a child element's value, absolute paths checked above the indexed step, value comparisons
            {"//book[title = 'Beta']/string(@id)", "b2|Beta in titles;"},
            {"/shelf/book[title = 'Alpha']/price/string()", "12|Alpha in titles;"},
            {"count(/book[@id = 'b2'] | /x/book[@id = 'b2'])", "0|b2 in ids;b2 in ids;"},
            {"//book[@id eq 'b1']/string(title)", "Alpha|b1 in ids;"},
            // paths the planner does not answer alike run step by step: a value of another type
            // than the keys, a value comparison of child elements
            {"//price[. > 6.5]/string()", "12|"},
            {"//book[title eq 'Beta']/string(@id)", "b2|"},
            // full-text matches through a full-text index that analyzes as the search without one
            {"//title[. ftcontains 'BETA']/string()", "Beta|BETA in words;"},
            {"//book[@id ftcontains 'B2']/string(title)", "Beta|B2 in id words;"},
            {"//title[. ftcontains 'alpha' ftor 'beta' phrase]/string()", "Alpha,Beta|selection in words;"},
            // a book's words in that index include its attributes, scores come from the node's text,
            // and a declared analyzer reads the query its own way
            {"//book[. ftcontains 'b1']/string(title)", "|"},
            {"for $t score $s in //title[. ftcontains 'beta'] return $s > 0", "true|"},
            {"declare option minetra:fts-analyzer-class 'com.minetra.xquery.fts.MinetraStandardAnalyzer'; "
                    + "//title[. ftcontains 'beta']/string()", "Beta|"},
        };
        for (String[] c : cases) {
            // The debug text of a full-text selection ends in its class name, an @ and an identity
            // hash that differs between runs, so that key is replaced by the word "selection".
            assertEquals(c[0], c[1], answer(d1, c[0]).replaceAll("[^|;]*XqftSelection@\\w+", "selection"));
        }
        // from the library the path starts at each of its documents, step by step
        assertEquals("b2,b1|", answer(root(), "//book[title = 'Beta']/string(@id)"));
        list.removeIndex(list.getIndex("ids"));
        // Without the ids index, the same query runs step by step with the same result.
        assertEquals("Beta|", answer(d1, "//book[@id = 'b2']/string(title)"));
    }

    @Test
    public void aLibraryAnswersPathsFromItsOwnIndexes() {
        root().getIndexList().addValueIndex("titles", null, "title", null, null);
        // The root library's own titles index is used: Beta and Gamma are at least 'Beta', and
        // Alpha is not.
        assertEquals("Beta,Gamma|Beta in titles;", answer(root(), "//title[. >= 'Beta']/string()"));
    }

    @Test
    public void theIgnoreIndexesOptionOfTheQueryLeavesTheNamedIndexesOut() {
        root().get("d1").getIndexList().addValueIndex("titles", null, "title", null, null);
        // The named index is skipped, so no lookup appears but the result stays the same.
        assertEquals("Beta|", answer(root().get("d1"), "//title[. = 'Beta']/string()", "titles"));
    }

    @Test
    public void theLookupFunctionTakesTheKeysAsTheIndexHoldsThem() {
        root().getIndexList().addValueIndex("prices", null, "price", null, null, MinetraIndexIf.TYPE_INT);
        // The int index finds nodes for both 7 and the string '12'; calls to this function leave
        // no lookup lines.
        assertEquals("7,12|", answer(root(), "(minetra:get-nodes-by-key('prices', 7), minetra:get-nodes-by-key('prices', '12'))/string()"));
    }

    @Test
    public void theBatchAdderBuildsItsIndexesInOneWalk() {
        // enough keys that the sorted runs of the build span several pages
        StringBuilder many = new StringBuilder("<list>");
        // 500 distinct keys, "item number 0" to "item number 499".
        for (int i = 0; i < 500; i++) {
            many.append("<item>item number ").append(i).append("</item>");
        }
        add("many", many.append("</list>").toString(), "x");
        // Indexes added to the adder stay empty until doAddIndexes builds them all; the empty
        // value index checked just below shows this.
        MinetraIndexAdderIf adder = root().getIndexAdder();
        MinetraIndexIf items = adder.addValueIndex("items", null, "item", null, null);
        MinetraIndexIf value = adder.addValueIndex("value", null, "title", null, null);
        MinetraIndexIf path = adder.addPathValueIndex("path", "/shelf/book[price<INT>]", 0);
        // A composite key of title and integer price, listed as [title, price] and looked up with
        // a List such as ["Beta", 5].
        MinetraIndexIf composite = adder.addPathValueIndex("composite", "/shelf/book[title + price<INT>]", 0);
        MinetraIndexIf libraryNames = adder.addLibraryNameIndex("library names");
        MinetraIndexIf metadata = adder.addMetadataValueIndex("metadata", "author", 0);
        assertEquals(List.of(), keys(value));
        adder.doAddIndexes();
        assertEquals(List.of("Alpha=title", "Beta=title", "Gamma=title"), keys(value));
        assertEquals(List.of("5=book", "7=book", "12=book"), keys(path));
        assertEquals(List.of("[Alpha, 12]=book", "[Beta, 5]=book", "[Gamma, 7]=book"), keys(composite));
        assertEquals("book", names(composite.getNodesByKey(List.of("Beta", 5))));
        assertEquals(List.of("d1=d1", "d2=d2", "many=many"), keys(libraryNames));
        assertEquals(List.of("jones=d2", "smith=d1", "x=many"), keys(metadata));
        assertEquals(500, keys(items).size());
        assertEquals("item", names(items.getNodesByKey("item number 321")));
        // the statistics count the pages of the index tree, which 500 keys spread over more than its depth
        AbstractIndex itemIndex = (AbstractIndex) items;
        assertTrue(itemIndex.getStoragePages() > 2);
        assertEquals(itemIndex.getStoragePages(), itemIndex.getStatistics().getNumberOfNodes());
        // The six indexes from the adder, plus the two the list already held.
        assertEquals(8, root().getIndexList().size());
    }

    @Test
    public void aRemovedIndexIsGoneAfterCommit() {
        root().getIndexList().addValueIndex("value", null, "title", null, null);
        root().getIndexList().addElementNameIndex("names");
        // The indexes are committed before the removal, so the removal is checked both in its own
        // transaction and after a commit.
        session.commit();
        session.begin();
        MinetraIndexListIf list = root().getIndexList();
        list.removeIndex(list.getIndex("value"));
        assertNull(list.getIndex("value"));
        session.commit();
        session.begin();
        list = root().getIndexList();
        assertNull(list.getIndex("value"));
        // Three: the two indexes the list already held, plus "names".
        assertEquals(3, list.size());
        // The names index holds three title nodes for key "title"; only the first name is checked.
        assertEquals("title", names(list.getIndex("names").getNodesByKey("title")).split(",")[0]);
    }
}
