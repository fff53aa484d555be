/*
 * Computes fn:sum or fn:avg over the atomized first argument, chosen by the constructor flag. The
 * first item seeds the running total, each later item is added with plus, and an item count
 * divides the total for an average. Empty input gives the empty sequence for avg, and for sum
 * either integer 0 or the item from an optional second argument.
 */
package xDB_9_0_1;

import com.minetra.error.xquery.MinetraXQueryErrorException;
import com.minetra.error.xquery.MinetraXQueryTypeException;

import java.math.BigInteger;

/**
 * Implements fn:sum and fn:avg.
 */
public class SumAvgFunction implements FunctionDefinition {
    private final boolean average;

    public SumAvgFunction(final boolean average) {
        this.average = average;
    }

    private String getFunctionName() {
        return average ? "fn:avg()" : "fn:sum()";
    }

    public ResultSequence createResult(final XQueryStackTraceElementImpl info, final XQueryContext context, final boolean ordered, final AbstractFunction[] args) {
        ResultSequence result = args[0].evaluate(context, false).atomize();
        // Counts items and starts at one because the first item is already taken as the seed.
        BigInteger n = BigInteger.ONE; //n=1
        Item sum = result.nextItem();
        if (sum != null) {
            if (!sum.isNumber()) {
                // A non-numeric seed is allowed only for these three type codes; code 347 becomes
                // a decimal through its double value, the other two pass unchanged, and any other
                // type raises FORG0006.
                switch (sum.getTypeCode()) {
                    case 347:
                        sum = new DecimalValue(sum.asDouble());
                        break;
                    case 345:
                        break;
                    case 346:
                        break;
                    default:
                        throw new MinetraXQueryTypeException(info, "FORG0006", getFunctionName() + " invoked on illegal argument: " + sum.getXQueryTypeName() + " argument must support addition.");
                }
            }
            Item next;
            while ((next = result.nextItem()) != null) {
                n = n.add(BigInteger.ONE);
                try {
                    sum = sum.plus(info, next); //do the addition
                } catch (MinetraXQueryTypeException e) {
                    throw new MinetraXQueryTypeException(info, "FORG0006", e, "Error in " + getFunctionName() + ": " + e.getMessage());
                }
            }
            // A single item is returned undivided; for items 2, 4 and 6, n is 3, sum is 12 and the
            // result is 12 divided by 3.
            if (average && !n.equals(BigInteger.ONE)) {
                return ResultFactory.singleton(info, sum.divide(info, new IntegerValue(n)));
            } else {
                return ResultFactory.singleton(info, sum);
            }
        } else {
            if (average) {
                return new EmptyNodeIterator(info);
            } else if (args.length<2) {
                return ResultFactory.singleton(info, new IntegerValue(0L));
            } else {
                ResultSequence zeroResultIt = args[1].evaluate(context, false).atomize();
                Item zero = zeroResultIt.nextItem();
                // A second item in the zero argument raises XPTY0004; an empty one passes on
                // whatever nextItem returned.
                if (zeroResultIt.nextItem()!=null) {
                    throw new MinetraXQueryErrorException(info, "XPTY0004", "invalid second argument to " + getFunctionName() + ": should be zero or one atomic values");
                } else {
                    return ResultFactory.singleton(info, zero);
                }
            }
        }
    }

    public boolean acceptsArgCount(final int i) {
        // avg takes exactly one argument; sum takes one or two.
        return (i == 1) || (!average && i == 2);
    }

    public SequenceType getSignature() {
        return SequenceType.ofSchemaType((short) 450);
    }

    public boolean isUpdating() {
        return false;
    }
}
