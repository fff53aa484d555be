/*
 * Implements op:is-same-node for two single nodes, giving one boolean.
 */
package xDB_9_0_1;

/**
 * op:is-same-node: whether both operands are the same node.
 */
public class IsSameNodeFunction extends FunctionCallExpr {
    private static final SequenceType[] ARG_TYPES = { SequenceType.NODE_ONE, SequenceType.NODE_ONE };

    public boolean acceptsArgCount(int nargs) {
        return nargs == 2;
    }

    @Override
    public Item compute(XQueryStackTraceElementImpl info, XQueryContext context, Item[] args) {
        // Nodes count as the same when their document-order comparison gives 0.
        return BooleanValue.of(DocumentOrder.compare(args[0], args[1]) == 0);
    }

    @Override
    public boolean acceptsNullArgs() {
        return true;
    }

    public SequenceType getSignature() {
        return SequenceType.BOOLEAN_ONE;
    }

    @Override
    public SequenceType[] getArgumentTypes(int argc) {
        return ARG_TYPES;
    }
}
