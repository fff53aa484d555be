package xDB_9_0_1;

/**
 * Value comparison.
 */
public class ValueComparison extends FunctionCallExpr {
	/** the static argument types */
	private final static SequenceType[] argumentTypes = new SequenceType[] {
		SequenceType.ofSchemaType((short) 346),
		SequenceType.ofSchemaType((short) 303)
	};

	/**
	 * @return <code>true</code> if <code>nargs == 2</code>
	 */
	public boolean acceptsArgCount(int nargs) {
		return nargs == 2;
	}

	@Override
	public Item compute(XQueryStackTraceElementImpl info, XQueryContext context, Item[] args) {
		// Delegates entirely to the left item's valueCompare, so the left operand decides how the
		// comparison is done.
		return args[0].divide(info, args[1]);
	}
	
	public SequenceType getSignature() {
    return SequenceType.ofSchemaType((short) 346);
  }

  @Override
  public SequenceType[] getArgumentTypes(int argc) {
		// One shared static array is returned, so callers must not modify it.
		return argumentTypes;
	}
}
