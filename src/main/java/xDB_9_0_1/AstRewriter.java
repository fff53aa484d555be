/*
 * Rewrites an XQueryAst tree in place, bottom-up: rewrite replaces each child with its rewritten
 * form, then dispatches on the node's own type. A type 7 node may collapse into its child 1. Type
 * 71 and 76 nodes get independent type 78 conditions lifted above them. A type 78 node has a type
 * 109 condition split into a chain, and a type 80 node may get a matching type 71 node moved to
 * its child 0. Variables are compared by NameEntry identity throughout, and no state is kept
 * between calls.
 */
package xDB_9_0_1;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public final class AstRewriter {

    private AstRewriter() {
    }

    /**
     * Returns child 1 in place of t when two things hold. Child 0 must be a type 166 reference to
     * an isUnit variable. After skipping type 8 wrappers under child 1, the grandchild (for types
     * 150 and 154, the child) must be a type 166 reference to t's own leftOperand. That reference
     * is then rebound to the child-0 variable. The type 8 wrappers stay in the returned subtree.
     * Any mismatch returns t unchanged.
     */
    private static XQueryAst rewritePredicate(final XQueryAst t) {
        final XQueryAst lhs = t.childAt(0);
        if (lhs.getType() != 166) {
            return t;
        }
        final NameEntry lhsvar = lhs.leftOperand;
        if (!lhsvar.isUnit) {
            return t;
        }
        final XQueryAst rhs = t.childAt(1);
        int type;
        XQueryAst nodetest = rhs;
        while ((type = nodetest.getType()) == 8) {
            nodetest = nodetest.childAt(0);
        }
        XQueryAst gc;
        switch (type) {
            case 33:
            case 162:
            case 163:
            case 164:
            case 165: {
                final XQueryAst child = nodetest.childAt(0);
                switch (child.getType()) {
                    case 151:
                    case 152:
                    case 153:
                    case 154:
                    case 157:
                    case 158: {
                        gc = child.childAt(0);
                        break;
                    }
                    default: {
                        return t;
                    }
                }
                break;
            }
            case 150:
            case 154: {
                gc = nodetest.childAt(0);
                break;
            }
            default: {
                return t;
            }
        }
        if (gc.getType() == 166 && gc.leftOperand == t.leftOperand) {
            gc.leftOperand = lhsvar;
            return rhs;
        }
        return t;
    }

    /**
     * Splits a type 109 condition into one type 78 node per conjunct, so 78(109(a,b,c), r) becomes
     * 78(a, 78(b, 78(c, r))). With two conjuncts the type 109 node itself is retyped and reused.
     * With more, it loses its first child and is wrapped in a node built by cloneNode and
     * clearChildren.
     */
    private static void splitWhere(final XQueryAst t) {
        final XQueryAst and = t.childAt(0);
        if (and.getType() != 109) {
            return;
        }
        final XQueryAst e1 = and.childAt(0);
        final XQueryAst e2 = and.childAt(1);
        final XQueryAst result = t.childAt(1);
        t.setChild(0, e1);
        XQueryAst where;
        if (and.getChildCount() == 2) {
            where = and;
            where.setChild(0, e2);
            where.setChild(1, result);
        } else {
            and.deleteChild(0);
            where = and.cloneNode();
            where.clearChildren();
            where.addChild(and);
            where.addChild(result);
        }
        where.setType(78);
        t.setChild(1, where);
        // Both halves are split again, because the inner node may still hold several conjuncts and
        // e1 may itself be a type 109 node.
        splitWhere(where);
        splitWhere(t);
    }

    /**
     * A type 166 node matches by identity, and a type 24 node answers from getBinderVars without
     * visiting its children. Other nodes search their children, so a leaf of any other type yields
     * false.
     */
    public static boolean referencesVar(final XQueryAst cond, final NameEntry var) {
        if (cond.getType() == 166) {
            return cond.leftOperand == var;
        }
        if (cond.getType() == 24) {
            return cond.getBinderVars().contains(var);
        }
        for (final XQueryAst c : cond) {
            if (referencesVar(c, var)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Lifts each type 78 condition in t's child-1 chain that mentions none of t's three variables
     * above the binding node. It swaps node roles instead of relinking the parent: t becomes the
     * type 78 node, and the condition's old node takes t's type, operands, node info and binding.
     * Trace for t = 71(B, W1=78(c1, W2=78(c2, R))) where only c1 uses the variable: W1 is skipped,
     * then t becomes 78(c2, W2) and W2 becomes 71(B, W1) with W1 = 78(c1, R). Because t stays on
     * top, the caller's reference still names the subtree root.
     */
    private static void reorderWhere(final XQueryAst t) {
        XQueryAst let = t;
        int letType = let.getType();
        final NameEntry var = let.leftOperand;
        final NameEntry positionalVar;
        final NameEntry scoreVar;
        positionalVar = let.rightOperand;
        scoreVar = let.thirdOperand;
        XQueryAst whereParent = let;
        XQueryAst where = let.childAt(1);
        while (where.getType() == 78) {
            final XQueryAst cond = where.childAt(0);
            if (!referencesVar(cond, var) && (positionalVar == null || !referencesVar(cond, positionalVar)) && (scoreVar == null || !referencesVar(cond, scoreVar))) {
                final XQueryAst binding = let.childAt(0);
                final XQueryAst whereReturn = let.childAt(1);
                final XQueryAst result = where.childAt(1);
                let.setType(78);
                let.setChild(0, cond);
                // When the lifted node was t's immediate child, it keeps its position and its
                // child 1, and only the types are swapped.
                if (whereReturn == where) {
                    whereParent = where;
                } else {
                    let.setChild(1, where);
                    whereParent.setChild(1, result);
                    where.setChild(1, whereReturn);
                }
                where.setType(letType);
                where.leftOperand = var;
                where.rightOperand = positionalVar;
                where.thirdOperand = scoreVar;
                where.copyNodeInfo(let);
                where.setChild(0, binding);
                let = where;
                where = result;
            } else {
                whereParent = where;
                where = where.childAt(1);
            }
        }
    }

    /**
     * Children are rewritten first, so splitWhere has already run on the type 78 nodes below a
     * type 71 or 76 node when reorderWhere sees them. Every child slot is reassigned because
     * rewritePredicate may return a different node.
     */
    public static XQueryAst rewrite(XQueryAst t) {
        for (int i = 0; i < t.getChildCount(); ++i) {
            final XQueryAst c = t.childAt(i);
            XQueryAst newC = rewrite(c);
            t.setChild(i, newC);
        }
        int type;
        switch (type = t.getType()) {
            case 7: {
                t = rewritePredicate(t);
                break;
            }
            case 76:
            case 71: {
                reorderWhere(t);
                break;
            }
            case 78: {
                splitWhere(t);
                break;
            }
            case 80: {
                rewriteOrderBy(t);
                break;
            }
        }
        return t;
    }

    /**
     * Only non-optional type 80 nodes are handled. It collects the leading type 25 specs that have
     * no child 1 and whose leftmost leaf names the same variable as the first spec, stopping at
     * the first spec that fails. If a matching type 71 node is found below child 0, it becomes
     * child 0 with slotIndex 0.
     */
    private static void rewriteOrderBy(final XQueryAst orderByStmt) {
        if (orderByStmt.isOptional) {
            return;
        }
        final List<XQueryAst> orderSpecifications = new ArrayList<XQueryAst>(5);
        XQueryAst orderSpec = orderByStmt.childAt(1);
        NameEntry var = rootVar(orderSpec);
        if (var == null) {
            return;
        }
        int i = 2;
        while (orderSpec != null && orderSpec.getType() == 25 && var == rootVar(orderSpec) && orderSpec.childAt(1) == null) {
            orderSpecifications.add(orderSpec);
            orderSpec = orderByStmt.childAt(i++);
        }
        if (orderSpecifications.size() > 0) {
            final XQueryAst forExpr = findSortClause(orderByStmt.childAt(0), var, orderSpecifications);
            if (forExpr != null) {
                orderByStmt.setChild(0, forExpr);
                forExpr.slotIndex = 0;
            }
        }
    }

    /**
     * Searches the child-1 chain of type 71 and 76 nodes and rotates a match above each clause on
     * the way up. If its binding reads that clause's variable, null is returned and the match stays
     * directly below that clause.
     */
    private static XQueryAst findSortClause(final XQueryAst clause, final NameEntry var, final List<XQueryAst> orderSpecifications) {
        // A node qualifies when the sort variable is its leftOperand or thirdOperand, its
        // rightOperand is absent or has a count of zero or less, and its child 0 supports the
        // specs.
        if (clause.getType() == 71 && (clause.leftOperand == var || clause.thirdOperand == var) && (clause.rightOperand == null || clause.rightOperand.count <= 0) && supportsOrder(clause.childAt(0), var, orderSpecifications)) {
            return clause;
        }
        final XQueryAst child = clause.childAt(1);
        if (child == null) {
            return null;
        }
        if (child.getType() != 71 && child.getType() != 76) {
            return null;
        }
        final XQueryAst sub = findSortClause(child, var, orderSpecifications);
        if (sub != null) {
            if (usesVar(sub.childAt(0), clause.leftOperand)) {
                clause.setChild(1, sub);
                return null;
            }
            // Rotation: C(x, S(b, R)) becomes S(b, C(x, R)), which puts the match above clause.
            clause.setChild(1, sub.childAt(1));
            sub.setChild(1, clause);
        }
        return sub;
    }

    static boolean usesVar(final XQueryAst ast, final NameEntry var) {
        if (ast.getType() == 166 && ast.leftOperand == var) {
            return true;
        }
        for (final XQueryAst sub : ast) {
            if (usesVar(sub, var)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Only a type 7 binding whose child 1 is a type 8 node can qualify. That node's leftOperand is
     * the context variable, and each conjunct of a type 109 condition is matched separately. The
     * answer depends on the first spec alone: with specs [s1, s2], supporting {s1} gives true and
     * supporting {s2} gives false.
     */
    private static boolean supportsOrder(final XQueryAst ast, final NameEntry var, final List<XQueryAst> orderSpecs) {
        final Set<XQueryAst> supportedOrderSpecs = new HashSet<XQueryAst>();
        if (ast.getType() == 7) {
            final XQueryAst pred = ast.childAt(1);
            if (pred.getType() == 8) {
                final NameEntry contextVar = pred.leftOperand;
                final XQueryAst cond = pred.childAt(1);
                XQueryAst child;
                if (cond.getType() == 109) {
                    final XQueryAst andExpr = cond;
                    for (final XQueryAst childAst : andExpr.getChildren()) {
                        child = childAst;
                        matchOrderSpecs(ast, var, orderSpecs, supportedOrderSpecs, contextVar, child);
                    }
                } else {
                    matchOrderSpecs(ast, var, orderSpecs, supportedOrderSpecs, contextVar, cond);
                }
            }
            int i = 0;
            while (i < orderSpecs.size() && supportedOrderSpecs.contains(orderSpecs.get(i))) {
                ++i;
            }
            return i > 0;
        }
        return false;
    }

    /**
     * Each spec that cond matches stamps cond with the spec's 1-based position in slotIndex and
     * copies its isNew flag. If several specs match, the last one's position remains.
     */
    private static void matchOrderSpecs(final XQueryAst root, final NameEntry var, final List<XQueryAst> orderSpecs, final Set<XQueryAst> supportedOrderSpecs, final NameEntry contextVar, final XQueryAst cond) {
        for (int i = 0; i < orderSpecs.size(); ++i) {
            final XQueryAst spec = orderSpecs.get(i);
            if (matchesOrderKey(spec, cond, root) || matchesFirstChild(cond, spec.childAt(0), contextVar, var)) {
                supportedOrderSpecs.add(spec);
                cond.slotIndex = i + 1;
                cond.isNew = spec.isNew;
            }
        }
    }

    /**
     * A type 124 condition matches only when the whole child-0 chain holds at most one type 124
     * condition and the spec's first child has a leftOperand whose visited flag is set.
     */
    private static boolean matchesOrderKey(final XQueryAst spec, final XQueryAst ccond, final XQueryAst root) {
        if (ccond.getType() == 124 && !hasMultiplePredicates(root)) {
            final XQueryAst specChild = spec.childAt(0);
            return specChild != null && specChild.leftOperand != null && specChild.leftOperand.visited;
        }
        return false;
    }

    private static boolean hasMultiplePredicates(final XQueryAst root) {
        int count = 0;
        for (XQueryAst ast = root; ast != null; ast = ast.childAt(0)) {
            XQueryAst pred = ast.childAt(1);
            if (pred != null && pred.getType() == 8) {
                for (XQueryAst cond = pred.childAt(1); cond != null; cond = cond.childAt(1)) {
                    if (cond.getType() == 124) {
                        ++count;
                    }
                }
            }
        }
        return count > 1;
    }

    private static boolean matchesFirstChild(final XQueryAst firstChild, final XQueryAst spec, final NameEntry contextVar, final NameEntry var) {
        switch (firstChild.getType()) {
            case 34:
            case 111:
            case 112:
            case 113:
            case 114:
            case 115: {
                return matchesTree(firstChild.childAt(0), spec, contextVar, var) || matchesTree(firstChild.childAt(1), spec, contextVar, var);
            }
            default: {
                return matchesTree(firstChild, spec, contextVar, var);
            }
        }
    }

    /**
     * Structural comparison: null equals only null, child counts must agree, and children are
     * compared before the nodes themselves. Nodes that isSameNode rejects still match when both
     * are type 166 and the condition side refers to contextVar while the spec side refers to var.
     */
    private static boolean matchesTree(final XQueryAst firstChild, final XQueryAst spec, final NameEntry contextVar, final NameEntry var) {
        if (firstChild == null || spec == null) {
            return firstChild == spec;
        }
        if (firstChild.getChildCount() != spec.getChildCount()) {
            return false;
        }
        for (int i = 0; i < firstChild.getChildCount(); ++i) {
            final XQueryAst childA = firstChild.childAt(i);
            final XQueryAst childB = spec.childAt(i);
            if (!matchesTree(childA, childB, contextVar, var)) {
                return false;
            }
        }
        if (!XQueryBaseParser.isSameNode(firstChild, spec)) {
            if (firstChild.getType() == 166 && spec.getType() == 166 && firstChild.leftOperand == contextVar && spec.leftOperand == var) {
                return true;
            }
            return false;
        }
        return true;
    }

    /**
     * Follows child 0 down to the leftmost leaf and returns that leaf's variable when it is a type
     * 166 node, otherwise null.
     */
    private static NameEntry rootVar(XQueryAst orderSpec) {
        while (orderSpec.childAt(0) != null) {
            orderSpec = orderSpec.childAt(0);
        }
        if (orderSpec.getType() == 166) {
            return orderSpec.leftOperand;
        }
        return null;
    }
}
