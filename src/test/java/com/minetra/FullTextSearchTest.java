/*
 * Tests full-text indexes on a library and XQuery full-text search with ftcontains over one stored
 * document. Before each test, openDatabase opens a federation through TestFederation, creates
 * database "db" in a committed transaction, then begins a second transaction and adds document d1
 * with a "summary" metadata entry. Every test works inside that open transaction, and close rolls
 * it back, so nothing a test adds is committed. The helpers keys, names and query turn index keys,
 * looked-up nodes and query results into strings. MemoryPlugin and MemoryIndex form an index
 * plugin whose postings live in a static map, which one test uses to check that a full-text index
 * is stored and queried through the plugin.
 */
package com.minetra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.channels.ReadableByteChannel;
import java.nio.channels.WritableByteChannel;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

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
import com.minetra.core.interfaces.MinetraSegmentIf;
import com.minetra.core.interfaces.MinetraSessionIf;
import com.minetra.dom.interfaces.MinetraDocumentIf;
import com.minetra.dom.interfaces.MinetraLibraryChildIf;
import com.minetra.dom.interfaces.MinetraLibraryIf;
import com.minetra.error.xquery.MinetraXQueryUnsupportedException;
import com.minetra.index.interfaces.MinetraIndexIf;
import com.minetra.index.interfaces.MinetraIndexKeyIteratorIf;
import com.minetra.index.interfaces.MinetraIndexListIf;
import com.minetra.plugin.interfaces.CompositePostingNode;
import com.minetra.plugin.interfaces.MinetraExternalIndexIf;
import com.minetra.plugin.interfaces.MinetraExternalIndexOptionsIf;
import com.minetra.plugin.interfaces.MinetraFullTextQueryIf;
import com.minetra.plugin.interfaces.MinetraIndexPluginConfigurationIf;
import com.minetra.plugin.interfaces.MinetraIndexPluginFactoryIf;
import com.minetra.plugin.interfaces.MinetraIndexPluginIf;
import com.minetra.plugin.interfaces.MinetraIndexPluginUtil;
import com.minetra.plugin.interfaces.MinetraIndexQueryIf;
import com.minetra.plugin.interfaces.MinetraIndexQueryResultIf;
import com.minetra.plugin.interfaces.MinetraIndexSessionIf;
import com.minetra.plugin.interfaces.MinetraReadonlyTransactionIf;
import com.minetra.query.interfaces.MinetraXQueryValueIf;

/** Full-text indexes of a library and full-text search, through the embedded API. */
public class FullTextSearchTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Every test is stopped after 60 seconds.
     */
    @Rule
    public Timeout timeout = Timeout.seconds(60);

    /**
     * Shared by setup, test and teardown; set anew before each test.
     */
    private MinetraDriverIf driver;
    private MinetraSessionIf session;

    /**
     * d1 holds two books: an English one titled "The Quick Brown Fox", whose note has "the" inside
     * a b element, and a Dutch one titled "Lazy dogs", whose note repeats "quick" three times. The
     * expected results of the tests rest on this text.
     */
    @Before
    public void openDatabase() throws Exception {
        driver = TestFederation.open(folder.getRoot(), "secret");
        session = TestFederation.superuser(driver, "secret");
        session.begin();
        session.getFederation().createDatabase("db", new File(folder.getRoot(), "db.dat").getPath());
        session.commit();
        session.begin();
        add("d1", "<shelf><book lang='en'><title>The Quick Brown Fox</title><note>jumps over <b>the</b> lazy dog"
                + "</note></book><book lang='nl'><title>Lazy dogs</title><note>quick quick quick</note></book></shelf>")
                .getMetadata().put("summary", "A Story of the Fox");
    }

    @After
    public void close() {
        // Rolling back discards everything the test added, indexes and documents alike.
        session.rollback();
        session.disconnect();
        driver.close();
    }

    /**
     * The root library is fetched again on each call rather than kept in a field.
     */
    private MinetraLibraryIf root() {
        return session.getFederation().getDatabase("db").getRoot();
    }

    /**
     * Parses the XML string, names the document, appends it to the root library, and returns it so
     * the caller can set its metadata.
     */
    private MinetraDocumentIf add(String name, String xml) {
        LSInput input = root().createLSInput();
        input.setStringData(xml);
        MinetraDocumentIf doc = root().createLSParser().parse(input);
        doc.setName(name);
        root().appendChild(doc);
        return doc;
    }

    private static List<String> keys(MinetraIndexIf index) {
        List<String> result = new ArrayList<String>();
        // Keys come in the iterator's order and are turned into text with String.valueOf.
        for (MinetraIndexKeyIteratorIf keys = index.getKeys(); keys.hasNext();) {
            result.add(String.valueOf(keys.next()));
        }
        return result;
    }

    /**
     * Joins the found nodes with commas: a library child such as a document gives its name, and
     * any other node its text content, so a title element shows as its title text.
     */
    private static String names(MinetraNodeIteratorIf nodes) {
        StringBuilder names = new StringBuilder();
        while (nodes.hasNext()) {
            Object node = nodes.next();
            names.append(names.length() == 0 ? "" : ",").append(node instanceof MinetraLibraryChildIf
                    ? ((MinetraLibraryChildIf) node).getName() : ((Node) node).getTextContent());
        }
        return names.toString();
    }

    /**
     * Runs the query with document d1 as its context and returns the string value of each result.
     */
    private List<String> query(String query) {
        List<String> result = new ArrayList<String>();
        for (MinetraXQueryValueIf value : root().get("d1").executeXQuery(query)) {
            result.add(value.asString());
        }
        return result;
    }

    @Test
    public void fullTextIndexesFollowTheirOptionsAndSearchScores() {
        MinetraIndexListIf list = root().getIndexList();
        // Options 0 keep each word as written: the keys of the two titles are the six words sorted
        // by character code, so capitalised words come before "dogs".
        MinetraIndexIf plain = list.addFullTextIndex("plain", null, "title", null, null, null, 0);
        // Lowercasing gives plain alphabetical order, and the English stop-word filter drops
        // "the", so five keys remain.
        MinetraIndexIf stopWords = list.addFullTextIndex("stop words", null, "title", null, null, null,
                MinetraIndexIf.FTI_SA_ADJUST_TO_LOWERCASE | MinetraIndexIf.FTI_SA_FILTER_ENGLISH_STOP_WORDS
                        | MinetraIndexIf.FTI_SUPPORT_SCORING);
        // These keys come from all the text under book, notes included, plus its attribute values,
        // which is where "en" and "nl" come from.
        MinetraIndexIf allText = list.addFullTextIndex("all text", null, "book", null, null, null,
                MinetraIndexIf.FTI_GET_ALL_TEXT | MinetraIndexIf.FTI_INCLUDE_ATTRIBUTES);
        // Keyed on the lang attribute of book, so there is one key per language.
        MinetraIndexIf attribute = list.addFullTextIndex("attribute", null, "book", null, "lang", null, 0);
        // This index uses the standard analyzer class named here, with leading-wildcard search
        // turned on.
        MinetraIndexIf wildcards = list.addFullTextIndex("wildcards", null, "title", null, null,
                "com.minetra.xquery.fts.MinetraStandardAnalyzer", MinetraIndexIf.FTI_LEADING_WILDCARD_SEARCH);
        // The summary "A Story of the Fox", lowercased and not stop-filtered, gives the five keys
        // checked below, "a", "of" and "the" among them.
        MinetraIndexIf metadata = list.addMetadataFullTextIndex("metadata", "summary", null,
                MinetraIndexIf.FTI_SA_ADJUST_TO_LOWERCASE);

        assertEquals(List.of("Brown", "Fox", "Lazy", "Quick", "The", "dogs"), keys(plain));
        assertEquals(List.of("brown", "dogs", "fox", "lazy", "quick"), keys(stopWords));
        assertTrue(keys(allText).containsAll(List.of("en", "nl", "jumps", "the", "The", "quick")));
        assertEquals("The Quick Brown Fox", names(stopWords.getNodesByKey("fox")));
        assertEquals(List.of("en", "nl"), keys(attribute));
        // leading wildcards are looked up through the rotations of the words
        assertTrue(keys(wildcards).containsAll(List.of("fox\0", "\0fox", "ox\0f", "x\0fo")));
        assertEquals(MinetraIndexIf.METADATA_FULL_TEXT_INDEX, metadata.getType());
        assertEquals(List.of("a", "fox", "of", "story", "the"), keys(metadata));
        // A metadata index finds the document itself, so names prints its name.
        assertEquals("d1", names(metadata.getNodesByKey("story")));

        // Adding d2 in the same transaction updates the indexes at once: "fox" now finds both
        // titles, d1's first, and "buch" finds d2.
        add("d2", "<shelf><book lang='de'><title>Ein Fox</title><note>x</note></book></shelf>")
                .getMetadata().put("summary", "Ein Buch");
        assertEquals("The Quick Brown Fox,Ein Fox", names(stopWords.getNodesByKey("fox")));
        assertEquals("d2", names(metadata.getNodesByKey("buch")));

        // full-text search from XQuery, with the scores of the matches
        assertEquals(List.of("en"), query("//book[title ftcontains 'fox']/string(@lang)"));
        // The inner double quotes make "brown fox" one phrase.
        assertEquals(List.of("en"), query("//book[title ftcontains '\"brown fox\"']/string(@lang)"));
        // The trailing asterisk matches "dogs" in the Dutch title, without the with wildcards
        // option.
        assertEquals(List.of("nl"), query("//book[title ftcontains 'dog*']/string(@lang)"));
        // "EN" finds the attribute value "en", so this search ignores case.
        assertEquals(List.of("en"), query("//book[@lang ftcontains 'EN']/string(@lang)"));
        // Any of the words may match: the Dutch note, with "quick" three times, must score above
        // the English note, which has "lazy" once.
        assertEquals(List.of("nl", "en"), query("for $b score $s in //book[note ftcontains 'quick lazy'] "
                + "order by $s descending return string($b/@lang)"));
        // Results come in document order: the English book has "Quick" once, in its title, and the
        // Dutch book has it three times, so the second score must be the larger.
        List<String> scores = query("for $b score $s in //book[. ftcontains 'quick'] return $s");
        assertTrue(scores.toString(), Double.parseDouble(scores.get(1)) > Double.parseDouble(scores.get(0)));
    }

    @Test
    public void fullTextSelectionsCombineWordsConnectivesAndPositions() {
        // Each row gives a selection and the space-joined languages it must find, and the
        // selection also serves as the failure message. Worked examples: in "The Quick Brown Fox",
        // "quick" and "fox" span three words, so window 3 matches and window 2 does not; one word
        // lies between them, so distance at most 1 matches and exactly 0 does not; "all" takes
        // "fox brown" as one phrase, so it fails where "all words" matches.
        String books = "//book[title ftcontains %s]/string(@lang)";
        String[][] cases = {
            {"'fox' ftand 'quick'", "en"}, {"'fox' ftand 'lazy'", ""}, {"('fox' ftor 'lazy')", "en nl"},
            {"'lazy' ftand ftnot 'fox'", "nl"}, {"ftnot 'fox'", "nl"}, {"'quick' not in 'quick brown' phrase", ""},
            {"'brown fox' phrase", "en"}, {"'fox brown' phrase", ""}, {"'fox brown' all words", "en"},
            {"'fox brown' all", ""}, {"'cat dogs' any word", "nl"}, {"{('cat', 'lazy dogs')} any", "nl"}, {"{('cat', 'lazy dogs')} all", ""},
            {"'quick' ftand 'fox' window 3 words", "en"}, {"'quick' ftand 'fox' window 2 words", ""},
            {"'quick' ftand 'fox' ordered", "en"}, {"'fox' ftand 'quick' ordered", ""},
            {"'quick' ftand 'fox' distance at most 1 words", "en"},
            {"'quick' ftand 'fox' distance exactly 0 words", ""}, {"'qu.*k' with wildcards", "en"},
        };
        for (String[] c : cases) {
            assertEquals(c[0], c[1], String.join(" ", query(String.format(books, c[0]))));
        }
        // "quick" or "dog" in the notes: the Dutch note, with three "quick", must rank above the
        // English note with its one "dog".
        assertEquals(List.of("nl", "en"), query("for $b score $s in //book[note ftcontains 'quick' ftor 'dog'] "
                + "order by $s descending return string($b/@lang)"));
    }

    @Test
    public void aWildcardMatchesSeveralWordsOfOneText() {
        // Brown and Fox in the first title, dogs in the second
        assertEquals(List.of("en", "nl"), query("//book[title ftcontains '.*o.*' with wildcards]/string(@lang)"));
    }

    @Test
    public void aWildcardRangeMatchesAtMostItsHighCount() {
        // Worked example: "dogs" needs two characters after "do", so {1,2} matches it and {0,1}
        // allows at most one and finds nothing.
        assertEquals(List.of("nl"), query("//book[title ftcontains 'do.{1,2}' with wildcards]/string(@lang)"));
        assertEquals(List.of(), query("//book[title ftcontains 'do.{0,1}' with wildcards]/string(@lang)"));
    }

    @Test
    public void letScoreBindsTheScoreOfTheMatch() {
        // The score is bound for every book, not only matching ones: the English title contains
        // "Fox", which gives a positive double, and the Dutch title does not, which gives false.
        assertEquals(List.of("true", "false"), query("for $b in //book let score $s := $b/title ftcontains 'fox' "
                + "return $s instance of xs:double and $s > 0"));
    }

    @Test
    public void fullTextMatchOptionsChooseTheAnalyzerAndNegationsJoinDisjunctions() {
        String books = "//book[title ftcontains %s]/string(@lang)";
        // The inner case option overrides the outer one. With default stop words, "a" may match
        // any word, here "The", so the phrase matches; without stop words it does not. A negation
        // joined with ftor also matches books that lack the negated word, which is how "nl" comes
        // in.
        String[][] cases = {
            {"'Fox' case sensitive", "en"}, {"'fox' case sensitive", ""}, {"('fox' case insensitive) case sensitive", "en"},
            {"'a quick brown' phrase with default stop words", "en"}, {"'a quick brown' phrase without stop words", ""},
            {"'brown' ftor ftnot 'fox'", "en nl"}, {"'lazy' ftand ('cat' ftor ftnot 'fox')", "nl"}, {"ftnot 'fox' ftand ftnot 'cat'", "nl"},
        };
        for (String[] c : cases) {
            assertEquals(c[0], c[1], String.join(" ", query(String.format(books, c[0]))));
        }
        // an index of lower-cased words cannot answer a case-sensitive search
        root().get("d1").getIndexList().addFullTextIndex("lower", null, "title", null, null, null,
                MinetraIndexIf.FTI_SA_ADJUST_TO_LOWERCASE | MinetraIndexIf.FTI_SUPPORT_PHRASES);
        assertEquals(List.of(), query("//title[. ftcontains 'fox' case sensitive]/string()"));
        // When a case-sensitive term is combined with ftand, this index cannot answer it, and the
        // query throws MinetraXQueryUnsupportedException instead of returning a result.
        assertThrows(MinetraXQueryUnsupportedException.class, () -> query(String.format(books, "'Fox' case sensitive ftand 'quick'")));
    }

    @Test
    public void anIndexPluginHoldsTheFullTextIndexOfTheList() {
        MinetraIndexPluginConfigurationIf plugin = new MemoryPlugin();
        // Registers the plugin with the federation and assigns it to the root library's index
        // list, so the full-text index added next is created through the plugin's session.
        MinetraIndexPluginUtil.getConfiguredIndexPlugins(session.getFederation()).add(plugin);
        MinetraIndexListIf list = root().getIndexList();
        MinetraIndexPluginUtil.setPlugin(list, plugin);
        MinetraIndexIf index = list.addFullTextIndex("in plugin", null, "title", null, null, null,
                MinetraIndexIf.FTI_SA_ADJUST_TO_LOWERCASE);
        // The map holds the index just created, so the first value is taken.
        MemoryIndex stored = MemoryPlugin.indexes.values().iterator().next();
        // The postings are the lowercased title words, with "the" kept because no stop-word filter
        // is set; the TreeMap keeps them in alphabetical order.
        assertEquals(List.of("brown", "dogs", "fox", "lazy", "quick", "the"), new ArrayList<String>(stored.postings.keySet()));
        // The index API lists the same keys, read through getKeysInRange, and its lookups go
        // through query.
        assertEquals(List.of("brown", "dogs", "fox", "lazy", "quick", "the"), keys(index));
        assertEquals("The Quick Brown Fox", names(index.getNodesByKey("fox")));
        assertEquals("memory", MinetraIndexPluginUtil.getPluginConfiguration(index).getName());
        // Removing the index reaches deleteIndex, which takes it out of the static map.
        list.removeIndex(index);
        assertEquals(Collections.emptyMap(), MemoryPlugin.indexes);
    }

    /** An index plugin that keeps the postings of its full-text indexes in memory. */
    public static final class MemoryPlugin
            implements MinetraIndexPluginFactoryIf, MinetraIndexPluginIf, MinetraIndexPluginConfigurationIf {
        /**
         * The indexes by name, shared by every session of the plugin and by
         * MemoryIndex.deleteIndex; it is static, so getInstance empties it and one test's entries
         * don't carry over.
         */
        static final Map<String, MemoryIndex> indexes = new HashMap<String, MemoryIndex>();

        public String getName() { return "memory"; }
        public String getFactoryClassname() { return MemoryPlugin.class.getName(); }

        public MinetraIndexPluginIf getInstance(String name) {
            indexes.clear();
            return this;
        }

        public MinetraIndexSessionIf createSession() {
            return new MinetraIndexSessionIf() {
                // Transactions do nothing here, so postings change as soon as entries are added or
                // removed.
                public void begin(long clientId, MinetraReadonlyTransactionIf readOnlyTransaction) { }
                public void rollback() { }
                public void commit() { }

                // Accepts only options that ask for the full-text value type, and names each index
                // by the current map size, so the first one is "index0"; that name is the id that
                // getIndex resolves later.
                public MinetraExternalIndexIf createIndex(long transactionId, MinetraExternalIndexOptionsIf options) {
                    assertEquals(List.of(MinetraExternalIndexIf.TYPE_FULL_TEXT), options.getValueTypeList());
                    MemoryIndex index = new MemoryIndex("index" + indexes.size());
                    indexes.put(index.getName(), index);
                    return index;
                }

                public void redoCreateIndex(long transId, MinetraExternalIndexOptionsIf options, String id) { }
                public MinetraExternalIndexIf getIndex(String id) { return indexes.get(id); }
            };
        }

        /**
         * Recovery, flushing, backup and restore hooks do no work here.
         */
        public long getOldestUnsavedLSN() { return -1; }
        public void startRecoveryRedo() { }
        public void endRecoveryRedo() { }
        public void flushAllData() { }
        public void shutdown() { }
        public void backupAll(WritableByteChannel out) { }
        public void restoreAll(ReadableByteChannel in) { }
        public void restoreIndex(ReadableByteChannel in) { }
        public void deleteAll() { }
    }

    /** The postings of one index: each word with the ids of the nodes that hold it. */
    static final class MemoryIndex implements MinetraExternalIndexIf {
        private final String name;
        /**
         * Sorted by word, with each word's node ids in a TreeSet, so ids are listed ascending and
         * a node added twice for one word is kept once.
         */
        final TreeMap<String, Set<Long>> postings = new TreeMap<String, Set<Long>>();

        MemoryIndex(String name) {
            this.name = name;
        }

        public String getName() { return name; }

        /**
         * Each value of the composite posting is a TextToken; a word gets its set the first time
         * it is seen, and the node id is then added to it.
         */
        public void addEntry(long transId, CompositePostingNode value, long nodeId) {
            for (Object token : value.getValues()) {
                String word = ((TextToken) token).getToken();
                if (!postings.containsKey(word)) {
                    postings.put(word, new TreeSet<Long>());
                }
                postings.get(word).add(nodeId);
            }
        }

        /**
         * Takes the node id out of each word's set, which relies on the word having been added
         * before.
         */
        public void removeEntry(long transId, CompositePostingNode value, long nodeId) {
            for (Object token : value.getValues()) {
                postings.get(((TextToken) token).getToken()).remove(nodeId);
            }
        }

        public OrderedBy getOrdering() { return OrderedBy.UNORDERED; }
        public boolean canRemoveByValue() { return false; }
        public long getStorageSize() { return 0; }

        /**
         * Reads only the first key, which is either a full-text term or a plain string; an unknown
         * word gives no items, and every match scores 1.
         */
        public MinetraIndexQueryResultIf query(MinetraIndexQueryIf query) {
            Object key = query.getKeys().get(0);
            String word = key instanceof MinetraFullTextQueryIf.Term ? ((MinetraFullTextQueryIf.Term) key).getToken()
                    : (String) key;
            final List<MinetraIndexQueryResultIf.Item> items = new ArrayList<MinetraIndexQueryResultIf.Item>();
            for (final long id : postings.containsKey(word) ? postings.get(word) : Collections.<Long>emptySet()) {
                items.add(new MinetraIndexQueryResultIf.Item() {
                    public long getValue() { return id; }
                    public double getScore() { return 1; }
                });
            }
            return new MinetraIndexQueryResultIf() {
                public Iterator<? extends Item> getItems() { return items.iterator(); }
            };
        }

        /**
         * Returns every word, each wrapped as a one-element key, in sorted order, whatever start,
         * end and options are given.
         */
        public Iterator<List<?>> getKeysInRange(List<?> start, List<?> end, Set<GetKeysOptions> options) {
            List<List<?>> keys = new ArrayList<List<?>>();
            for (String word : postings.keySet()) {
                keys.add(List.of(word));
            }
            return keys.iterator();
        }

        public long getNumberOfKeys() { return postings.size(); }
        public long getNumberOfValues() { return 0; }

        /**
         * Clears the postings but leaves the index in the plugin's map.
         */
        public void deleteAllEntries(long transId) {
            postings.clear();
        }

        /**
         * Removes the index from the plugin's map, which the plugin test checks is then empty.
         */
        public void deleteIndex(long transId) {
            MemoryPlugin.indexes.remove(name);
        }

        public void backupIndex(WritableByteChannel out) { }
        public void setSegmentState(MinetraSegmentIf.SegmentState newState) { }
    }
}
