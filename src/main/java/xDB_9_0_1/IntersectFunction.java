/*
 * Builds an IntersectExpr.IntersectResult over its two argument functions; acceptsArgCount refuses
 * any other argument count, and the result is typed as zero or more items.
 */
package xDB_9_0_1;

/**
 * The intersect function: evaluates the intersection of its two arguments.
 */
public class IntersectFunction implements FunctionDefinition {

    public ResultSequence createResult(XQueryStackTraceElementImpl position, XQueryContext context, boolean canLazy, AbstractFunction[] args) {
        ResultSequence res = new IntersectExpr.IntersectResult(position, context, args[0], args[1]);

        return res;
    }

    public boolean acceptsArgCount(int count) {
        return (count == 2);
    }

    public SequenceType getSignature() {
        return SequenceType.ITEM_ZERO_OR_MORE;
    }

    public boolean isUpdating() {
        return false;
    }
}
