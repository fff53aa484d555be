/*
 * Combines two plan-link predicates into one that holds only when both do. The cost is the product
 * of both scores, and a -1.0 from either side makes the result -1.0; when the left side gives
 * -1.0, the right side is not evaluated. The dependencies are the union of both sides'
 * dependencies. Both explain and writeTo emit the left side before the right.
 */
package xDB_9_0_1;

import java.io.PrintWriter;
import java.util.HashSet;
import java.util.Set;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Two predicates of a plan link that must both hold. The left one is tested first; the scores of
 * both multiply.
 */
public final class ConjunctionPredicate extends NodeReadAccess
{
    private final NodeReadAccess left;
    private final NodeReadAccess right;

    public ConjunctionPredicate(final NodeReadAccess left, final NodeReadAccess right)
    {
        this.left = left;
        this.right = right;
    }

    @Override
    public NodeReadAccess withFlag(final boolean previousMustBeElement)
    {
        // The flag goes to both sides and builds a new conjunction, so this one is left unchanged.
        return new ConjunctionPredicate(left.withFlag(previousMustBeElement), right.withFlag(previousMustBeElement));
    }

    @Override
    public double computeCost(final EvalContext result, final Item node, final NodeStep step)
    {
        final double leftScore = left.computeCost(result, node, step);
        if (leftScore == -1.0)
        {
            return -1.0;
        }
        final double rightScore = right.computeCost(result, node, step);
        return rightScore == -1.0 ? -1.0 : leftScore * rightScore;
    }

    @Override
    public Set<QueryCondition> getDependencies()
    {
        // Copying the left set before adding the right leaves both sides' sets unmodified, and a
        // condition that both sides depend on appears only once.
        final Set<QueryCondition> dependencies = new HashSet<QueryCondition>(left.getDependencies());
        dependencies.addAll(right.getDependencies());
        return dependencies;
    }

    @Override
    public void explain(final PrintWriter out, final boolean fromStep)
    {
        left.explain(out, false);
        out.print(" and ");
        right.explain(out, false);
    }

    @Override
    public void writeTo(final Document document, final Element parent)
    {
        final Element element = document.createElement("and");
        parent.appendChild(element);
        left.writeTo(document, element);
        right.writeTo(document, element);
    }
}
