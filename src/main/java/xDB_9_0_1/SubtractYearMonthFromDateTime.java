/*
 * Subtracts the second argument from the first by delegating to the first item's minus method. It
 * accepts exactly two arguments and declares fixed argument and result types.
 */
package xDB_9_0_1;

public class SubtractYearMonthFromDateTime extends FunctionCallExpr
{
    private static final SequenceType[] signatures;
    
    static {
        signatures = new SequenceType[] { SequenceType.ofSchemaType((short)337), SequenceType.ofSchemaType((short)345) };
    }
    
    public boolean acceptsArgCount(final int n) {
        return n == 2;
    }
    
    @Override
    public Item compute(final XQueryStackTraceElementImpl staticInfo, final XQueryContext xQueryContext, final Item[] array) {
        return array[0].minus(staticInfo, array[1]);
    }
    
    public SequenceType getSignature() {
        return SequenceType.ofSchemaType((short)337);
    }
    
    @Override
    public SequenceType[] getArgumentTypes(final int n) {
        return SubtractYearMonthFromDateTime.signatures;
    }
}
