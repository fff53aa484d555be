package xDB_9_0_1;

import com.minetra.error.xquery.MinetraXQueryTypeException;
import com.minetra.query.interfaces.MinetraXQueryValueIf;

import java.util.Iterator;

/** The minetra:evaluate function. */
public class EvaluateFunction implements FunctionDefinition {

    public ResultSequence createResult(XQueryStackTraceElementImpl info, XQueryContext context, boolean ordered,
                                   AbstractFunction[] args) {
        // The query runs here, when the result is built, not on the first nextItem.
        return new MinetraEvaluateResult(info, context, args);
    }

    public boolean acceptsArgCount(int argc) {
        // minetra:evaluate takes exactly one argument.
        return argc == 1;
    }

    private static class MinetraEvaluateResult extends ResultSequence {
        private AbstractFunction argument;
        private ResultSequence argResult;
        private Iterator<? extends MinetraXQueryValueIf> queryResults;

        public MinetraEvaluateResult(XQueryStackTraceElementImpl info, XQueryContext context, AbstractFunction[] args) {
            super(info, context);
            argument = args[0];
            // Only the first item is used as the query text. Any further items are ignored.
            argResult = argument.evaluate(context,true); // Argument must be ordered
            final Item value = argResult.computeItem();
            if (value == null)
                throw new MinetraXQueryTypeException(info, "XPTY0004", "empty sequence as argument in minetra:evaluate call");
            final String query = value.asString();
            // The inner query constructs its nodes in the caller's document for them, if any.
            queryResults = context.getLibrary().executeXQuery(query, context.getEvalState().getCreationDocument());
        }

        @Override
        public Item nextItem() {
            if (queryResults.hasNext())
                return (Item) queryResults.next();
            return null;
        }

        // we can't count this value, because we don't really evaluate it.
        @Override
        public int getSizeHint() {
            // Returns 0 no matter how many items nextItem yields.
            return 0;
        }
    }

    public SequenceType getSignature() {
        return SequenceType.ITEM_ZERO_OR_MORE;
    }

    /** evaluate can be assumed to be non updating (for this query). */
    public boolean isUpdating() {
        return false;
    }
}
