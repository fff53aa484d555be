/*
 * Evaluates the operands in order as a short-circuit boolean, with andMode choosing between and
 * and or.
 */
package xDB_9_0_1;

public class AndOrExpression extends AbstractExpression {
  private final boolean andMode;
  private final AbstractFunction[] operands;

  public AndOrExpression(XQueryStackTraceElementImpl info,
                         boolean andMode,
                         AbstractFunction[] operands) {
    super(info);
    this.andMode = andMode;
    this.operands = operands;
  }

  @Override
  public boolean evaluateBoolean(XQueryContext context) {
    boolean val = true;
    for (int i = 0; i < operands.length; i++) {
      val = operands[i].evaluate(context, false).getBooleanValue();
      // Stopping at the first value unequal to andMode ends and at its first false and or at its
      // first true; otherwise the last operand's value is returned.
      if (val != andMode) {
        break;
      }
    }
    return val;
  }

}
