package xDB_9_0_1;

import java.math.BigDecimal;

/**
 * fn:seconds-from-dateTime
 */
public class FnSecondsFromDateTime extends FunctionCallExpr {
	/**
	 * @return <code>true</code> if <code>nargs == 1</code>
	 */
	public boolean acceptsArgCount(int nargs) {
		return nargs == 1;
	}

	/**
	 * @return <code>DecimalValue</code> the seconds component of the argument, including the fractional part.
	 */
	@Override
	public Item compute(XQueryStackTraceElementImpl info, XQueryContext context, Item[] args) {
		DateTimeKey v = args[0].asDateTime();
		// BigDecimal keeps the sum exact, so 5 seconds and 250000000 nanoseconds give 5.25.
		BigDecimal second = new BigDecimal(v.getSecond());
		BigDecimal nanoSecond = new BigDecimal(v.getNanos());
		// movePointLeft(9) turns nanoseconds into a fraction of a second.
		return new DecimalValue(second.add(nanoSecond.movePointLeft(9)));
	}

  public SequenceType getSignature() {
    return SequenceType.ofSchemaTypeCardinality((short) 304, (short) 3);
  }

  /** the static argument types */
	private static final SequenceType[] argumentTypes = new SequenceType[] {
		SequenceType.ofSchemaTypeCardinality((short) 337, (short) 3)
	};

	@Override
	public SequenceType[] getArgumentTypes(int argc) {
		return argumentTypes;
	}

}
