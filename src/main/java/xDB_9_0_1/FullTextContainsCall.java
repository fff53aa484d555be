package xDB_9_0_1;

public class FullTextContainsCall extends AbstractFunction {
	
	private final AbstractFunction searchOperand;
	private final AbstractFunction queryOperand;
	private final AbstractFunction optionsOperand;
	
	public FullTextContainsCall(XQueryStackTraceElementImpl info, AbstractFunction e1,
			AbstractFunction e2, AbstractFunction e3) {
		super(info);
		searchOperand = e1;
		queryOperand = e2;
		optionsOperand = e3;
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
	
	public static boolean matches(Item v1, Item v2, String analyzerClassName, String conjunction, String options,
			XQueryContext context
			) {
		String text;
		if (v1.isNode()) {
		  // For nodes, attribute text is included in the string value only when the options ask
		  // for it.
		  boolean lookInAttributes = FullTextSearch.hasIncludeAttrs(options);
			text = ((Node3) v1).stringValue(true, lookInAttributes);
		} else {
			text = v1.asString();
		}
		String queryString = v2.asString();
		return FullTextSearch.matches(text, queryString,
				analyzerClassName, conjunction, options, context);
	}
    private class FtsResult extends BooleanResult {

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
            // The conjunction setting is read again on each evaluation.
            String conjunction = FullTextContainsCall.getInfo(FullTextContainsCall.this)
                    .getSettings().getString(context, 9);
            searchResult = getSearchOperand(FullTextContainsCall.this).evaluate(context,false);
            Item v1;
            while ((v1 = searchResult.nextItem()) != null) {
                // The query operand is evaluated anew for each search item, so every search item
                // is tested against the full query sequence. The method returns true on the first
                // match; an empty search or query sequence gives false.
                queryResult = getQueryOperand(FullTextContainsCall.this).evaluate(context,false);
                Item v2;
                while ((v2 = queryResult.nextItem()) != null) {
                    if (FullTextContainsCall.matches(v1, v2, analyzerClassName, conjunction, options, context)) {
                        return true;
                    }
                }
            }
            return false;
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
