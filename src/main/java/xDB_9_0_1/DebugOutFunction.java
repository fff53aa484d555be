package xDB_9_0_1;

import java.io.PrintStream;

/**
 * Prints its first argument with an "XQuery debug: " prefix to standard output, or to standard
 * error when the second argument is "stderr".
 */
public class DebugOutFunction extends FunctionCallExpr
{
  private final static SequenceType[] argumentTypes = new SequenceType[]

  {
      SequenceType.ofNodeTypeAndSchemaType((short) 507, null, (short) 0,
          (short) 3), SequenceType.ofSchemaType((short) 318)
  };

  public boolean acceptsArgCount(int nargs)
  {
    return nargs == 1 || nargs == 2;
  }

  @Override
  public Item compute(XQueryStackTraceElementImpl info, XQueryContext context, Item[] args)
  {
    String text;
    // Nodes print through toString, other items through their string value.
    Item arg = args[0];
    if (arg.isNode())
      text = (args[0]).getNode().toString();
    else
      text = args[0].asString();
    PrintStream outputStream = System.out;
    // Only an exact, case-sensitive "stderr" switches to standard error.
    if (args.length == 2 && "stderr".equals(args[1].asString()))
      outputStream = System.err;
    outputStream.println("XQuery debug: " + text);
    // The function yields null, not the traced value.
    return null;
  }

  public SequenceType getSignature()
  {
    return SequenceType.ITEM_ZERO_OR_MORE;
  }

  @Override
  public SequenceType[] getArgumentTypes(int argc)
  {
    // The same types serve one and two arguments, and argc is ignored.
    return argumentTypes;
  }
}
