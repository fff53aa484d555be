/*
 * Function definition that accepts exactly two arguments and is never updating. Its result is a
 * SequenceExpr.SequenceResult built from the argument functions with the ordered flag passed on,
 * and it declares zero or more items as its result type.
 */
package xDB_9_0_1;

public class SequenceFunction implements FunctionDefinition
{
    @Override
    public ResultSequence createResult(XQueryStackTraceElementImpl info, XQueryContext context, boolean ordered, AbstractFunction[] args)
    {
        return new SequenceExpr.SequenceResult(info, context, args, ordered);
    }

    @Override
    public boolean acceptsArgCount(int argc)
    {
        return argc == 2;
    }

    @Override
    public SequenceType getSignature()
    {
        return SequenceType.ITEM_ZERO_OR_MORE;
    }

    @Override
    public boolean isUpdating()
    {
        return false;
    }
}
