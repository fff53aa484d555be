/*
 * Wraps one QueryCondition as a node read step. Scoring a node evaluates the condition through the
 * EvalContext with factor 1. The condition is the step's only dependency. Both explain and writeTo
 * print it as text, writeTo into a "condition" element.
 */
package xDB_9_0_1;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Collections;
import java.util.Set;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * A query condition that no index answers, rechecked on each node a plan link delivers.
 */
public final class InodePredicateStep extends NodeReadAccess
{
    private final QueryCondition condition;

    public InodePredicateStep(final QueryCondition condition)
    {
        this.condition = condition;
    }

    public QueryCondition getCondition()
    {
        return condition;
    }

    @Override
    public NodeReadAccess withFlag(final boolean previousMustBeElement)
    {
        // A condition check does not depend on whether the previous step must be an element, so
        // the same step is returned either way.
        return this;
    }

    @Override
    public double computeCost(final EvalContext result, final Item node, final NodeStep step)
    {
        return result.evaluatePredicate(condition, node, step, 1);
    }

    @Override
    public Set<QueryCondition> getDependencies()
    {
        return Collections.singleton(condition);
    }

    @Override
    public void explain(final PrintWriter out, final boolean fromStep)
    {
        condition.printTo(out, false);
    }

    @Override
    public void writeTo(final Document document, final Element parent)
    {
        // Holds the condition's printed text, the same form that explain writes.
        final Element element = document.createElement("condition");
        parent.appendChild(element);
        final StringWriter text = new StringWriter();
        final PrintWriter out = new PrintWriter(text);
        condition.printTo(out, false);
        out.flush();
        element.setTextContent(text.toString());
    }
}
