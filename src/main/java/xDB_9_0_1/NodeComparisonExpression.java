/*
 * An XQuery node comparison whose result is a single boolean. evaluate only creates a
 * NodeCompResult. Its computeItem evaluates the left operand first and then the right operand, and
 * each must give a node or an XPTY0004 error is raised. An empty operand makes the result empty.
 * Operator 0 compares the two nodes with equals. Operators 2 and 3 use the sign of
 * DocumentOrder.compare, and any other code is an internal error.
 */
package xDB_9_0_1;

import com.minetra.error.xquery.MinetraXQueryErrorException;
import com.minetra.error.xquery.MinetraXQueryInternalException;

/**
 * XQuery node comparison expression. Compares two nodes by identity or by document order.
 */
public class NodeComparisonExpression extends BinaryExpression {
    /**
     * Operator code as compareNodes reads it: 0 for identity, 2 for a negative document-order
     * comparison, 3 for a positive one.
     */
    private int operator;

    public NodeComparisonExpression(XQueryStackTraceElementImpl info, int op, final AbstractFunction e1, final AbstractFunction e2) {
        super(info, e1, e2);
        this.operator = op;
    }

    @Override
    public ResultSequence evaluate(XQueryContext ctx, boolean ordered) {
        return new NodeCompResult(ctx);
    }

    @Override
    public SequenceType getSignature() {
        return SequenceType.BOOLEAN_ONE;
    }

    private class NodeCompResult extends SingleItemSequence {
        private ResultSequence lhsRS;
        private ResultSequence rhsRS;

        public NodeCompResult(XQueryContext ctx) {
            super(NodeComparisonExpression.this.info, ctx);
        }

        private boolean compareNodes(final Item v1, final Item v2) {
            // Operator 0 never computes document order.
            if (getOperator(NodeComparisonExpression.this) == 0) {
                return v1.getNode().equals(v2.getNode());
            }

            // Example: if v1 precedes v2, cmp is negative, so operator 2 returns true and operator
            // 3 returns false.
            int cmp = DocumentOrder.compare(v1, v2);
            switch (getOperator(NodeComparisonExpression.this)) {
                case 2:
                    return cmp < 0;

                case 3:
                    return cmp > 0;

                default:
                    throw new MinetraXQueryInternalException(NodeComparisonExpression.this.info,
                            "Unexpected operator type in node comparison " + getOperator(NodeComparisonExpression.this));
            }
        }

        @Override
        public Item computeItem() {
            // The right operand is evaluated only after the left item is known to be a node. An
            // empty or non-node left side therefore never evaluates the right.
            this.lhsRS = NodeComparisonExpression.this.lhs.evaluate(this.context, true);

            // get item from left operand
            Item v1 = this.lhsRS.computeItem();
            // A null item means the operand is empty, and the result is empty rather than false.
            if (v1 == null) {
                return null;
            }

            if (!v1.isNode()) {
                throw new MinetraXQueryErrorException(NodeComparisonExpression.this.info,
                        "XPTY0004",
                        "simple value \"" + v1.asString() + "("
                                + v1.getXQueryTypeName() + ")\" "
                                + " in node comparison");
            }

            this.rhsRS = NodeComparisonExpression.this.rhs.evaluate(this.context, true);

            Item v2 = this.rhsRS.computeItem();
            if (v2 == null) {
                return null;
            }

            if (!v2.isNode()) {
                throw new MinetraXQueryErrorException(NodeComparisonExpression.this.info,
                        "XPTY0004",
                        "simple value \"" + v2.asString() + "\" ("
                                + v2.getXQueryTypeName() + ")"
                                + " in node comparison");
            }

            return BooleanValue.of(compareNodes(v1, v2));
        }
    }

    /**
     * Static accessor used by the inner result class to read the operator.
     */
    public static int getOperator(NodeComparisonExpression expression) {
        return expression.operator;
    }
}
