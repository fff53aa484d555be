package xDB_9_0_1;

import javax.xml.namespace.QName;

/**
 * Step for the child axis, with its node test and an optional predicate and child step.
 */
public class NamedStepCondition extends StepExpr {

    public NamedStepCondition(StepExpr child, QueryCondition pred, boolean negated, short subtype, QName qName,
            int orderSpecIndex, boolean ascending) {
        super((short) 1, child, pred, negated);
        this.setSubtype(subtype);
        this.setQName(qName);
        this.setOrderSpecIndex(orderSpecIndex);
        this.setAscending(ascending);
    }

    @Override
    public short getAxisCode() {
        return 2;
    }

    @Override
    public String getTypeAsString() {
        return "child";
    }
}
