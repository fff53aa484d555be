/*
 * Gathers static constructors for query condition nodes. Each method either passes its arguments
 * straight to a constructor, or creates a predicate and then sets its remaining properties one
 * setter at a time. The private constructor keeps the class from being instantiated. The
 * ValuePredicate builders differ mainly in the kind code given to the constructor (18, 19, 21, or
 * one the caller supplies) and in which setters they call.
 */
package xDB_9_0_1;

import javax.xml.namespace.QName;

/**
 * Factory methods for the query condition nodes.
 * 
 */
public final class ExprNodeFactory {
    private ExprNodeFactory() {
    }

    public static AndCondition createAndCondition(QueryCondition leftChild, QueryCondition rightChild,
            boolean negated) {
        return new AndCondition(leftChild, rightChild, negated);
    }

    /**
     * Builds an OrCondition from the two children in the given order, together with the negation
     * flag.
     */
    public static OrCondition createFunctionCall(QueryCondition leftChild, QueryCondition rightChild,
            boolean negated) {
        return new OrCondition(leftChild, rightChild, negated);
    }

    // Root Path Step
    public static RootPathStep createRootPathStep(StepExpr child, QueryCondition pred, AbstractFunction expr,
            boolean negated) {
        return new RootPathStep(child, pred, expr, negated);
    }

    // Exists node
    public static AttributePredicate createAttributePredicate(short subtype, int orderSpecIndex, boolean ascending,
            QName qName, boolean negated) {
        // Negation is fixed at construction; the subtype, order-spec index, sort direction and
        // name are set afterwards, so the node is complete only once all four setters have run.
        AttributePredicate existsNode = new AttributePredicate(negated);
        existsNode.setSubtype(subtype);
        existsNode.setOrderSpecIndex(orderSpecIndex);
        existsNode.setAscending(ascending);
        existsNode.setQName(qName);
        return existsNode;
    }

    // FTS node
    public static ValuePredicate createFtsNode(AbstractFunction expr, boolean negated, short subtype, QName qName,
            String metadatakey, AbstractFunction ftsOptions) {
        // Carries the search expression and a separate ftsOptions function; unlike the other value
        // predicates, it sets no order-spec index or sort direction.
        ValuePredicate ftsNode = new ValuePredicate((short) 19, negated, metadatakey);
        ftsNode.setExpression(expr);
        ftsNode.setSubtype(subtype);
        ftsNode.setQName(qName);
        ftsNode.setFtsOptions(ftsOptions);
        return ftsNode;
    }

    // XQFTS Predicate Node

    public static ValuePredicate createXqftsNode(boolean negated, short subtype, QName qName, String metadatakey,
            SelectionPredicate selPred, int orderSpecIndex, boolean ascending) {
        // Takes a SelectionPredicate in place of an expression, and also sets the order-spec index
        // and the direction.
        ValuePredicate xqftsNode = new ValuePredicate((short) 21, negated, metadatakey);
        xqftsNode.setSubtype(subtype);
        xqftsNode.setQName(qName);
        xqftsNode.setSelectPredicate(selPred);
        xqftsNode.setOrderSpecIndex(orderSpecIndex);
        xqftsNode.setAscending(ascending);
        return xqftsNode;
    }

    // Boolean Node
    public static BooleanPredicate createBooleanNode(AbstractFunction expr, boolean negated, int nodeVar,
            int positionVar, int scoreVar) {
        // The node, position and score variable numbers go to the constructor; only the expression
        // is set afterwards.
        final BooleanPredicate booleanNode = new BooleanPredicate(negated, nodeVar,
                positionVar, scoreVar);
        booleanNode.setExpression(expr);
        return booleanNode;
    }

    // Position Predicate
    public static PositionPredicate createPositionPredicate(AbstractFunction expr, boolean negated, short subtype,
            int nodeVar, int positionVar) {
        // Like the boolean node but without a score variable, and with a subtype set after the
        // expression.
        final PositionPredicate predicateNode = new PositionPredicate(negated,
                nodeVar, positionVar);
        predicateNode.setExpression(expr);
        predicateNode.setSubtype(subtype);
        return predicateNode;
    }

    public static NamedStepCondition createNamedStepCondition(StepExpr child, QueryCondition pred, boolean negated,
            short subtype, QName qName, int orderSpecIndex, boolean ascending) {
        return new NamedStepCondition(child, pred, negated, subtype, qName, orderSpecIndex, ascending);
    }

    // Descendant path step
    public static DescendantStep createDescendantStep(StepExpr child, QueryCondition pred, short subtype,
            QName qName) {
        return new DescendantStep(child, pred, subtype, qName);
    }

    // Descendant-or-self path step
    public static QueryCondition createDescendantOrSelfStep(StepExpr child, QueryCondition pred, short subtype,
            QName qName) {
        return new DescendantOrSelfStep(child, pred, subtype, qName);
    }

    public static ValuePredicate createValuePredicate(AbstractFunction expr, short subtype, QName qName,
            boolean negated, String metadatakey, int orderSpecIndex, boolean ascending) {
        // Calls the same setters as createTypedValuePredicate, except that the kind passed to the
        // constructor is fixed at 18.
        ValuePredicate op = new ValuePredicate((short) 18, negated, metadatakey);
        op.setExpression(expr);
        op.setQName(qName);
        op.setSubtype(subtype);
        op.setOrderSpecIndex(orderSpecIndex);
        op.setAscending(ascending);
        return op;
    }

    public static ValuePredicate createTypedValuePredicate(short type, AbstractFunction expr, short subtype,
            QName qName, boolean negated, String metadatakey, int orderSpecIndex, boolean ascending) {
        // The caller picks the kind code, so with a type of 18 this produces the same node as
        // createValuePredicate.
        ValuePredicate op = new ValuePredicate(type, negated, metadatakey);
        op.setExpression(expr);
        op.setQName(qName);
        op.setSubtype(subtype);
        op.setOrderSpecIndex(orderSpecIndex);
        op.setAscending(ascending);
        return op;
    }
}
