/*
 * Defines a function that takes exactly one argument. Its result reads that argument's boolean
 * value lazily: the argument is evaluated again on each getBooleanValue call.
 */
package xDB_9_0_1;

public class BooleanFunction implements FunctionDefinition
{
	public ResultSequence createResult(final XQueryStackTraceElementImpl info, final XQueryContext context, boolean ordered, AbstractFunction[] args)
	{
		final AbstractFunction arg = args[0];
		return new BooleanResult(info, context)
		{
			@Override
			public boolean getBooleanValue()
			{
				final ResultSequence result = arg.evaluate(this.context, false);
				return result.getBooleanValue();
			}
		};
	}

	public boolean acceptsArgCount(final int argc)
	{
		return argc == 1;
	}

	public SequenceType getSignature()
	{
		return SequenceType.ITEM_ONE;
	}

	public boolean isUpdating()
	{
		return false;
	}
}
