/*
 * Computes the prefix of a single QName argument: compute casts the first argument to a QNameValue
 * and wraps its prefix in a StringAtomicValue, while acceptsArgCount and getArgumentTypes describe
 * the one-argument signature.
 */
package xDB_9_0_1;

/**
 * Returns the prefix of a QName, or null if it has none.
 */
public class PrefixFunction extends FunctionCallExpr {

    private static final SequenceType[] argTypes = new SequenceType[] { SequenceType.ofSchemaTypeCardinality((short) 332,
            (short) 3) };

    @Override
    public Item compute(final XQueryStackTraceElementImpl info, final XQueryContext context, final Item[] arguments) {
        final QNameValue qname = (QNameValue) arguments[0];
        final String prefix = qname.getPrefix();
        // An empty prefix gives null rather than an empty string value.
        if (prefix.length() == 0) {
            return null;
        } else {
            return new StringAtomicValue(prefix);
        }
    }

    public boolean acceptsArgCount(final int argc) {
        return argc == 1;
    }

    public SequenceType getSignature() {
        return SequenceType.ofSchemaTypeCardinality((short) 318, (short) 3);
    }

    @Override
    public SequenceType[] getArgumentTypes(int argc) {
        // The same array is returned whatever argc is; acceptsArgCount is what limits calls to one
        // argument.
        return argTypes;
    }

}
