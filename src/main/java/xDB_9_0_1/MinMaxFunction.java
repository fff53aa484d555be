package xDB_9_0_1;

/**
 * fn:min (constructed with true) and fn:max (false): the smallest or largest atomic value of
 * the argument, compared with the collation given as second argument or the default one.
 * A NaN among numeric values makes the result NaN; the empty sequence gives the empty sequence.
 */
public class MinMaxFunction extends TypedFunction {
    private static final SequenceType[] ARG_TYPES = { SequenceType.ofSchemaTypeCardinality((short) 348, (short) 1),
            SequenceType.ofSchemaType((short) 318) };

    private final boolean min;

    public MinMaxFunction(boolean min) {
        this.min = min;
    }

    public boolean acceptsArgCount(int nargs) {
        return nargs == 1 || nargs == 2;
    }

    @Override
    public ResultSequence evaluate(XQueryStackTraceElementImpl info, XQueryContext context, boolean ordered, ResultSequence[] args) {
        StringCollation collator = XQueryCasts.collation(info, (args.length == 2) ? args[1].nextItem() : null, context);
        Item best = null;
        Item item;
        while ((item = args[0].nextItem()) != null) {
            if (item.getTypeCode() == 347) {
                // untyped values compare as doubles
                item = CastChecker.cast(item, (short) 303, null, info);
            }
            if (item.isNumber() && Double.isNaN(item.asDouble())) {
                // NaN wins over every other value.
                return ResultFactory.singleton(info, item);
            }
            if (best == null) {
                best = item;
                continue;
            }
            int cmp = item.compareValue(best, collator);
            if (min ? cmp < 0 : cmp > 0) {
                best = item;
            }
        }
        return ResultFactory.singleton(info, best);
    }

    public SequenceType getSignature() {
        return SequenceType.ofSchemaTypeCardinality((short) 348, (short) 3);
    }

    @Override
    public SequenceType[] getArgumentTypes(int argc) {
        return ARG_TYPES;
    }
}
