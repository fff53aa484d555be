package xDB_9_0_1;

/**
 * Adds a dayTimeDuration to a time (op:add-dayTimeDuration-to-time).
 */
public class AddDayTimeToTime extends FunctionCallExpr {
	/** the static argument types */
	private final static SequenceType[] argumentTypes = new SequenceType[] {
		SequenceType.ofSchemaType((short) 338),
		SequenceType.ofSchemaType((short) 346)
	};

	/**
	 * @return <code>true</code> if <code>nargs == 2</code>
	 */
	public boolean acceptsArgCount(int nargs) {
		return nargs == 2;
	}

	@Override
	public Item compute(XQueryStackTraceElementImpl info, XQueryContext context, Item[] args) {
		// Delegates to the left item's plus, passing info through unchanged.
		return args[0].plus(info, args[1]);
	}
	
	public SequenceType getSignature() {
    return SequenceType.ofSchemaType((short) 338);
  }

  @Override
  public SequenceType[] getArgumentTypes(int argc) {
		// One shared static array is returned, so callers must not modify it.
		return argumentTypes;
	}
}
