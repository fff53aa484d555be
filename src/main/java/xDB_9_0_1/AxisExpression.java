package xDB_9_0_1;

/**
 * Base class of the expressions that compute their result from the items of one operand
 * expression, such as the axis steps.
 */
public abstract class AxisExpression extends AbstractFunction {

	/** The operand expression. */
	protected final AbstractFunction operand;

	public AxisExpression(XQueryStackTraceElementImpl info, AbstractFunction operand) {
		super(info);
		this.operand = operand;
	}
}
