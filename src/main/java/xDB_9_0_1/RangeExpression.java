/*
 * Evaluates an XQuery range such as a to b as a lazy run of consecutive integers. ToSequenceResult
 * evaluates and type-checks both operands once, when it is built, and then hands out one
 * IntegerValue per nextItem call.
 */
package xDB_9_0_1;

/**
 * Supports xQuery's 'to' expression, creating a range of numbers.
 * 
 */
public class RangeExpression extends BinaryExpression
{
    
    public RangeExpression(XQueryStackTraceElementImpl info, AbstractFunction left,
            AbstractFunction right)
    {
        super(info, left, right);
    }

    
    @Override
    public ResultSequence evaluate(XQueryContext context, boolean createFreshNodes)
    {
        return new ToSequenceResult(info, context, lhs, rhs);
    }
    
    @Override
    public SequenceType getSignature()  {
       return SequenceType.ofSchemaTypeCardinality((short) 305, (short) 1);
    }
    

    public static class ToSequenceResult extends ResultSequence
    {

        private long current;
        private long end;
        private ResultSequence leftIter;
        private ResultSequence rightIter;


        public ToSequenceResult(XQueryStackTraceElementImpl info, XQueryContext context, AbstractFunction leftExpr, AbstractFunction rightExpr)
        {
            super(info, context);
            leftIter = leftExpr.evaluate(context, false)
                .checkType(info, "left hand value in 'to' expression", null, SequenceType.ofSchemaTypeCardinality((short) 305, (short) 3), true);
            rightIter = rightExpr.evaluate(context, false)
                .checkType(info, "right hand value in 'to' expression", null, SequenceType.ofSchemaTypeCardinality((short) 305, (short) 3), true);
            // computeItem takes each operand's single item; null from either one selects the
            // empty-range branch below.
            Item leftValue = leftIter.computeItem();
            Item rightValue = rightIter.computeItem();
            if (leftValue != null && rightValue != null)
            {
                current = leftValue.asLong();
                end = rightValue.asLong();
            } 
            else
            {
                // an empty operand yields an empty range
                current = 1L;
                end = 0;
            }
        }


        @Override
        public Item nextItem()
        {
            // Yields current and then advances it, so 3 to 5 gives 3, 4, 5 and then null, while 5
            // to 3 gives nothing.
            if (current>end) {
                return null;
            }
            long result = current++;
            return new IntegerValue(result);
        }


        @Override
        public long getCount()
        {
            // Counts the items still to come: for 3 to 5 it is 3 before any nextItem and 2 after
            // one. The empty-range setting of 1 and 0 gives 0.
            return Math.max(end-current + 1, 0);
        }


        @Override
        public int getProperties()
        {
            return 7;
        }

    }

}
