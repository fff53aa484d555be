package xDB_9_0_1;

import org.apache.lucene.analysis.Analyzer;

import com.minetra.xquery.fts.MinetraStandardAnalyzer;

public class FullTextContainsCall extends AbstractFunction {
	
	private final AbstractFunction searchOperand;
	private final AbstractFunction queryOperand;
	private final AbstractFunction optionsOperand;
	/** The full-text selection, in place of a query string, or null. */
	private final XqftSelection selection;
	
	public FullTextContainsCall(XQueryStackTraceElementImpl info, AbstractFunction e1,
			AbstractFunction e2, AbstractFunction e3) {
		super(info);
		searchOperand = e1;
		queryOperand = e2;
		optionsOperand = e3;
		selection = null;
	}

	/** E ftcontains a full-text selection. */
	public FullTextContainsCall(XQueryStackTraceElementImpl info, AbstractFunction e1, XqftSelection selection) {
		super(info);
		searchOperand = e1;
		queryOperand = null;
		optionsOperand = null;
		this.selection = selection;
	}

	@Override
	public ResultSequence evaluate(XQueryContext contex, boolean ordered) {
		// The options operand is evaluated when the result is created. The search and query
		// operands are evaluated only when the boolean value is asked for.
		return new FtsResult(info, contex);
	}
	@Override
	public SequenceType getSignature() {
		return SequenceType.ofSchemaType((short) 301);
	}
	
	/**
	 * The score of the text of the item for the query of the other, or -1 when it does not match.
	 */
	public static double score(Item v1, Item v2, String analyzerClassName, String conjunction, String options,
			XQueryContext context
			) {
		String queryString = v2.asString();
		return FullTextSearch.score(textOf(v1, options), queryString,
				analyzerClassName, conjunction, options, context);
	}

	private static String textOf(Item v1, String options) {
		if (v1.isNode()) {
		  // For nodes, attribute text is included in the string value only when the options ask
		  // for it.
		  boolean lookInAttributes = FullTextSearch.hasIncludeAttrs(options);
			return ((StoredNode) v1).stringValue(true, lookInAttributes);
		}
		return v1.asString();
	}

    /**
     * The boolean of the match; a match carries its score, which a filter gives the items it
     * keeps.
     */
    private class FtsResult extends SingleItemSequence {

        private ResultSequence searchResult;

        private ResultSequence queryResult;

        public FtsResult(XQueryStackTraceElementImpl info, XQueryContext context) {
            super(info, context);
            if (getOptionsOperand(FullTextContainsCall.this) != null) {
                ResultSequence optsRes = getOptionsOperand(FullTextContainsCall.this).evaluate(context,
                        true);
                Item opts = optsRes.computeItem();
                // A null options item is treated the same as having no options operand.
                if (opts != null) {
                    options = opts.toString();
                } else {
                    // no options
                    options = null;
                }
            } else {
                // no options
                options = null;
            }
        }

        /**
         * Instance initializers run after super(), so context is already set here and before the
         * constructor body below.
         */
        private final String analyzerClassName = FullTextContainsCall.this.getSetting().getString(context, 4);

        private final String options;

        @Override
        public boolean getBooleanValue() {
            return bestScore() != -1;
        }

        @Override
        public Item computeItem() {
            double score = bestScore();
            return score == -1 ? BooleanValue.of(false) : BooleanValue.of(true).withScore(score);
        }

        private double bestScore() {
            double best = -1;
            // The conjunction setting is read again on each evaluation.
            String conjunction = FullTextContainsCall.getInfo(FullTextContainsCall.this)
                    .getSettings().getString(context, 9);
            searchResult = getSearchOperand(FullTextContainsCall.this).evaluate(context,false);
            Item v1;
            if (selection != null) {
                // the case and stop word options of the selection choose the analyzer of text and words
                Integer analyzerOptions = selection.getAnalyzerOptions();
                Analyzer analyzer = analyzerOptions != null ? new MinetraStandardAnalyzer(analyzerOptions)
                        : FullTextSearch.createAnalyzer(null, analyzerClassName, null, context.getSession());
                // a negation that makes up the whole selection matches where its operand does not
                boolean negation = selection.getKind() == XqftSelection.NOT;
                Query query = (negation ? selection.getOperand(0) : selection).compile(context, analyzer,
                        ExprOptions.createEmpty());
                query.bindContext(context);
                query.setCalculateScores(true);
                while ((v1 = searchResult.nextItem()) != null) {
                    double score = FullTextSearch.score(textOf(v1, null), query, analyzer);
                    best = Math.max(best, negation ? (score == -1 ? 1 : -1) : score);
                }
                return best;
            }
            while ((v1 = searchResult.nextItem()) != null) {
                // The query operand is evaluated anew for each search item, so every search item
                // is tested against the full query sequence. The best score counts; an empty
                // search or query sequence gives no match.
                queryResult = getQueryOperand(FullTextContainsCall.this).evaluate(context,false);
                Item v2;
                while ((v2 = queryResult.nextItem()) != null) {
                    best = Math.max(best, FullTextContainsCall.score(v1, v2, analyzerClassName, conjunction, options, context));
                }
            }
            return best;
        }

    }

    /**
     * Static accessors let the inner result class read the private operands.
     */
    public static AbstractFunction getOptionsOperand(
            FullTextContainsCall fullTextContainsCall) {
        return fullTextContainsCall.optionsOperand;
    }

    public static XQueryStackTraceElementImpl getInfo(FullTextContainsCall fullTextContainsCall) {
        return fullTextContainsCall.info;
    }

    public static AbstractFunction getSearchOperand(FullTextContainsCall fullTextContainsCall) {
        return fullTextContainsCall.searchOperand;
    }

    public static AbstractFunction getQueryOperand(FullTextContainsCall fullTextContainsCall) {
        return fullTextContainsCall.queryOperand;
    }

	

}
