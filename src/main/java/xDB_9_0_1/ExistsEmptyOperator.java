/*
 * Gives a single boolean for its operand. The result is true when the operand yields no item, and
 * the negated flag inverts it, which is how "exists" is built on the same test.
 */
package xDB_9_0_1;

/**
 * Implements "empty" and, when negated, "exists".
 */
public class ExistsEmptyOperator extends AxisExpression {
  private boolean negated;

  public ExistsEmptyOperator(final XQueryStackTraceElementImpl info, final AbstractFunction expression,
      final boolean negated) {
    super(info, expression);
    this.negated = negated;
  }

  @Override
  public ResultSequence evaluate(final XQueryContext context, final boolean create) {
    return new ExistsEmptyResult(context);
  }

  @Override
  public SequenceType getSignature() {
    return SequenceType.BOOLEAN_ONE;
  }

  public static boolean isNegated(final ExistsEmptyOperator operator) {
    return operator.negated;
  }

  private class ExistsEmptyResult extends BooleanResult {

    private ResultSequence result;

    public ExistsEmptyResult(final XQueryContext context) {
      super(ExistsEmptyOperator.this.info, context);
    }

    @Override
    public boolean getBooleanValue() {
      // The operand is evaluated again on each call, and only its first item is pulled, so the
      // rest of the sequence is never read.
      result = ExistsEmptyOperator.this.operand.evaluate(context, false);
      final Item value = result.nextItem();
      // Empty means value is null. With negated false, an empty sequence gives true != false =
      // true; with negated true it gives false.
      return value == null != isNegated(ExistsEmptyOperator.this);
    }
  }
}
