/*
 * Evaluates fn:exactly-one: the single argument is evaluated lazily inside a single-item sequence
 * and returned when it yields exactly one item. computeItem reads at most two items, raising
 * FORG0005 when the first read is null (empty input) or when a second item exists. It takes
 * exactly one argument, is not updating, and reports schema type 350 as its signature.
 */
package xDB_9_0_1;

import com.minetra.error.xquery.MinetraXQueryErrorException;

/**
 * Implementation of fn:exactly-one
 */
public class ExactlyOneFunction implements FunctionDefinition
{

    public ResultSequence createResult(final XQueryStackTraceElementImpl info,
            final XQueryContext context,
            final boolean ordered,
            final AbstractFunction[] args)
    {

        final AbstractFunction arg = args[0];

        return new SingleItemSequence(info, context)
        {

            @Override
            public Item computeItem()
            {
                ResultSequence result = arg.evaluate(context, false);
                Item value;
                // The second read only checks that no more items exist, so a long input is never
                // read in full.
                if ((value = result.nextItem()) == null)
                {
                    throw new MinetraXQueryErrorException(getInfo(), "FORG0005", "fn:exactly-one called with a sequence containing zero items");
                }
                if (result.nextItem() != null)
                {
                    throw new MinetraXQueryErrorException(getInfo(), "FORG0005", "fn:exactly-one called with a sequence containing more than one item");
                }
                return value;
            }
        };
    }

    public boolean acceptsArgCount(final int argc)
    {
        return argc == 1;
    }

    public SequenceType getSignature()
    {
        return SequenceType.ofSchemaType((short) 350);
    }

    public boolean isUpdating()
    {
        return false;
    }

}
