/*
 * Keeps or drops nodes depending on whether they appear in the results of a lookup step. On the
 * first computeCost call, every lookup result is loaded into a hash map from node to score. Each
 * later call is then a single map probe. A negative cost means the node is dropped. Four counters
 * record map loads, hits, kept nodes and dropped nodes, and writeTo reports them.
 */
package xDB_9_0_1;

import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Set;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public final class HashIntersectStep extends NodeReadAccess {

    public HashIntersectStep(boolean negated, StepSequence setLookup) {
        this.negated = negated;
        this.setLookup = setLookup;
    }

    @Override
    public NodeReadAccess withFlag(boolean previousMustBeElement) {
        // The flag is ignored; the copy gets an optimized lookup and fresh counters and map.
        return new HashIntersectStep(negated, setLookup.optimize());
    }

    @Override
    public double computeCost(EvalContext result, Item node, NodeStep step) {
        // The map is built once, from the context of the first call, and reused for every later
        // node. If a node appears twice in the lookup, its later score wins, but both loads are
        // counted.
        if (scores == null) {
            scores = new HashMap<StoredNode, Double>();
            StepSequence lookup = setLookup;
            Item value;
            while ((value = lookup.evaluate(result, false)) != null) {
                resultsIntoMap++;
                scores.put(value.getNode(), value.getScore());
            }
        }
        Double score = scores.get(node.getNode());
        if (score == null) {
            if (negated) {
                resultsOut++;
                // A node kept by a negated step gets a fixed cost of 1.0 rather than its own
                // score.
                return 1.0;
            }
            else {
                resultsFiltered++;
                return -1.0;
            }
        }
        else {
            resultsOutOfMap++;
            if (negated) {
                resultsFiltered++;
                return -1.0;
            }
            else {
                resultsOut++;
                // The node's score is multiplied by its score in the set. For example, 0.5 and 0.8
                // give 0.4.
                return node.getScore() * score;
            }
        }
    }

    @Override
    public Set<QueryCondition> getDependencies() {
        return setLookup.getDependencies();
    }

    @Override
    public void explain(PrintWriter out, boolean fromStep) {
        if (negated) {
            out.print(". not in ");
        }
        else {
            out.print(". in ");
        }
        setLookup.explain(out, false);
    }

    @Override
    public void writeTo(Document document, Element parent) {
        // The counters show whatever has built up so far, which is zero if computeCost has not
        // run.
        Element element = document.createElement("inodeintersect");
        parent.appendChild(element);
        element.setAttribute("negated", Boolean.toString(negated));
        element.setAttribute("strategy", "hash");
        element.setAttribute("resultsintomap", Integer.toString(resultsIntoMap));
        element.setAttribute("resultsoutofmap", Integer.toString(resultsOutOfMap));
        element.setAttribute("resultsout", Integer.toString(resultsOut));
        element.setAttribute("resultsfiltered", Integer.toString(resultsFiltered));
        setLookup.writeTo(document, element);
    }

    private final boolean negated;
    private final StepSequence setLookup;

    /**
     * Stays null until the first computeCost call fills it.
     */
    private HashMap<StoredNode, Double> scores;
    private int resultsIntoMap;
    private int resultsOutOfMap;
    private int resultsOut;
    private int resultsFiltered;
}
