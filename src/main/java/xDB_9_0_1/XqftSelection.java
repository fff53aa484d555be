package xDB_9_0_1;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import org.apache.lucene.analysis.Analyzer;

import com.minetra.error.xquery.MinetraXQueryUnsupportedException;
import com.minetra.xquery.fts.MinetraStandardAnalyzer;

/**
 * A full-text selection of ftcontains: the words of an expression with their any, all or phrase
 * option, or ftor, ftand, not in and ftnot over other selections, with the positional filters
 * (ordered, window, distance) and the match options (wildcards, case, stop words) that apply to it.
 */
public final class XqftSelection extends SelectionPredicate {

    /** The kinds of selection, numbered by the tokens of their keywords. */
    public static final int OR = 228;
    public static final int AND = 229;
    public static final int MILD_NOT = 230;
    public static final int NOT = 231;
    public static final int WORDS = 232;

    private final int kind;
    private final List<XqftSelection> operands;
    private final AbstractFunction words;
    /** The option as TokenPositions.buildQueryWithOptions takes it: 0 phrase, 1 any word, 2 all words, 3 any, 4 all. */
    private final int anyAllOption;
    private final List<Pair<Integer, Object>> filters = new ArrayList<Pair<Integer, Object>>();
    private boolean wildcards;
    /** The case and stop word options, or null where none is given. */
    private Boolean caseSensitive;
    private Boolean stopWords;

    private XqftSelection(int kind, List<XqftSelection> operands, AbstractFunction words, int anyAllOption) {
        this.kind = kind;
        this.operands = operands;
        this.words = words;
        this.anyAllOption = anyAllOption;
    }

    /** The words of the expression; option is "any", "any word", "all", "all words" or "phrase". */
    public static XqftSelection words(AbstractFunction words, String option) {
        int anyAll = "phrase".equals(option) ? 0 : "any word".equals(option) ? 1 : "all words".equals(option) ? 2
                : "all".equals(option) ? 4 : 3;
        return new XqftSelection(WORDS, Collections.<XqftSelection>emptyList(), words, anyAll);
    }

    /**
     * A selection of the kind (OR, AND, MILD_NOT or NOT) over the operands. A disjunction with
     * negations, or a conjunction of negations alone, is taken as the negation of the other
     * connective over its operands negated, since a negation matches only as a prohibited clause
     * of a conjunction with a positive one or as the whole selection.
     */
    public static XqftSelection combine(int kind, List<XqftSelection> operands) {
        if (kind == OR ? operands.stream().anyMatch(operand -> operand.kind == NOT)
                : kind == AND && operands.stream().allMatch(operand -> operand.kind == NOT)) {
            List<XqftSelection> negated = new ArrayList<XqftSelection>();
            for (XqftSelection operand : operands) {
                negated.add(operand.kind == NOT ? operand.operands.get(0) : combine(NOT, List.of(operand)));
            }
            return combine(NOT, List.of(combine(kind == OR ? AND : OR, negated)));
        }
        return new XqftSelection(kind, operands, null, 0);
    }

    public int getKind() {
        return kind;
    }

    public XqftSelection getOperand(int i) {
        return operands.get(i);
    }

    /** Words of this selection are matched with wildcards (with wildcards). */
    public void setWildcards() {
        wildcards = true;
        for (XqftSelection operand : operands) {
            operand.setWildcards();
        }
    }

    /** Words are matched case sensitively or not, where an inner option does not say otherwise. */
    public void setCaseSensitive(boolean sensitive) {
        if (caseSensitive == null) {
            caseSensitive = sensitive;
        }
        for (XqftSelection operand : operands) {
            operand.setCaseSensitive(sensitive);
        }
    }

    /** The English stop words are left out or not, where an inner option does not say otherwise. */
    public void setStopWords(boolean leftOut) {
        if (stopWords == null) {
            stopWords = leftOut;
        }
        for (XqftSelection operand : operands) {
            operand.setStopWords(leftOut);
        }
    }

    /**
     * The options of the analyzer that the case and stop word options of the words ask for, or
     * null where no word has such an option. The text is analyzed once for the whole selection,
     * so its words must agree.
     */
    public Integer getAnalyzerOptions() {
        if (kind == WORDS) {
            return caseSensitive == null && stopWords == null ? null
                    : (Boolean.TRUE.equals(caseSensitive) ? 0 : MinetraStandardAnalyzer.ADJUST_TO_LOWERCASE)
                            | (Boolean.TRUE.equals(stopWords) ? MinetraStandardAnalyzer.FILTER_ENGLISH_STOP_WORDS : 0);
        }
        Integer result = operands.get(0).getAnalyzerOptions();
        for (XqftSelection operand : operands) {
            if (!Objects.equals(result, operand.getAnalyzerOptions())) {
                throw new MinetraXQueryUnsupportedException(null,
                        "case and stop word options that differ within one full-text selection are not supported");
            }
        }
        return result;
    }

    /** The matches must come in the order of the selection (ordered). */
    public void addOrdered() {
        filters.add(new Pair<Integer, Object>(4, Boolean.TRUE));
    }

    /** The matches must lie in a window of the number of words. */
    public void addWindow(AbstractFunction size) {
        filters.add(new Pair<Integer, Object>(5, size));
    }

    /** The matches must lie the number of words apart: exactly min, or at least min and at most max. */
    public void addDistance(AbstractFunction min, AbstractFunction max, boolean exactly) {
        filters.add(new Pair<Integer, Object>(6, new ExprOptions.DistanceOption(min, max, exactly)));
    }

    @Override
    public Query compile(XQueryContext context, Analyzer analyzer, ExprOptions options) {
        return compile(context, analyzer, (ExprOptions.PositionalFiltersOption) null);
    }

    private Query compile(XQueryContext context, Analyzer analyzer, ExprOptions.PositionalFiltersOption outer) {
        ExprOptions.PositionalFiltersOption own = filters.isEmpty() ? outer
                : ExprOptions.PositionalFiltersOption.calculate(new ExprOptions.PositionalFiltersOption(filters, false), context);
        switch (kind) {
        case WORDS: {
            List<String> strings = new ArrayList<String>();
            ResultSequence values = words.evaluate(context, false);
            for (Item value = values.nextItem(); value != null; value = values.nextItem()) {
                String text = value.asString();
                strings.add(wildcards && text.length() > 0 ? TokenPositions.translateRegex(text) : text);
            }
            return TokenPositions.buildQueryWithOptions(analyzer, strings, anyAllOption, own, own != null);
        }
        case AND: {
            // the words of a conjunction under a positional filter must match together within it
            if (own != null) {
                List<IndexedValueSource> parts = new ArrayList<IndexedValueSource>();
                for (XqftSelection operand : operands) {
                    Query part = operand.compile(context, analyzer, (ExprOptions.PositionalFiltersOption) null);
                    if (!(part instanceof IndexedValueSource)) {
                        return conjunction(context, analyzer, own);
                    }
                    parts.add((IndexedValueSource) part);
                }
                return new PositionalFilterQuery(parts, own, true);
            }
            return conjunction(context, analyzer, null);
        }
        case OR: {
            CompoundQuery query = new CompoundQuery();
            for (XqftSelection operand : operands) {
                query.addQuery(operand.compile(context, analyzer, own), false, false);
            }
            return query.build();
        }
        case MILD_NOT: {
            CompoundQuery query = new CompoundQuery();
            query.addQuery(operands.get(0).compile(context, analyzer, own), true, false);
            query.addQuery(operands.get(1).compile(context, analyzer, own), false, true);
            return query;
        }
        default: {
            // on its own a negation matches nothing here; a conjunction takes it as a prohibited
            // clause, and ftcontains inverts a negation that makes up the whole selection
            CompoundQuery query = new CompoundQuery();
            query.addQuery(operands.get(0).compile(context, analyzer, own), false, true);
            return query;
        }
        }
    }

    private Query conjunction(XQueryContext context, Analyzer analyzer, ExprOptions.PositionalFiltersOption own) {
        CompoundQuery query = new CompoundQuery();
        for (XqftSelection operand : operands) {
            XqftSelection positive = operand.kind == NOT ? operand.operands.get(0) : operand;
            query.addQuery(positive.compile(context, analyzer, own), operand.kind != NOT, operand.kind == NOT);
        }
        return query.build();
    }
}
