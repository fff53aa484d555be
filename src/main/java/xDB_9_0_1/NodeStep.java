package xDB_9_0_1;

import java.io.PrintWriter;
import java.util.Set;

import javax.xml.namespace.QName;

import org.w3c.dom.Node;

/**
 * Common base of the parts of an index plan: the node sources (lookups and their combinations) and
 * the steps and conditions that filter or navigate from the nodes they deliver. A part may carry
 * a node test, which its steps apply to the nodes they reach.
 */
public abstract class NodeStep implements DomExportable
{
    /**
     * Kind of the node test: 0 matches a document node, 1 an element of the name nodeTestName(),
     * 2 any node.
     */
    protected int nodeTestKind = 2;

    private QName nodeTestName;

    /**
     * The path step of the query that this part answers, if any.
     */
    private StepExpr pathParent;

    public void setNodeTest(final int kind, final QName name)
    {
        this.nodeTestKind = kind;
        this.nodeTestName = name;
    }

    public QName nodeTestName()
    {
        return nodeTestName;
    }

    /**
     * True for items that can be navigated from, that is nodes.
     */
    public boolean acceptsNode(final Item item)
    {
        return item != null && item.isNode();
    }

    /**
     * Applies the node test. A name test accepts elements whose name equals the test name, where a
     * wildcard part of the test name matches any value.
     */
    public boolean matchesNodeTest(final Item item)
    {
        switch (nodeTestKind)
        {
            case 0:
                return item.isNode() && item.getNodeType() == 9;
            case 1:
            {
                if (!item.isNode() || item.getNodeType() != 1)
                {
                    return false;
                }
                if (nodeTestName == null)
                {
                    return true;
                }
                final Node node = item.getNode();
                final String uri = node.getNamespaceURI();
                final String local = node.getLocalName() != null ? node.getLocalName() : node.getNodeName();
                return NameUtil.matches(nodeTestName, new QName(uri == null ? "" : uri, local));
            }
            case 2:
                return true;
            default:
                return false;
        }
    }

    /**
     * Context position of node among the nodes this part yields beside it: one more than the
     * number of its preceding siblings that pass the node test.
     */
    public int countMatches(final Item node)
    {
        int position = 1;
        for (Item sibling = node.previousSibling(); sibling != null; sibling = sibling.previousSibling())
        {
            if (matchesNodeTest(sibling))
            {
                ++position;
            }
        }
        return position;
    }

    /**
     * Whether node stands at the position value (subtype 0) or at most at value (other
     * subtypes).
     */
    public boolean matchesPosition(final Item node, final int value, final int subtype)
    {
        final int position = countMatches(node);
        return subtype == 0 ? position == value : position <= value;
    }

    public void setPathParent(final StepExpr parent)
    {
        this.pathParent = parent;
    }

    public StepExpr getPathParent()
    {
        return pathParent;
    }

    /**
     * The query conditions that this part evaluates.
     */
    public abstract Set<QueryCondition> getDependencies();

    /**
     * True when the nodes delivered already satisfy the complete path of the query, so that the
     * planner need not check the steps above them (see matchesCompletePath).
     */
    public boolean isSatisfiable()
    {
        return matchesCompletePath();
    }

    /**
     * True when the nodes delivered already satisfy the complete path of the query.
     */
    public boolean matchesCompletePath()
    {
        return false;
    }

    /**
     * Prints the part in the plan notation; fromStep tells that it follows another step.
     */
    public abstract void explain(PrintWriter out, boolean fromStep);

    /**
     * Prints the part as a predicate, in brackets.
     */
    public void printPredicate(final PrintWriter out)
    {
        out.print('[');
        explain(out, false);
        out.print(']');
    }

    @Override
    public String toString()
    {
        final java.io.StringWriter buffer = new java.io.StringWriter();
        final PrintWriter out = new PrintWriter(buffer);
        explain(out, false);
        out.flush();
        return buffer.toString();
    }
}
