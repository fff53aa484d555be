/*
 * A step for the descendant axis that wraps a child step and a predicate, keeps the subtype and
 * QName it is given, and reports itself as a boolean conjunction with axis code 3.
 */
package xDB_9_0_1;

import javax.xml.namespace.QName;

/**
 * Step for the descendant axis.
 */
public class DescendantStep extends StepExpr {
    /**
     * Construct descendant step to <code>child</code>.
     *
     * @param child wrapped child.
     */
    public DescendantStep(StepExpr child, QueryCondition pred, short subtype, QName qName) {
        super((short) 2, child, pred, false);
        // Subtype and QName are set after the super call, which takes only the step type, child,
        // predicate and a false flag.
        this.setSubtype(subtype);
        this.setQName(qName);
    }

    @Override
    public boolean isConjunction() {
        return true;
    }

    @Override
    public boolean isBoolean() {
        return true;
    }

    @Override
    public short getAxisCode() {
        return 3;
    }

    @Override
    public String getTypeAsString() {
        return "descendant";
    }

}
