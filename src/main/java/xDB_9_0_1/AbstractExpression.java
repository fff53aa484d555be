package xDB_9_0_1;

/**
 * Base class of the expressions whose value is a single boolean, which evaluateBoolean computes.
 */
public abstract class AbstractExpression extends AbstractFunction {

	public AbstractExpression(XQueryStackTraceElementImpl info) {
		super(info);
	}

	@Override
	public abstract boolean evaluateBoolean(XQueryContext context);

	@Override
	public ResultSequence evaluate(final XQueryContext context, boolean ordered) {
		return new BooleanResult(info, context) {
			@Override
			public boolean getBooleanValue() {
				return evaluateBoolean(context);
			}
		};
	}

	@Override
	public long evaluateCount(XQueryContext context) {
		return 1;
	}

	@Override
	public SequenceType getSignature() {
		return SequenceType.BOOLEAN_ONE;
	}
}
