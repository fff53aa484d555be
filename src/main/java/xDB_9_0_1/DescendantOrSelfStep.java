package xDB_9_0_1;

import javax.xml.namespace.QName;

/**
 * Step for the descendant-or-self axis. Without a predicate, descendant-or-self::node() is the
 * "//" between two steps and only widens the step after it to any depth.
 */
public class DescendantOrSelfStep extends StepExpr {

    public DescendantOrSelfStep(StepExpr child, QueryCondition pred, short subtype, QName qName) {
        super((short) 3, child, pred, false);
        this.setSubtype(subtype);
        this.setQName(qName);
    }

    @Override
    public boolean isDescendantOnly() {
        return getSubtype() == 1 && !hasPredicate();
    }

    @Override
    public short getAxisCode() {
        return 4;
    }

    @Override
    public String getTypeAsString() {
        return "descendant-or-self";
    }
}
