package xDB_9_0_1;

/**
 * Implementation of fn:default-if-empty.
 * 
 * @exclude
 */
public class FnDefaultIfEmpty extends TypedFunction {
private static final SequenceType[] ARG_TYPES = {
  SequenceType.ofNodeType((short) 502, (short) 3),
  SequenceType.ofSchemaType((short) 348)
};

  /**
   * {@inheritDoc}
   */
public boolean acceptsArgCount(int count) {
    // Exactly two arguments are accepted, matching the two entries of ARG_TYPES.
    return count == 2;
  }

  /**
   * {@inheritDoc}
   */
public SequenceType getSignature() {
    return SequenceType.ITEM_ZERO_OR_MORE;
  }

  /**
   * Returns the first argument atomized if it has a value, else the second argument.
   * {@inheritDoc}
   */
  @Override
public ResultSequence evaluate(XQueryStackTraceElementImpl info, XQueryContext ctx, boolean ordered, ResultSequence arg[]) {
    // Only the first item of the first argument is computed. The second argument is returned
    // unchanged when that item is missing or has an empty value; otherwise the item is atomized.
    Item arg1 = arg[0].computeItem();
    return (arg1 == null || arg1.asString().length() == 0)
      ? arg[1]
      : ResultFactory.singleton(info, arg1).atomize();
  }

  @Override
public SequenceType[] getArgumentTypes(int len) {
    return ARG_TYPES;
  }
}
