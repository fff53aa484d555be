package xDB_9_0_1;

import java.util.ArrayList;
import java.util.List;

import org.apache.lucene.analysis.Analyzer;

/**
 * The words selection of XQuery full text (FTWords): the strings an expression gives, searched
 * as one phrase, or word by word or string by string, any or all of them, under the match
 * options of the selection and of the selections around it.
 */
public class WordsSelection extends SelectionPredicate {

    /** All strings together as one phrase. */
    public static final int PHRASE = 0;
    /** Any word of the strings. */
    public static final int ANY_WORD = 1;
    /** All words of the strings. */
    public static final int ALL_WORDS = 2;
    /** Any of the strings, each as a phrase. */
    public static final int ANY = 3;
    /** All of the strings, each as a phrase. */
    public static final int ALL = 4;

    private final AbstractFunction words;
    private final int anyAllOption;
    private final ExprOptions options;

    /**
     * @param words the expression that gives the strings to search for
     * @param anyAllOption one of PHRASE, ANY_WORD, ALL_WORDS, ANY and ALL
     * @param options the match options written on this selection
     */
    public WordsSelection(AbstractFunction words, int anyAllOption, ExprOptions options) {
        this.words = words;
        this.anyAllOption = anyAllOption;
        this.options = options != null ? options : ExprOptions.createEmpty();
    }

    @Override
    public Query toPositionalQuery(XQueryContext context, Analyzer analyzer, ExprOptions outerOptions) {
        // Filters count as this selection's own only when written on it, not when inherited.
        boolean isOwnPosFilter = options.getPositionalFilters() != null;
        ExprOptions finalOptions = outerOptions != null ? ExprOptions.merge(options, outerOptions, context) : options;
        Query query = TokenPositions.buildQueryWithOptions(analyzer, evaluateWords(context), anyAllOption,
                finalOptions.getPositionalFilters(), isOwnPosFilter);
        query.bindContext(context);
        return query;
    }

    @Override
    public boolean hasPositionalFilter() {
        return options.hasPositionalFilters();
    }

    private List<String> evaluateWords(XQueryContext context) {
        List<String> result = new ArrayList<String>();
        ResultSequence sequence = words.evaluate(context, false);
        Item item;
        while ((item = sequence.nextItem()) != null) {
            result.add(item.asString());
        }
        return result;
    }

    @Override
    public String toString() {
        return "words(" + words + ", " + anyAllOption + ")";
    }
}
