package xDB_9_0_1;

/**
 * Base class of the expressions with two operand expressions.
 */
public abstract class BinaryExpression extends AbstractFunction {

	/** The first operand. */
	protected final AbstractFunction lhs;

	/** The second operand. */
	protected final AbstractFunction rhs;

	public BinaryExpression(XQueryStackTraceElementImpl info, AbstractFunction lhs, AbstractFunction rhs) {
		super(info);
		this.lhs = lhs;
		this.rhs = rhs;
	}
}
