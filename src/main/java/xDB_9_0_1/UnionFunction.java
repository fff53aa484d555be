package xDB_9_0_1;

/**
 * op:union: the nodes of both operands without duplicates, in document order when the result is ordered.
 */
public class UnionFunction implements FunctionDefinition {
    public ResultSequence createResult(XQueryStackTraceElementImpl info, XQueryContext context, boolean ordered, AbstractFunction[] args) {
        return UnionExpr.create(info, context, ordered, args[0], args[1]);
    }

    public boolean acceptsArgCount(int argc) {
        return argc == 2;
    }

    public SequenceType getSignature() {
        return SequenceType.NODE_ZERO_OR_MORE;
    }


    public boolean isUpdating() {
        return false;
    }
}
