package com.minetra.xquery.fts;

import java.io.Reader;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.CharTokenizer;
import org.apache.lucene.analysis.LowerCaseFilter;
import org.apache.lucene.analysis.StopAnalyzer;
import org.apache.lucene.analysis.StopFilter;
import org.apache.lucene.analysis.TokenStream;

/**
 * The shared analyzer of full-text indexes and full-text search. It splits a text into words of
 * letters and digits, and keeps the wildcard characters of a query word inside the word. The
 * index options choose whether words are lower-cased and whether English stop words are left
 * out; a left-out word still takes its position, so phrases keep their distances.
 */
public class MinetraStandardAnalyzer extends Analyzer {

    /** Index option: words are lower-cased. */
    public static final int ADJUST_TO_LOWERCASE = 0x20000000;

    /** Index option: English stop words are left out. */
    public static final int FILTER_ENGLISH_STOP_WORDS = 0x40000000;

    private final boolean lowerCase;
    private final boolean filterStopWords;

    /**
     * The analyzer for texts searched without an index: words are lower-cased and no stop words
     * are left out.
     */
    public MinetraStandardAnalyzer() {
        this(ADJUST_TO_LOWERCASE);
    }

    /**
     * The analyzer an index with the given options uses.
     */
    public MinetraStandardAnalyzer(int options) {
        this.lowerCase = (options & ADJUST_TO_LOWERCASE) != 0;
        this.filterStopWords = (options & FILTER_ENGLISH_STOP_WORDS) != 0;
    }

    public boolean isLowerCase() {
        return lowerCase;
    }

    public boolean isFilterStopWords() {
        return filterStopWords;
    }

    @Override
    public TokenStream tokenStream(String fieldName, Reader reader) {
        TokenStream result = new WordTokenizer(reader);
        if (lowerCase) {
            result = new LowerCaseFilter(result);
        }
        if (filterStopWords) {
            result = new StopFilter(true, result, StopAnalyzer.ENGLISH_STOP_WORDS_SET, lowerCase);
        }
        return result;
    }

    /**
     * Words are runs of letters, digits, combining marks and surrogate pairs. The characters that
     * stand for wildcards in a query word (U+0001 to U+0004, U+FFFE and U+FFFF) and the digits of
     * a repeat range belong to the word too.
     */
    static final class WordTokenizer extends CharTokenizer {

        WordTokenizer(Reader input) {
            super(input);
        }

        @Override
        protected boolean isTokenChar(char c) {
            if (Character.isLetterOrDigit(c) || Character.isSurrogate(c)) {
                return true;
            }
            switch (Character.getType(c)) {
                case Character.NON_SPACING_MARK:
                case Character.COMBINING_SPACING_MARK:
                case Character.ENCLOSING_MARK:
                    return true;
                default:
                    break;
            }
            return (c >= '\u0001' && c <= '\u0004') || c == '\ufffe' || c == '\uffff';
        }
    }
}
