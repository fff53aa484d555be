/*
 * Implements an attribute-existence predicate. For subtype 7 it scores an element node 1.0 when
 * any of its stored attributes matches the predicate's QName, and -1.0 otherwise. It offers itself
 * to the optimizer only for matching attribute index specs, and it prints as @name.
 */
package xDB_9_0_1;

import com.minetra.error.xquery.MinetraXQueryInternalException;

import java.io.PrintWriter;

public final class AttributePredicate extends ExistsCondition {

    public AttributePredicate(boolean negated) {
        super((short) 20, negated);
    }

    @Override
    public boolean isExists() {
        return true;
    }

    @Override
    public QueryCondition createOptimized(XQueryContext context, IndexSpec value, AbstractIndex index, int indexValueType, boolean indexIsFullText,
            ConditionValue[] preds, boolean fromSlashSlash, PlanVisitor polnDebug, PageCacheProvider queryPlanDebug) {
        // Any other subtype, a missing spec, a non-attribute spec or a spec that does not match
        // this predicate yields null, so there is no optimized form; otherwise the predicate
        // itself is reused.
        if (getSubtype() != 7 || value.isMissing() || !value.isAttribute() || !value.matchesNode(this)) {
            return null;
        }
        return this;
    }

    @Override
    public double evaluateNumber(EvalContext result, Item node, NodeStep step, int contextPosition) {
        double score;
        if (getSubtype() == 7) {
            score = -1.0D;
            if (node.getNodeType() == 1) {
                QNameMatcher matcher = result.getQNameMatcher(getQNameIndex());
                // When a step is present, the matcher's codes are resolved against this node
                // before the attributes are walked.
                if (step != null) {
                    matcher.resolveCodes(node);
                }
                ElementNode el_node = (ElementNode) node.getNode();
                // Follows the attribute chain through getSecondRef and stops at the first match;
                // an element with no attributes keeps -1.0.
                for (StoredAttribute attr = el_node.getFirstAttribute(); attr != null; attr = attr.getSecondRef()) {
                    if (matcher.matchesNode(attr)) {
                        score = 1.0D;
                        break;
                    }
                }
            }
        } else {
            throw new MinetraXQueryInternalException(result.getStaticInfo(), "Unknown predicate type: " + describe());
        }
        return score;
    }

    @Override
    public void printBody(PrintWriter printStream, boolean fromStep) {
        if (getQName() != null) {
            printStream.print('@');
            printStream.print(getQName().toString());
        }
    }
}
