package xDB_9_0_1;

/**
 * fn:substring-after: the part of the source after the first occurrence of the search string, or "" when it does not occur.
 */
public class FnSubstringAfter extends FunctionCallExpr {
    private static final SequenceType[] ARG_TYPES = { SequenceType.ofSchemaTypeCardinality((short) 318, (short) 3), SequenceType.ofSchemaTypeCardinality((short) 318, (short) 3), SequenceType.ofSchemaType((short) 318) };

    public boolean acceptsArgCount(int nargs) {
        return nargs == 2 || nargs == 3;
    }

    @Override
    public Item compute(XQueryStackTraceElementImpl info, XQueryContext context, Item[] args) {
        // A null argument counts as the empty string. An empty search string returns the whole
        // source before any collation is looked up.
        String source = args[0] == null ? "" : args[0].asString();
        String searchString = args[1] == null ? "" : args[1].asString();
        if (searchString.length() == 0) {
            return new StringAtomicValue(source);
        }
        StringCollation collator = XQueryCasts.collation(info, args.length == 3 ? args[2] : null, context);
        String result = "";
        if (collator == null) {
            int index = source.indexOf(searchString);
            if (index != -1) {
                result = source.substring(index + searchString.length());
            }
        } else {
            result = collator.max(source, searchString);
        }
        return new StringAtomicValue(result);
    }

    @Override
    public boolean acceptsNullArgs() {
        return false;
    }

    public SequenceType getSignature() {
        return SequenceType.ofSchemaType((short) 318);
    }

    @Override
    public SequenceType[] getArgumentTypes(int argc) {
        return ARG_TYPES;
    }
}
