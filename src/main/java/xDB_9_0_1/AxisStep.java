package xDB_9_0_1;

import com.minetra.error.xquery.MinetraXQueryInternalException;

import java.io.PrintWriter;
import java.util.HashSet;
import java.util.Set;

import javax.xml.namespace.QName;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * A navigation step of an index plan. The nodes that the part before it delivers stand at a path
 * step of the given axis (1 self, 2 child, 3 descendant, 4 descendant-or-self); from each it walks
 * that axis backwards to the nodes of the step above (the parent, the ancestors), keeps those that
 * pass that step's node test and its predicate, and hands them to the next step. Used as a
 * predicate, it accepts a node from which at least one node is reached.
 */
public final class AxisStep extends NodeReadAccess implements PlanLink
{
    private final short axis;

    /**
     * The path step whose node test this step applies; null tests nothing.
     */
    private StepExpr testStep;

    private AxisStep nextStep;

    private NodeReadAccess predicate;

    /**
     * Start of the walk: the node the current walk began from, and the last node it reached.
     */
    private Item origin;
    private Item current;

    public AxisStep(final short axis)
    {
        this.axis = axis;
    }

    public static String axisName(final short axis)
    {
        switch (axis)
        {
            case 1:
                return "self";
            case 2:
                return "child";
            case 3:
                return "descendant";
            case 4:
                return "descendant-or-self";
            default:
                return "axis(" + axis + ')';
        }
    }

    /**
     * Names the axis this step walks: the backward one of its path step's axis.
     */
    private String walkedAxisName()
    {
        // the backward axes carry the same numbers in the inode path steps
        return InodePathStep.axisName(axis);
    }

    /**
     * Names the node test subtypes of path steps, as they print.
     */
    public static String subtypeName(final short subtype)
    {
        switch (subtype)
        {
            case 0:
                return "element";
            case 1:
                return "node";
            case 2:
                return "text";
            case 3:
                return "comment";
            case 4:
                return "processing-instruction";
            case 5:
                return "exists";
            case 8:
                return "attribute";
            case 9:
                return "document";
            default:
                return "subtype(" + subtype + ')';
        }
    }

    /**
     * Takes the node test from parent, the path step whose nodes this step leads to.
     */
    public void initialize(final StepExpr parent)
    {
        setPathParent(parent);
        if (parent != null)
        {
            setNodeTest(parent);
        }
    }

    public void setNodeTest(final StepExpr step)
    {
        this.testStep = step;
        switch (step.getSubtype())
        {
            case 0:
                setNodeTest(1, step.getQName());
                break;
            case 9:
                setNodeTest(0, null);
                break;
            default:
                setNodeTest(2, null);
                break;
        }
    }

    @Override
    public AxisStep getNextStep()
    {
        return nextStep;
    }

    @Override
    public void setNextStep(final AxisStep next)
    {
        this.nextStep = next;
    }

    @Override
    public NodeReadAccess getPredicate()
    {
        return predicate;
    }

    @Override
    public void setPredicate(final NodeReadAccess predicate)
    {
        this.predicate = predicate;
    }

    /**
     * Restricts the step knowing whether its input consists of elements only. A self step with no
     * node test, predicate or next step adds nothing and is dropped (null) unless keep is set.
     */
    public AxisStep restrict(final boolean previousMustBeElement, final boolean keep)
    {
        final boolean mustBeElement = testStep != null && testStep.getSubtype() == 0;
        if (nextStep != null)
        {
            nextStep = nextStep.restrict(mustBeElement, true);
        }
        if (predicate != null)
        {
            predicate = predicate.withFlag(mustBeElement);
        }
        if (!keep && axis == 1 && testStep == null && predicate == null && nextStep == null)
        {
            return null;
        }
        return this;
    }

    @Override
    public NodeReadAccess withFlag(final boolean previousMustBeElement)
    {
        return restrict(previousMustBeElement, true);
    }

    /**
     * The node test of the path step, by its subtype; name tests compare namespace and local
     * name, where a wildcard part matches anything.
     */
    private boolean passesNodeTest(final Item item)
    {
        if (!item.isNode())
        {
            return false;
        }
        if (testStep == null)
        {
            return true;
        }
        final short type = item.getNodeType();
        if (testStep instanceof RootPathStep)
        {
            // the path starts at a document
            return type == Node.DOCUMENT_NODE;
        }
        switch (testStep.getSubtype())
        {
            case 0:
                return type == Node.ELEMENT_NODE && matchesName(testStep.getQName(), item.getNode());
            case 1:
                return true;
            case 2:
                return type == Node.TEXT_NODE || type == Node.CDATA_SECTION_NODE;
            case 3:
                return type == Node.COMMENT_NODE;
            case 4:
                return type == Node.PROCESSING_INSTRUCTION_NODE
                        && (testStep.getQName() == null
                        || testStep.getQName().getLocalPart().equals(item.getNode().getNodeName()));
            case 8:
                return type == Node.ATTRIBUTE_NODE
                        && (testStep.getQName() == null || matchesName(testStep.getQName(), item.getNode()));
            case 9:
                return type == Node.DOCUMENT_NODE;
            default:
                return matchesNodeTest(item);
        }
    }

    private static boolean matchesName(final QName name, final Node node)
    {
        if (name == null)
        {
            return true;
        }
        final String uri = node.getNamespaceURI();
        final String local = node.getLocalName() != null ? node.getLocalName() : node.getNodeName();
        return NameUtil.matches(name, new QName(uri == null ? "" : uri, local));
    }

    /**
     * The node after node in the backward walk of the axis, or null at the end: the ancestors,
     * nearest first, for the descendant axes.
     */
    private Item following(final Item node)
    {
        switch (axis)
        {
            case 1:
            case 2:
                return null;
            case 3:
            case 4:
                return node.parent();
            default:
                throw new MinetraXQueryInternalException("Unexpected axis " + axis);
        }
    }

    /**
     * The first node of the backward walk from a node of this step: the node itself for the
     * self axes, else its parent.
     */
    private Item first(final Item from)
    {
        switch (axis)
        {
            case 1:
            case 4:
                return from;
            case 2:
            case 3:
                return from.parent();
            default:
                throw new MinetraXQueryInternalException("Unexpected axis " + axis);
        }
    }

    private double score(final EvalContext result, final Item node)
    {
        if (!passesNodeTest(node))
        {
            return -1.0;
        }
        return predicate == null ? 1.0 : predicate.computeCost(result, node, this);
    }

    /**
     * Returns the next node reached from context, through this step and the steps after it, or
     * null when none is left. Successive calls with the same context continue the walk; a
     * different context starts a new one.
     */
    public Item evaluateFrom(final EvalContext result, final Item context)
    {
        if (origin == null || origin != context)
        {
            origin = context;
            current = null;
        }
        while (true)
        {
            if (current != null && nextStep != null)
            {
                final Item next = nextStep.evaluateFrom(result, current);
                if (next != null)
                {
                    return next;
                }
            }
            // a node that fails the test is passed over, and no next step runs from it
            double score = -1.0;
            while (score == -1.0)
            {
                current = current == null ? first(origin) : following(current);
                if (current == null)
                {
                    origin = null;
                    return null;
                }
                score = score(result, current);
            }
            current = current.withScore(current.getScore() * score);
            if (nextStep == null)
            {
                return current;
            }
        }
    }

    @Override
    public double computeCost(final EvalContext result, final Item node, final NodeStep step)
    {
        if (!acceptsNode(node))
        {
            return -1.0;
        }
        final Item found = evaluateFrom(result, node);
        // only existence counts, so the walk is reset for the next node
        origin = null;
        current = null;
        return found == null ? -1.0 : 1.0;
    }

    @Override
    public Set<QueryCondition> getDependencies()
    {
        final Set<QueryCondition> dependencies = new HashSet<QueryCondition>();
        if (predicate != null)
        {
            dependencies.addAll(predicate.getDependencies());
        }
        if (nextStep != null)
        {
            dependencies.addAll(nextStep.getDependencies());
        }
        return dependencies;
    }

    @Override
    public void explain(final PrintWriter out, final boolean fromStep)
    {
        if (fromStep)
        {
            out.print('/');
        }
        out.print(walkedAxisName());
        out.print("::");
        if (testStep == null)
        {
            out.print("node()");
        }
        else
        {
            testStep.printNodeTest(out);
        }
        if (predicate != null)
        {
            predicate.printPredicate(out);
        }
        if (nextStep != null)
        {
            nextStep.explain(out, true);
        }
    }

    @Override
    public void writeTo(final Document document, final Element parent)
    {
        final Element element = document.createElement("axisstep");
        parent.appendChild(element);
        element.setAttribute("axis", walkedAxisName());
        if (testStep != null)
        {
            element.setAttribute("subtype", subtypeName(testStep.getSubtype()));
        }
        if (predicate != null)
        {
            predicate.writeTo(document, element);
        }
        if (nextStep != null)
        {
            nextStep.writeTo(document, element);
        }
    }
}
