package xDB_9_0_1;

/**
 * op:except: the nodes of the first operand that the second does not contain.
 */
public class ExceptFunction implements FunctionDefinition {
    public ResultSequence createResult(XQueryStackTraceElementImpl info, XQueryContext context, boolean ordered, AbstractFunction[] args) {
        return NodeSorter.sort(info, context, ordered, new ExceptExpression.ExceptResult(info, context, args[0], args[1]));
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
