/*
 * Builds a lazy result sequence of the 1-based positions where an input sequence holds a value
 * equal to a search item. An optional third argument picks the collation. Each nextItem call pulls
 * input until the next match, so positions come out in input order.
 */
package xDB_9_0_1;

public class IndexOfFunction extends TypedFunction {

    /** Whether the atomic values are equal; values that cannot be compared are not. */
    static boolean equalValues(Item first, Item second, StringCollation collation) {
        try {
            // A type exception from compareValue, such as comparing a string with a number, counts
            // as a mismatch rather than failing the call.
            return first.compareValue(second, collation) == 0;
        } catch (com.minetra.error.xquery.MinetraXQueryTypeException incomparable) {
            return false;
        }
    }

    private static final SequenceType[] ARGUMENT_TYPES= new SequenceType[] { 
        SequenceType.ofSchemaTypeCardinality((short)348,(short)1), // 0

        SequenceType.ofSchemaType((short)348), // 1

        SequenceType.ATOMIC_ONE, // 2

    };

    public boolean acceptsArgCount(int argc) {
        return argc == 3 || argc == 2;
    }

    private static class IndexOfResult extends ResultSequence {
        private ResultSequence sequence;
        public StringCollation collation;
        public Item            searchItem;

        public IndexOfResult(XQueryStackTraceElementImpl info,XQueryContext context,ResultSequence[] args) {
            super(info,context);
            // The collation argument is read only when three arguments are present; otherwise null
            // reaches the comparison.
            if (args.length < 3) {
                collation= null;
            } else {
                Item value = args[2].computeItem();
                collation = XQueryCasts.collation(info,value,context);
            }
            sequence   = args[0];
            searchItem = args[1].computeItem();
            index      = 0;
		}

        public int index;

        @Override
        public Item nextItem() {
            Item value;
			do  {
				value= sequence.nextItem();
				if (value == null) return null;
				// index counts every item read, matched or not. For (a, b, a) searching a, the
				// calls return 1, then 3, then null.
				index ++;
			} while (!equalValues(searchItem, value, collation));
            return new IntegerValue(index);
		}

        // Result sequence info flags.
        @Override
        public int getProperties() {
            return 7;
        }
    }

    public SequenceType getSignature() {
        return SequenceType.ofSchemaType((short)305);
    }

    @Override
    public ResultSequence evaluate(XQueryStackTraceElementImpl info,XQueryContext context,boolean ordered,ResultSequence[] args) {
        return new IndexOfResult(info,context,args);
    }

    @Override
    public SequenceType[] getArgumentTypes(int nargs) {
        return ARGUMENT_TYPES;
    }
}
