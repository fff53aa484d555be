/*
 * Evaluates an XQuery quantified "some" or "every" expression to a single boolean. Evaluation
 * returns a single-item sequence; computing its item evaluates the left operand, applies the
 * optional declared type to each item, binds each item into varSlot of a copied context and
 * evaluates the right operand there. The loop stops at the first item whose result equals isSome
 * and returns isSome. If no item does, including an empty left sequence, it returns the opposite:
 * false for some, true for every.
 */
package xDB_9_0_1;

public class QuantifiedExpression extends BinaryExpression {

    private boolean isSome;
    private int varSlot;
    private final SequenceType type;

    public QuantifiedExpression(XQueryStackTraceElementImpl info,
            boolean s, int v,
            AbstractFunction left, AbstractFunction right) {
        this(info, s, v, left, right, null);
    }

    /**
     * A null type means no type assertion is applied to the bound items.
     */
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
    public ResultSequence evaluate(XQueryContext context, boolean ordered) {
        return new SomeEveryResult(context);
    }

    @Override
    public SequenceType getSignature() {
        return SequenceType.BOOLEAN_ONE;
    }

    private class SomeEveryResult extends SingleItemSequence {
        public SomeEveryResult(XQueryContext context) {
            super(QuantifiedExpression.this.info, context);
        }

        @Override
        public Item computeItem() {
            ResultSequence result1 = lhs.evaluate(context, false);
            // apply the type assertion if needed
            if (type != null) {
                SequenceType effType;
                // Plain types and kind 4 are asserted as given; all other types allow conversion.
                // The declared type applies to each item, whatever the number of items.
                SequenceType itemsType = type.withPossiblyMany(true).withPossiblyEmpty(true);
                if (type.isPlain() || type.getCardinality() == 4) {
                    effType = itemsType; // no conversions
                } else {
                    effType = itemsType.withConversion(true);
                }
                result1 = result1.checkType(QuantifiedExpression.this.info, isSome ? "type assertion in some expression" :
                        "type assertion in every expression", null, effType, false);
            }
            Item item;
            while ((item = result1.nextItem()) != null) {
                XQueryContext newContext;
                // A negative slot means nothing is bound, so the right operand runs in the
                // caller's context; otherwise the bindings are copied so the binding stays out of
                // the caller's context.
                if (varSlot >= 0) {
                    newContext = context.copyBindings();
                    Value binding = new SessionBoundValue(item);
                    newContext.setBinding(varSlot, binding);
                } else {
                    newContext = context;
                }
                ResultSequence result2 = rhs.evaluate(newContext, false);
                boolean matched = result2.getBooleanValue();
                // Example: "every" over 1, 2, 3 where the test fails on 2 returns false at the
                // second item and never evaluates the third.
                if (matched == isSome) {
                    return BooleanValue.of(isSome);
                }
            }
            return BooleanValue.of(!isSome);
        }
    }

}
