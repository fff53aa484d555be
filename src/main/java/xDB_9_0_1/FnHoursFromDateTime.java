package xDB_9_0_1;

/**
 * fn:hours-from-dateTime
 */
public class FnHoursFromDateTime extends FunctionCallExpr {
	/** the static argument types */
	private static final SequenceType[] argumentTypes = new SequenceType[] {
		SequenceType.ofSchemaTypeCardinality((short) 337, (short) 3)
	};
	
	/**
	 * @return <code>true</code> if <code>nargs == 1</code>
	 */
	public boolean acceptsArgCount(int nargs) {
		return nargs == 1;
	}

	/**
	 * @return <code>IntegerValue</code> the hours component of the argument.
	 */
	@Override
	public Item compute(XQueryStackTraceElementImpl info, XQueryContext context, Item[] args) {
		// args[0] is read without a null check; compute relies on the declared argument type.
		DateTimeKey v = args[0].asDateTime();
		return new IntegerValue(v.getHour());
	}

  public SequenceType getSignature() {
    return SequenceType.ofSchemaTypeCardinality((short) 305, (short) 3);
  }


  @Override
  public SequenceType[] getArgumentTypes(int argc) {
		// One shared array is returned for every argument count, so callers must not modify it.
		return argumentTypes;
	}
}
