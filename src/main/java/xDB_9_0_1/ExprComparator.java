package xDB_9_0_1;

import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Map;

import javax.xml.namespace.QName;

import org.antlr.runtime.CommonToken;

/**
 * Rewrites queries that iterate over distinct values and then look up the items sharing each value
 * into a "group by" FLWOR, so that all items with the same key are clustered and fetched together.
 */
public final class ExprComparator
{
    private final String fileName;
    private XQueryAst queryRoot;
    private PrintWriter debugOut;

    private ExprComparator(String fileName)
    {
        this.fileName = fileName;
    }

    /**
     * Each call builds a fresh instance, so the per-rewrite state (queryRoot, boundPaths,
     * debugOut) is never shared between calls. The tree is rewritten in place, and the same root
     * object is returned.
     */
    public static XQueryAst rewrite(String filename, XQueryAst root)
    {
        ExprComparator optimizer = new ExprComparator(filename);
        return optimizer.rewriteTree(root);
    }

    /**
     * Only the node type and its first child's type are checked. A node of type 71 must have a
     * child 0, or childAt(0) is dereferenced as null.
     */
    private static boolean isForOverCall(XQueryAst ast)
    {
        return ast.getType() == 71 &&
                ast.childAt(0).getType() == 18;
    }

    /**
     * Performs a depth-first traversal of the AST, trying a rewrite at every for clause
     * that iterates over a function call.
     * If the given ast is null, the method returns null.
     * @param ast the ast to traverse
     */
    private XQueryAst rewriteTree(XQueryAst ast)
    {
        if(ast == null) { return null; }

        if(isForOverCall(ast))
        {
            // This state is reset at every matching for clause. A match nested inside another
            // match therefore replaces the outer one's queryRoot and boundPaths. rewriteNode and
            // rewriteGroupClause read these fields instead of taking them as parameters.
            queryRoot = ast;
            boundPaths = new HashMap<NameEntry, XQueryAst>();
            debugOut = queryRoot.getSettings().getDebugWriter(null, 1);

            // The first argument of the call is the reference path that inner for clauses and
            // predicates are compared against.
            final XQueryAst nodeSource = ast.childAt(0).childAt(0);
            final XQueryAst nextAST = ast.childAt(1);
            rewriteNode(nextAST, ast.leftOperand, nodeSource);
        }

        // Always iterate over all children, whether we handle this node or not
        for (final XQueryAst t : ast)
        {
            rewriteTree(t);
        }

        // The node is returned even after a rewrite, because rewrites change it in place. The
        // result is null only for null input.
        return ast;
    }

    /**
     * Check if a node is of the form for $var in bindingAST where $var = bindingAST, if so,
     * rewrite the node to be a group by expression.
     */
    private boolean rewriteNode(XQueryAst currentNode,
                                NameEntry groupie, XQueryAst reference)
    {
        // The search is depth-first and stops at the first rewrite that succeeds. Each top-level
        // call therefore rewrites at most one place.
        if(currentNode.getType() == 71)
        {
            // Determine the bindingPath for the for loop
            final XQueryAst boundPath = currentNode.childAt(0);
            final XQueryAst rest = findBindingAncestor(reference, boundPath);

            // At this point, we have only a potential match, but no actual match
            if (rest != null)
            {
                // The binding is recorded before the where clause is checked, and it is kept even
                // when no rewrite follows. Later pathsEquivalent calls in this search can then
                // substitute the variable with its bound path.
                boundPaths.put(currentNode.leftOperand, boundPath);
                final XQueryAst wherePart = currentNode.childAt(1);

                if (wherePart != null && wherePart.getType() == 78)
                {
                    // Conjunctions of type 109 are walked as a right-nested chain. For 109(c1,
                    // 109(c2, c3)), the order tested is c1, c2, c3.
                    XQueryAst parent = wherePart.childAt(0);
                    XQueryAst condition = null;
                    while(parent != null)
                    {
                        // We support multiple predicates
                        // Take the left one to find a candidate rewrite
                        if(parent.getType() == 109)
                        {
                            condition = parent.childAt(0);
                            parent = parent.childAt(1);
                        }
                        else
                        {
                            condition = parent;
                            parent = null;
                        }
                        if (rewriteGroupClause(currentNode, groupie, reference,
                                boundPath, rest, condition))
                        {
                            // Completely disable the where condition by changing it to a "1"
                            condition.setType(206);
                            condition.setText("1");
                            condition.clearChildren();
                            return true;
                        }
                    }
                }
            }
        }
        else if(currentNode.getType() == 7)
        {
            // Match for $var in bindingAST[$var = predicate]
            final XQueryAst nodesource = currentNode.childAt(0);
            final XQueryAst predicate = currentNode.childAt(1);

            if(predicate.getType() == 8)
            {
                // Child 0 of the predicate is the filtered path and child 1 is the filter. Only a
                // filter of type 34 is considered.
                final XQueryAst condition = predicate.childAt(1);

                if (condition.getType() == 34)
                {
                    final XQueryAst firstUnequal =
                        findBindingAncestor(reference, nodesource);

                    // firstUnequal is the ancestor of reference whose first child matches
                    // nodesource. Its second child must equal the filtered path.
                    if(firstUnequal != null &&
                        pathsEquivalent(firstUnequal.childAt(1),
                            predicate.childAt(0), null, boundPaths))
                    {
                        final XQueryAst leftOp = condition.childAt(0);
                        final XQueryAst rightOp = condition.childAt(1);

                        // The groupie variable may be on either side of the comparison. The other
                        // side must match the reference, with firstUnequal allowed to stand in for
                        // a leading context item.
                        if( (leftOp.getType() == 166 &&
                                leftOp.leftOperand == groupie &&
                                pathsEquivalent(reference, rightOp,
                                        firstUnequal, boundPaths)) ||
                            (rightOp.getType() == 166 &&
                                rightOp.leftOperand == groupie &&
                                pathsEquivalent(reference, leftOp,
                                        firstUnequal, boundPaths)) )
                        {
                            logRewrite(currentNode);
                            // buildGroupedFor turns queryRoot itself into the group by. It hands
                            // back the variable reference that replaces currentNode.
                            final XQueryAst groupedFetch =
                                buildGroupedFor(queryRoot,
                                                queryRoot.childAt(0).childAt(0),
                                                firstUnequal);
                            if(groupedFetch != null)
                            {
                                // copyFrom overwrites currentNode in place, so its parent keeps
                                // pointing at the same object.
                                currentNode.copyFrom(groupedFetch);
                                return true;
                            }
                        }
                    }
                }
            }
        }

        // Children are searched only when this node itself was not rewritten.
        for(final XQueryAst child : currentNode)
        {
            if(rewriteNode(child, groupie, reference)) { return true; }
        }
        return false;
    }

    /**
     * Turns the query root into a group by when the condition compares the groupie variable
     * with the reference path.
     */
    private boolean rewriteGroupClause(XQueryAst groupedForClause,
                                       NameEntry groupie, XQueryAst reference,
                                       XQueryAst boundPath, XQueryAst rest,
                                       XQueryAst condition)
    {
        if (condition.getType() == 34)
        {
            final XQueryAst leftOp = condition.childAt(0);
            final XQueryAst rightOp = condition.childAt(1);

            if( (rightOp.getType() == 166 &&
                    rightOp.leftOperand == groupie &&
                    pathsEquivalent(leftOp, reference, null, boundPaths)) ||
                (leftOp.getType() == 166 &&
                    leftOp.leftOperand == groupie &&
                    pathsEquivalent(rightOp, reference, null, boundPaths)) )
            {
                logRewrite(groupedForClause);

                final XQueryAst groupieNode =
                    new XQueryAst(new CommonToken(166, "node of groupie"),
                                  queryRoot.getSettings());
                groupieNode.leftOperand =
                        new NameEntry(new QName("groupie node variable"),
                                      true,
                                      false);
                // count is raised once here and once more before the children are added. That
                // matches the two holders of this entry: groupieNode and queryRoot.rightOperand.
                groupieNode.leftOperand.count++; // both node pointers refer to this
                // The old children are read before any setChild call, because setChild(0) below
                // would overwrite the distinct values call.
                queryRoot.setType(17);
                queryRoot.setText("group by");

                // Keep the original children of the query root
                final XQueryAst origDVCall = queryRoot.childAt(0);
                final XQueryAst origReturnTree = queryRoot.childAt(1);

                // Afterwards queryRoot's children are [rest's first child, distinct values call,
                // return tree]. This is the same order buildGroupedFor produces.
                queryRoot.setChild(0, rest.childAt(0));
                queryRoot.deleteChild(1);
                queryRoot.rightOperand = groupieNode.leftOperand;

                // groupby expr
                rest.setChild(0, groupieNode);

                // Adjust the pointers in the original distinct values call
                origDVCall.setChild(0, reference);

                // Add the expressions after the group by clause
                groupieNode.leftOperand.count++;
                queryRoot.addChild(origDVCall); // the distinct values call
                queryRoot.addChild(origReturnTree); // the return

                // Bind the group var on the group by flwor
                final NameEntry groupVar =
                    new NameEntry(new QName("group var"), false, false);
                // The for clause's binding is replaced by this reference. The for then iterates
                // over the group variable, which the group by binds through fourthOperand.
                final XQueryAst groupFetch =
                    new XQueryAst(groupedForClause,
                                  166, "group fetch");
                groupFetch.leftOperand = groupVar;
                groupFetch.leftOperand.count++;
                queryRoot.fourthOperand = groupVar;

                // The grouped for clause now iterates over the group
                groupedForClause.setChild(0, groupFetch);

                return true;
            }
        }
        return false;
    }

    private void logRewrite(XQueryAst ast)
    {
        if(debugOut != null)
        {
            debugOut.println(XQueryBaseParser.locationOf(fileName, ast) +
                             "Detected group by equivalent clause, rewriting query.");
        }
    }

    /**
     * Rewrites forNode in place into a group by with children [copy of pathToGrouped,
     * distinct-values(pathToGroupie), original return]. pathToGrouped itself is overwritten with
     * the groupie variable. The returned node is a fresh reference to the grouped fetch variable.
     */
    private XQueryAst buildGroupedFor(XQueryAst forNode,
                                       XQueryAst pathToGroupie,
                                       XQueryAst pathToGrouped)
    {
        // The return clause is captured before clearChildren drops it.
        final XQueryAst returnClause = forNode.childAt(1);
        final XQueryAst groupieVar =
            new XQueryAst(pathToGroupie, 166, "groupie var");
        groupieVar.leftOperand =
            new NameEntry(new QName("", "", "groupie var"), true, false);

        // First alter the FLWOR expression to become a group by
        forNode.setType(17);
        forNode.clearChildren();

        // The clone must be taken before pathToGrouped is overwritten two lines below. In the
        // reverse order, the variable would be cloned instead of the path.
        forNode.addChild(pathToGrouped.cloneNode());

        final XQueryAst dvCall =
            new XQueryAst(pathToGroupie, 18, "distinct-values");
        dvCall.qname = new QName("http://www.w3.org/2005/xpath-functions", "distinct-values");
        pathToGrouped.copyFrom(groupieVar);
        dvCall.addChild(pathToGroupie);
        forNode.addChild(dvCall);
        forNode.addChild(returnClause);

        // Construct the variable for the grouped fetch
        final XQueryAst groupedRetrieval =
            new XQueryAst(pathToGroupie, 166, "grouped fetch");
        groupedRetrieval.leftOperand =
            new NameEntry(new QName("", "", "grouped fetch"), false, false);
        // Set the diverse pointers
        forNode.rightOperand = groupieVar.leftOperand;
        forNode.rightOperand.count++;
        forNode.fourthOperand = groupedRetrieval.leftOperand;
        forNode.fourthOperand.count++;

        return groupedRetrieval;
    }

    private Map<NameEntry, XQueryAst> boundPaths;

    /**
     * Tests whether two expression trees are equivalent: structurally equal, or equal after
     * replacing a variable by its bound path, or equal after dropping a leading
     * contextItemSubstitute step.
     */
    public static boolean pathsEquivalent(final XQueryAst first, final XQueryAst second,
                                          final XQueryAst contextItemSubstitute,
                                          final Map<NameEntry, XQueryAst> pathSubstitutions)
    {
        // One null but not the other
        if((first == null) ^ (second == null)) { return false; }
        if(first == null) { return true; } // both null

        // isSameNode compares only the two root nodes. Their children are compared recursively
        // below.
        boolean equiv = XQueryBaseParser.isSameNode(first, second);
        assert second != null;
        // If the paths aren't strictly equal we check for some more general equivalences
        if(!equiv)
        {
            // Substitution applies only to the first argument, so swapping the arguments can
            // change the result.
            if(first.getType() == 166)
            {
                if(pathSubstitutions != null &&
                    pathSubstitutions.containsKey(first.leftOperand))
                {
                    equiv = pathsEquivalent(pathSubstitutions.get(first.leftOperand),
                                            second, contextItemSubstitute, pathSubstitutions);
                }
            }
            else if(first.getType() == 7 && second.getType() == 33)
            {
                // path starting with context item is equivalent
                // to same path without it as the first step
                if(first.childAt(0) == contextItemSubstitute)
                {
                    equiv = pathsEquivalent(first.childAt(1), second, contextItemSubstitute, pathSubstitutions);
                }
            }
        }
        else // If the root nodes match, compare the children
        {
            // Trees with different child counts never match, even if the shared children do.
            if(first.getChildCount() != second.getChildCount()) { return false; }

            for (int i = 0; i < first.getChildCount(); i++)
            {
                final XQueryAst firstChild = first.childAt(i);
                final XQueryAst secondChild = second.childAt(i);
                equiv = pathsEquivalent(firstChild, secondChild, contextItemSubstitute, pathSubstitutions);

                if (!equiv)
                {
                    return false;
                }
            }
            return true;
        }
        return equiv;
    }

    /**
     * Walks down the first-child chain of haystack and returns the node whose first child matches
     * needle, not the match itself. haystack itself is never compared. For the chain a -> b -> c
     * with needle equivalent to c, the result is b. haystack must be non-null.
     */
    private XQueryAst findBindingAncestor(XQueryAst haystack, XQueryAst needle)
    {
        XQueryAst currentHaystack;
        while((currentHaystack = haystack.childAt(0)) != null)
        {
            if(pathsEquivalent(currentHaystack, needle, null, boundPaths))
            {
                return haystack;
            }
            haystack = currentHaystack;
        }

        // Can only arrive here when elements aren't equal
        return null;
    }
}
