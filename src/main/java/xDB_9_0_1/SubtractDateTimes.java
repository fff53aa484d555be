/*
 * Subtracts the second dateTime argument from the first by converting each to a DateTimeKey and
 * calling minus with the call's info. The call takes exactly two arguments, both typed with schema
 * code 337, and the result has schema code 346.
 */
package xDB_9_0_1;

public class SubtractDateTimes extends FunctionCallExpr {
  public boolean acceptsArgCount(int nargs) { return (nargs == 2); }
  
  @Override
  public Item compute(XQueryStackTraceElementImpl info,
                      XQueryContext context, Item[] args) {
    DateTimeKey v1 = args[0].asDateTime();
    DateTimeKey v2 = args[1].asDateTime();
    return v1.minus(info, v2);
  }
  
  public SequenceType getSignature() {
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
