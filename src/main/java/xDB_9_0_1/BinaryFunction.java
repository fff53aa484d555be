package xDB_9_0_1;

/**
 * Subtracts the second date/time argument from the first; swapping the arguments changes the sign
 * of the result.
 */
public class BinaryFunction extends FunctionCallExpr {
  public boolean isValidArgCount(int nargs) { return (nargs == 2); }
  
  @Override
  public Item compute(XQueryStackTraceElementImpl info,
                      XQueryContext context, Item[] args) {
    DateTimeKey v1 = args[0].getDateTime();
    DateTimeKey v2 = args[1].getDateTime();
    return v1.subtract(info, v2);
  }
  
  public SequenceType getReturnType() {
    return SequenceType.ofSchemaType((short) 346);
  }

    private static final SequenceType[] signatures = {
        SequenceType.ofSchemaType((short) 337),
        SequenceType.ofSchemaType((short) 337)
    };

    @Override
    public SequenceType[] getArgumentTypes(int argc) {
        return signatures;
    }
}
