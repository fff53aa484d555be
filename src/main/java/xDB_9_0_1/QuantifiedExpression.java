package xDB_9_0_1;

public class QuantifiedExpression extends BinaryExpression {

    private boolean isSome;
    private int varSlot;
    private final SequenceType type;

    /**
     * s selects some (true) or every (false). v is the variable slot, and a negative slot binds
     * nothing.
     */
    public QuantifiedExpression(XQueryStackTraceElementImpl info,
            boolean s, int v,
            AbstractFunction left, AbstractFunction right) {
        this(info, s, v, left, right, null);
    }

    public QuantifiedExpression(XQueryStackTraceElementImpl info,
            boolean s, int v,
            AbstractFunction left, AbstractFunction right,
            SequenceType type) {
        super(info, left, right);
        isSome = s;
        varSlot = v;
        this.type = type;
    }

    @Override
    public ResultSequence eval(XQueryContext context, boolean ordered) {
        return new SomeEveryResult(context);
    }

    @Override
    public SequenceType getStaticType() {
        return SequenceType.BOOLEAN_ONE;
    }

    private class SomeEveryResult extends SingleItemSequence {
        public SomeEveryResult(XQueryContext context) {
            super(QuantifiedExpression.this.info, context);
        }

        @Override
        public Item computeItem() {
            ResultSequence result1 = left.eval(queryContext, false);
            // apply the type assertion if needed
            if (type != null) {
                SequenceType effType;
                // Plain types and kind 4 are asserted as given; all other types allow conversion.
                if (type.isPlain() || type.getKind() == 4) {
                    effType = type; // no conversions
                } else {
                    effType = type.withConversion(true);
                }
                result1 = result1.withTypeAssertion(QuantifiedExpression.this.info, isSome ? "type assertion in some expression" :
                        "type assertion in every expression", effType, false);
            }
            Item item;
            // Stops at the first deciding item: some returns true on a match, every returns false
            // on a miss. An empty input gives false for some and true for every.
            while ((item = result1.next()) != null) {
                XQueryContext newContext;
                if (varSlot >= 0) {
                    // Bindings are copied for each item, so the right side sees this item without
                    // changing the outer context.
                    newContext = queryContext.copyBindings();
                    ResultBinding binding = new ResultBinding(item);
                    newContext.setBinding(varSlot, binding);
                } else {
                    newContext = queryContext;
                }
                ResultSequence result2 = right.eval(newContext, false);
                boolean matched = result2.getBooleanValue();
                if (matched == isSome) {
                    return BooleanValue.of(isSome);
                }
            }
            return BooleanValue.of(!isSome);
        }
    }

}
