package xDB_9_0_1;

/**
 * fn:distinct-nodes: the nodes of the argument, each returned once, at its first occurrence.
 */
public class DistinctNodesFunction implements FunctionDefinition {
    public ResultSequence createResult(XQueryStackTraceElementImpl info, XQueryContext context, boolean ordered, AbstractFunction[] args) {
        return new DistinctIterator(info, context, args[0].evaluate(context, ordered));
    }

    public boolean acceptsArgCount(int argc) {
        return argc == 1;
    }

    public SequenceType getSignature() {
        return SequenceType.NODE_ZERO_OR_MORE;
    }


    public boolean isUpdating() {
        return false;
    }
}
