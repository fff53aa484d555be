/*
 * Built-in function taking exactly two string arguments and returning a boolean that tells whether
 * they are equal.
 */
package xDB_9_0_1;

/**
 * Function that tells whether two strings are equal.
 */
public class StringEqualsFunction extends FunctionCallExpr {
	private static final SequenceType[] argTypes = { SequenceType.ofSchemaTypeCardinality((short) 318, (short) 3),
			SequenceType.ofSchemaTypeCardinality((short) 318, (short) 3) };

	@Override
	public Item compute(final XQueryStackTraceElementImpl info, final XQueryContext context, final Item[] args) {
		// A missing argument gives a null result rather than false.
		if (args[0] == null || args[1] == null) {
			return null;
		}

		final String s1 = args[0].asString();
		final String s2 = args[1].asString();
		// String.equals compares exactly, character by character, so case and whitespace
		// differences make the result false.
		final boolean result = s1.equals(s2);
		return BooleanValue.of(result);
	}

	public boolean acceptsArgCount(final int argc) {
		return argc == 2;
	}

	public SequenceType getSignature() {
		return SequenceType.ofSchemaType((short) 301);
	}

	@Override
	public SequenceType[] getArgumentTypes(final int argc) {
		return StringEqualsFunction.argTypes;
	}
}
