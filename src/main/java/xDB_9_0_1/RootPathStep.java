package xDB_9_0_1;

import java.io.PrintWriter;

/**
 * Root of the steps of a path expression: the items the path starts from, given by an expression
 * or by the context item, with the first step as child and an optional predicate on the roots.
 */
public class RootPathStep extends StepExpr {

    public RootPathStep(StepExpr child, QueryCondition pred, AbstractFunction expr, boolean negated) {
        super((short) 0, child, pred, negated);
        this.setExpression(expr);
        // the roots are taken as they are, whatever their kind
        this.setSubtype((short) 1);
    }

    @Override
    public short getAxisCode() {
        return 1;
    }

    @Override
    public String getTypeAsString() {
        return "root";
    }

    @Override
    public void printBody(PrintWriter pw, boolean opt) {
        pw.print(getExpression() == null ? "." : getExpression().displayName());
        printPredicate(pw);
        if (getChild() != null) {
            getChild().printTo(pw, true);
        }
    }
}
