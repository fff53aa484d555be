package xDB_9_0_1;

/**
 * "treat as" expression.
 */
public class TreatExpr extends AxisExpression {
  private final SequenceType targetType;

  public TreatExpr(XQueryStackTraceElementImpl info,
                   SequenceType st,
                   AbstractFunction e) {
    super(info,e);
    targetType = st;
  }

  /** Evaluates the operand and checks it against the target type. */
  @Override
  public ResultSequence evaluate(
    XQueryContext ctx,
    boolean order) {
    // The operand's items pass through unchanged. A mismatch with targetType raises XPDY0050.
    return operand.evaluate(ctx,order).checkType(
      info,"treat as failed",new Object[0],targetType,false,"XPDY0050");
  }

  @Override
  public SequenceType getSignature() {
    return targetType;
  }
}
