/*
 * Implements a two-argument string join: the first argument is a sequence of items declared with
 * schema type 318, the second a single atomic separator. The result is a single string computed on
 * demand. Each input item's string form is appended in order, with the separator placed only
 * between items.
 */
package xDB_9_0_1;

public class StringJoinFunction extends TypedFunction {

    private static final SequenceType[] argTypes = {
        SequenceType.ofSchemaTypeCardinality((short) 318, (short) 1),
        SequenceType.ATOMIC_ONE,
    };

    public boolean acceptsArgCount(int argCount) {
        return (argCount == 2);
    }

    public SequenceType getSignature() {
        return SequenceType.ofSchemaType((short) 318);
    }

    @Override
    public ResultSequence evaluate(XQueryStackTraceElementImpl info,
            final XQueryContext context,
            boolean ordered, final ResultSequence[] args) {
        return new SingleItemSequence(info, context) {
            @Override
            public Item computeItem() {
                // The separator is read once up front. Empty input gives an empty string; "a",
                // "b", "c" with "-" gives "a-b-c" with no leading or trailing separator.
                String separator = args[1].nextItem().asString();
                StringBuilder sb = new StringBuilder();
                Item val = args[0].nextItem();
                if (val != null) {
                    sb.append(val.asString());
                    for (val = args[0].nextItem(); val != null; val = args[0].nextItem()) {
                        sb.append(separator).append(val.asString());
                    }
                }
                return new StringAtomicValue(sb.toString());
            }
        };
    }

    @Override
    public SequenceType[] getArgumentTypes(int argCount) {
        return argTypes;
    }

}
