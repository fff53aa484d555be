/*
 * Adapts a function that works on single items to sequence evaluation: each argument sequence is
 * reduced to one item, then compute runs and its result is wrapped as a singleton sequence.
 */
package xDB_9_0_1;

public abstract class FunctionCallExpr extends TypedFunction {
  public abstract Item compute(XQueryStackTraceElementImpl info, XQueryContext context, Item[] args);

  @Override
  public final ResultSequence evaluate(XQueryStackTraceElementImpl info, XQueryContext context, boolean ordered, ResultSequence[] args) {
    Item[] evaldArgs = new Item[args.length];

    for(int i = 0; i < args.length; ++i) {
      evaldArgs[i] = args[i].computeItem();
      // On the first empty argument, the remaining arguments are left unevaluated and null, and
      // evaluateArgs supplies the result.
      if (evaldArgs[i] == null && this.acceptsNullArgs()) {
        return ResultFactory.singleton(info, this.evaluateArgs(context, evaldArgs));
      }
    }

    return ResultFactory.singleton(info, this.compute(info, context, evaldArgs));
  }

  // Used instead of compute when an argument is empty and acceptsNullArgs() holds.
  public Item evaluateArgs(XQueryContext context, Item[] args) {
    return null;
  }

  public boolean acceptsNullArgs() {
    return true;
  }
}
