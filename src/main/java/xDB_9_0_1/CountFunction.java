/*
 * Defines a function of exactly one argument whose result is a single integer item holding the
 * count its argument computes with evaluateCount; the count is taken only when computeItem runs.
 */
package xDB_9_0_1;

public class CountFunction implements FunctionDefinition {

	public ResultSequence createResult(final XQueryStackTraceElementImpl info, final XQueryContext context, final boolean ordered, final AbstractFunction[] args) {
		final AbstractFunction arg = args[0];

		return new SingleItemSequence(info, context) {
			@Override
			public Item computeItem() {
				return new IntegerValue(arg.evaluateCount(context));
			}
		};
	}

	public boolean acceptsArgCount(int i) {
		return i == 1;
	}

	public SequenceType getSignature() {
		return SequenceType.ofSchemaType((short) 305);
	}

	public boolean isUpdating() {
		return false;
	}
}
