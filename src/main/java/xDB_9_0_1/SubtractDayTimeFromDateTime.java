/*
 * Declares a two-argument function with argument types 337 and 346 and declared result type 337.
 * Its result is whatever minus on the first argument returns.
 */
package xDB_9_0_1;

/**
 * Function implementation that applies a binary operator to its two arguments.
 */
public class SubtractDayTimeFromDateTime extends FunctionCallExpr {

  private static final SequenceType[] signatures = new SequenceType[] {SequenceType.ofSchemaType((short) 337),
      SequenceType.ofSchemaType((short) 346)};

  public boolean acceptsArgCount(int nargs) {
    return (nargs == 2);
  }

  @Override
  public Item compute(XQueryStackTraceElementImpl info, XQueryContext context, Item[] args) {
    // All the arithmetic happens in Item.minus on the first argument.
    return args[0].minus(info, args[1]);
  }

  public SequenceType getSignature() {
    return SequenceType.ofSchemaType((short) 337);
  }

  @Override
  public SequenceType[] getArgumentTypes(int argc) {
    return signatures;
  }
}
