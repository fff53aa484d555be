/*
 * Built-in function taking exactly two arguments. compute adds the second argument to the first by
 * calling plus on the first item. The declared argument and result types are fixed schema type
 * codes, and the result has the same code as the first argument.
 */
package xDB_9_0_1;

public class AddYearMonthToDate extends FunctionCallExpr
{
    private static final SequenceType[] ARG_TYPES = { SequenceType.ofSchemaType((short) 339),
            SequenceType.ofSchemaType((short) 345) };

    public AddYearMonthToDate()
    {
    }

    public boolean acceptsArgCount(final int nargs)
    {
        return nargs == 2;
    }

    @Override
    public Item compute(final XQueryStackTraceElementImpl info, final XQueryContext context, final Item[] args)
    {
        return args[0].plus(info, args[1]);
    }

    public SequenceType getSignature()
    {
        return SequenceType.ofSchemaType((short) 339);
    }

    @Override
    public SequenceType[] getArgumentTypes(final int argc)
    {
        return ARG_TYPES;
    }
}
