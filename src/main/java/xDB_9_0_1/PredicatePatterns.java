/*
 * Holds static checks that recognise path and predicate shapes in an XQueryAst by node type code,
 * child position and the identity of the bound variable's NameEntry, plus an in-place rewrite of
 * positional predicates. The checks are layered: isAxisStep feeds isBoundAxisStep, which feeds
 * isBoundPath. isBoundPath feeds isChainedPath, isContextPath and isSimplePath, and isSimplePath
 * feeds isSimpleFilterPath. isMovablePredicate uses these to decide whether a condition only tests
 * a step over one variable. rewriteTree walks the tree bottom-up and rewrites each type-8 node.
 */
package xDB_9_0_1;

import javax.xml.namespace.QName;

public final class PredicatePatterns {

    private PredicatePatterns() {
    }

    private static boolean isAxisStep(XQueryAst t) {
        switch (t.getType()) {
            case 151:
            case 152:
            case 153:
                return true;
            default:
                return false;
        }
    }

    /**
     * Accepts step types 33 and 162 to 165 whose first child is an axis step over a type-166
     * variable node. A null entry accepts any variable. Otherwise the variable must be that exact
     * entry object.
     */
    private static boolean isBoundAxisStep(XQueryAst t, NameEntry entry) {
        switch (t.getType()) {
            case 33:
            case 162:
            case 163:
            case 164:
            case 165:
                XQueryAst axis = t.childAt(0);
                if (!isAxisStep(axis)) {
                    return false;
                }
                XQueryAst variable = axis.childAt(0);
                if (variable.getType() != 166) {
                    return false;
                }
                return entry == null || entry == variable.leftOperand;
            default:
                return false;
        }
    }

    /**
     * For a type-8 node, its fifthOperand entry must have a count of 0 before its first child is
     * checked. Any other node is checked as a step directly.
     */
    public static boolean isBoundPath(XQueryAst t, NameEntry entry) {
        if (t.getType() == 8) {
            if (t.fifthOperand.count > 0) {
                return false;
            }
            return isBoundAxisStep(t.childAt(0), entry);
        } else {
            return isBoundAxisStep(t, entry);
        }
    }

    /**
     * A type-8 node qualifies whenever its fifthOperand is unused, whatever its children are.
     * Otherwise any bound axis step qualifies.
     */
    public static boolean isContextPath(XQueryAst t) {
        if (t.getType() == 8) {
            return t.fifthOperand.count == 0;
        } else {
            return isBoundAxisStep(t, null);
        }
    }

    /**
     * A type-7 node is simple when its second child is bound to the node's own leftOperand
     * variable.
     */
    public static boolean isSimplePath(XQueryAst t) {
        if (t.getType() == 7) {
            return isBoundPath(t.childAt(1), t.leftOperand);
        } else {
            return isContextPath(t);
        }
    }

    /**
     * For type 71 the second child is checked, or the third when the second has type 26. That
     * child must have type 78 and must not use the node's rightOperand variable, if there is one.
     */
    public static boolean isSimpleFilterPath(XQueryAst t) {
        if (t.getType() == 71) {
            XQueryAst secondChild = t.childAt(1);
            if (secondChild.getType() == 26) {
                secondChild = t.childAt(2);
            }
            return secondChild.getType() == 78 &&
                    (t.rightOperand == null ||
                    !AstRewriter.usesVar(secondChild, t.rightOperand));
        } else {
            return PredicatePatterns.isSimplePath(t);
        }
    }

    /**
     * Unwinds nested type-7 nodes. Take an outer 7 with variable y over (an inner 7 with variable
     * x over a, b) and c. With entry e, it requires a bound to e, b bound to x and c bound to y.
     */
    public static boolean isChainedPath(XQueryAst t, NameEntry entry) {
        switch (t.getType()) {
            case 7:
            {
                XQueryAst steps = t.childAt(0);
                NameEntry next = t.leftOperand;
                return isChainedPath(steps, entry) && isBoundPath(t.childAt(1), next);
            }
            default:
                return isBoundPath(t, entry);
        }
    }

    /**
     * Accepts three shapes: the variable itself (166), an axis step over the variable (33 or 164),
     * or a type-150 node whose child is the variable.
     */
    private static boolean isVarStep(XQueryAst t, NameEntry entry) {
        switch (t.getType()) {
            case 166:
                return t.leftOperand == entry;
            case 33:
            case 164:
            {
                XQueryAst child = t.childAt(0);
                if (!isAxisStep(child)) {
                    return false;
                }
                XQueryAst c = child.childAt(0);
                return c.getType() == 166 && c.leftOperand == entry;
            }
            case 150:
            {
                XQueryAst attr = t.childAt(0);
                return attr.getType() == 166 && attr.leftOperand == entry;
            }
            default:
                return false;
        }
    }

    private static boolean isVarPredicateStep(XQueryAst t, NameEntry entry) {
        switch (t.getType()) {
            case 7: {
                XQueryAst steps = t.childAt(0);
                NameEntry next = t.leftOperand;
                return isChainedPath(steps, entry) && isVarStep(t.childAt(1), next);
            }
            // A type-23 node qualifies when its first child is the variable and its second child
            // has type 35 or 4.
            case 23: {
                XQueryAst node = t.childAt(0);
                if (node.getType() == 166 && node.leftOperand == entry) {
                    XQueryAst key = t.childAt(1);
                    int keytype = key.getType();
                    return keytype == 35 || keytype == 4;
                } else {
                    return false;
                }
            }
            default:
                return isVarStep(t, entry);
        }
    }

    /**
     * True when one side of the condition is a step over entry, and the other operands do not
     * refer to entry, position or score. backward swaps the two sides for binary comparisons.
     * Three-operand forms and starts-with are refused when backward is set.
     */
    public static boolean isMovablePredicate(XQueryAst cond, NameEntry entry, NameEntry position, NameEntry score, boolean backward) {
        XQueryAst p1;
        XQueryAst p2;
        XQueryAst p3 = null;
        switch (cond.getType()) {
            case 14:
                // A type-14 wrapper is looked through, and its single child is checked.
                return isMovablePredicate(cond.childAt(0), entry, position, score, backward);
            case 34:
            case 118:
            case 113:
            case 119:
            case 114:
            case 117:
            case 111:
            case 112:
            case 115:
            case 120:
                if (backward) {
                    p1 = cond.childAt(1);
                    p2 = cond.childAt(0);
                } else {
                    p1 = cond.childAt(0);
                    p2 = cond.childAt(1);
                }
                break;
            case 124:
            case 19:
                if (backward) {
                    return false;
                } else {
                    p1 = cond.childAt(0);
                    p2 = cond.childAt(1);
                    p3 = cond.childAt(2);
                }
                break;
            case 210:
            {
                QName qname = cond.qname;
                if ("http://www.w3.org/2005/xpath-functions".equals(qname.getNamespaceURI()) && "starts-with".equals(qname.getLocalPart())) {
                    // starts-with is accepted only with exactly two arguments: a second child
                    // present and no third.
                    if (backward) {
                        return false;
                    } else {
                        p1 = cond.childAt(0);
                        p2 = cond.childAt(1);
                        if (p2 != null) {
                            p3 = cond.childAt(2);
                            if (p3 != null) {
                                return false;
                            }
                        } else {
                            return false;
                        }
                        break;
                    }
                } else {
                    return false; // unsupported
                }
            }
            // Type 150 is decided here on its own and skips the operand checks below.
            case 150:
            {
                XQueryAst var = cond.childAt(0);
                return var.getType() == 166 && var.leftOperand == entry;
            }
            default:
                return false;
        }

        // Moving the predicate is allowed only if the other side stays valid without the loop
        // variable, its position and its score.
        if (AstRewriter.usesVar(p2, entry)) {
            return false;
        }
        if (position != null && AstRewriter.usesVar(p2, position)) {
            return false;
        }
        if (score != null && AstRewriter.usesVar(p2, score)) {
            return false;
        }

        if (p3 != null) {
            if (AstRewriter.usesVar(p3, entry)) {
                return false;
            }
            if (position != null && AstRewriter.usesVar(p3, position)) {
                return false;
            }
            if (score != null && AstRewriter.usesVar(p3, score)) {
                return false;
            }
        }

        return isVarPredicateStep(p1, entry);
    }

    /**
     * The predicate is the node's second child. A bare reference to the fifthOperand variable
     * turns the node into type 9 and removes the predicate. A comparison of type 111, 112, 117 or
     * 118 whose left side is the fourthOperand variable is replaced by its right side, and
     * sixthOperandType records the comparison kind. In both cases the entry's count drops by one,
     * because one reference has left the tree.
     */
    private static void rewritePositional(XQueryAst t) {
        XQueryAst cond = t.childAt(1);
        int condtype = cond.getType();
        switch (condtype) {
            case 166: {
                NameEntry entry = cond.leftOperand;
                if (entry != t.fifthOperand) {
                    return;
                }
                
                t.setType(9);
                t.deleteChild(1); // remove predicate expression
                entry.count--;
                return;
            }
            case 111:
            case 112:
            case 117:
            case 118: {
                XQueryAst position = cond.childAt(0);
                if (position.getType() != 166) {
                    return;
                }
                NameEntry entry = position.leftOperand;
                if (entry != t.fourthOperand) {
                    return;
                }
                
                XQueryAst expr = cond.childAt(1);
                t.setChild(1, expr);
                entry.count--;

                switch (condtype) {
                    case 111:
                        t.sixthOperandType = 3;
                        break;
                    case 112:
                        t.sixthOperandType = 4;
                        break;
                    case 117:
                        t.sixthOperandType = 1;
                        break;
                    case 118:
                        t.sixthOperandType = 2;
                        break;
                }
            }
        }
    }
    
    public static void rewriteTree(XQueryAst t) {
        // Children are rewritten first, so inner filters are already in their final form when the
        // outer node is checked.
        for (XQueryAst c : t) {
            rewriteTree(c);
        }
        
        if (t.getType() == 8) {
            rewritePositional(t);
        }
    }
}
