/*
 * Compares two argument sequences pairwise with Item.equals and returns a single boolean result.
 * If either sequence has no first item, an empty iterator is returned instead. All comparison
 * happens eagerly here, so the boolean is fixed before the result is returned.
 */
package xDB_9_0_1;

/**
 * compares two sequences item by item; the result is empty if either sequence is empty
 */
public class SequenceEqualFunction implements FunctionDefinition
{
    public ResultSequence createResult(final XQueryStackTraceElementImpl info, final XQueryContext context, final boolean ordered,
            final AbstractFunction[] args)
    {
        final ResultSequence arg0 = args[0].evaluate(context,true);
        Item nextItem = arg0.nextItem();
        if(nextItem == null)
        {
            // When the first sequence is empty, the second argument is never evaluated.
            return new EmptyNodeIterator(info);
        }
        final ResultSequence arg1 = args[1].evaluate(context, true);
        Item arg1Item = arg1.nextItem();
        if(arg1Item == null)
        {
            return new EmptyNodeIterator(info);
        }
        while(nextItem != null && nextItem.equals(arg1Item))
        {
            nextItem =  arg0.nextItem();
            arg1Item = arg1.nextItem();
        }
        
        // The result is true only if both sequences run out on the same step. For example, (1,2)
        // against (1,2,3) stops with the second sequence still holding 3.
        final boolean result = nextItem == null && arg1Item == null;
        return new BooleanResult(info, context){
            @Override
            public boolean getBooleanValue() {
                return result;
            }};
    }

    public boolean acceptsArgCount(final int argc)
    {
        return argc == 2;
    }


    public boolean isUpdating()
    {
        return false;
    }

    public SequenceType getSignature()
    {
        return SequenceType.ofSchemaType((short) 301);
    }
}
