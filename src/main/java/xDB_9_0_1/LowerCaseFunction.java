/*
 * Implements a one-argument XQuery function: the argument-count check admits only one argument,
 * and compute turns that argument's string into a lower-case string value.
 */
package xDB_9_0_1;

/**
 * fn:lower-case: the argument with every character mapped to lower case; the empty sequence gives "".
 */
public class LowerCaseFunction extends FunctionCallExpr {
    private static final SequenceType[] ARG_TYPES = { SequenceType.ofSchemaTypeCardinality((short) 318, (short) 3) };

    public boolean acceptsArgCount(int nargs) {
        return nargs == 1;
    }

    @Override
    public Item compute(XQueryStackTraceElementImpl info, XQueryContext context, Item[] args) {
        // String.toLowerCase() without arguments uses the JVM's default locale, so some letters
        // may map differently on hosts with different locales.
        return new StringAtomicValue(args[0] == null ? "" : args[0].asString().toLowerCase());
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
