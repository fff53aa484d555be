package xDB_9_0_1;

/**
 * Evaluate a LET expression for a specific type.
 */
public final class LetTypeDeclaration extends BinaryExpression
{
	/**
	 * The variable slot
	 */
	private final int varSlot;

	private final boolean isTopLevel;

	/**
	 * The type to which the sequence must conform
	 */
	private final SequenceType declaredType;

	/**
	 * Construct a LetTypeDeclaration object
	 */
	public LetTypeDeclaration(final XQueryStackTraceElementImpl info, final int varNum,
			final boolean isTopLevel, final AbstractFunction e1, final AbstractFunction e2,
			final SequenceType type)
	{
		super(info, e1, e2);
		this.varSlot = varNum;
		this.isTopLevel = isTopLevel;
		this.declaredType = type;
	}

	@Override
	public ResultSequence evaluate(XQueryContext context, final boolean ordered)
	{		
		if (isTopLevel)
			context = context.withTokens();
		
		// The bound value is a lazy sequence over the first operand that carries the declared
		// type.
		LazySequence binding = new LazySequence(lhs, context, ordered, declaredType, info,
				"type declaration in let expression", new Object[0], false);
		
		// Create a new context with the specified binding
		// and evaluate the return expression.
		XQueryContext newContext = context.copyBindings();
		newContext.setBinding(this.varSlot, binding);
		return rhs.evaluate(newContext, ordered);
	}

	/**
	 * Determine the result type
	 */
	@Override
	public SequenceType getSignature()
	{
		SequenceType retType = rhs.getSignature();
		SequenceType inExpType = lhs.getSignature();

		// The result is marked possibly empty or possibly many whenever the bound expression's
		// type allows that, on top of the return expression's own type.
		if (inExpType.allowsEmpty())
			retType = retType.withPossiblyEmpty(true);

		if (inExpType.allowsMultiple())
			retType = retType.withPossiblyMany(true);

		return retType;
	}

}
