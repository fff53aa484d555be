package xDB_9_0_1;

/**
 * Step that passes on only those items of its argument's result that match the test type.
 */
public class NameTestStep extends AxisExpression
{

	private final SequenceType testType;

	/**
	 * @param info
	 *            the expression info to use to build exceptions
	 * @param testType
	 *            type of axis test to perform on each item
	 * @param arg
	 *            the input of the step
	 */
	public NameTestStep(XQueryStackTraceElementImpl info, SequenceType testType, AbstractFunction arg)
	{
		super(info, arg);
		this.testType= testType;
	}

	@Override
	public SequenceType getSignature()
	{
		return testType.withPossiblyEmpty(true);
	}

	@Override
	public ResultSequence evaluate(XQueryContext context, boolean ordered)
	{
		return new NameTestResult(context, ordered);
	}

	/**
	 * Returns the test type of the step.
	 *
	 * @param ae
	 *            the step
	 * @return the type each item is tested against
	 */
	public static SequenceType testTypeOf(NameTestStep ae)
	{
		return ae.testType;
	}

	private class NameTestResult extends ResultSequence
	{
		private ResultSequence source;

		public NameTestResult(XQueryContext context, boolean ordered)
		{
			super(NameTestStep.this.info, context);
			source= NameTestStep.this.operand.evaluate(context, ordered);
		}

		private boolean isFiltered(Item value)
		{
			return !testTypeOf(NameTestStep.this).matchesValue(value);
		}

		@Override
		public Item nextItem()
		{
			Item value;
			do
			{
				value= source.nextItem();
			}
			while (value != null && isFiltered(value));
			return value;
		}

		@Override
		public int getProperties()
		{
			return source.getProperties();
		}

	}

}
