/*
 * Built-in function that takes exactly one day-time duration and returns its whole seconds plus
 * the fractional nanoseconds as one decimal value.
 */
package xDB_9_0_1;

import java.math.BigDecimal;

/**
 * Returns the seconds of a day-time duration, including the fractional part.
 */
public class DurationSecondsFunction extends FunctionCallExpr {
	public boolean acceptsArgCount(final int nargs) {
		return nargs == 1;
	}

	@Override
	public Item compute(final XQueryStackTraceElementImpl info, final XQueryContext context, final Item[] args) {
		final DayTimeDuration v = args[0].asDayTimeDuration();
		final BigDecimal second = new BigDecimal(v.getSecond());
		final BigDecimal nanoSecond = new BigDecimal(v.getNanos());
		// movePointLeft(9) turns the nanoseconds into a fraction of a second, so 30 seconds and
		// 500000000 nanos give 30.5.
		return new DecimalValue(second.add(nanoSecond.movePointLeft(9)));
	}

	public SequenceType getSignature() {
		return SequenceType.ofSchemaTypeCardinality((short) 304, (short) 3);
	}

	private static final SequenceType[] argTypes = { SequenceType.ofSchemaTypeCardinality((short) 336, (short) 3) };

	@Override
	public SequenceType[] getArgumentTypes(final int argc) {
		return DurationSecondsFunction.argTypes;
	}
}
