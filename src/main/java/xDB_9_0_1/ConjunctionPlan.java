/*
 * Combines several step sequences into one that yields every item of the first child, then every
 * item of the second, and so on, which is why isOrdered reports false. optimize must run before
 * fetchNextNode or appendElement, because it flattens nested plans and allocates the per-child
 * counters that both read. explain prints the children as a parenthesized comma list followed by
 * the predicate and next step, and appendElement writes the counters into an XML report.
 */
package xDB_9_0_1;

import com.google.common.base.Predicate;
import com.google.common.collect.Iterables;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public final class ConjunctionPlan extends StepSequence {
    private List<StepSequence> children;
    private int index;
    /**
     * One counter per child, counting the items that child has produced; its length equals the
     * child count fixed by optimize.
     */
    private int[] resultsSeen;

    public ConjunctionPlan(List<StepSequence> children) {
        this.children = children;
    }

    public List<StepSequence> getChildren() {
        return children;
    }

    @Override
    public boolean isSatisfiable() {
        // An empty child list counts as satisfiable, since Iterables.all is true when there are no
        // elements.
        return Iterables.all(children, new Predicate<StepSequence>() {
            public boolean apply(StepSequence input) {
                return input.isSatisfiable();
            }
        });
    }

    @Override
    public StepSequence optimize() {
        int size = children.size();
        for (int i = 0; i < size; i++) {
            children.set(i, children.get(i).optimize());
        }
        // Children were optimized in the loop above, so one level of flattening suffices; for
        // example [A, (B1, B2), D] becomes [A, B1, B2, D].
        List<StepSequence> newchildren = new ArrayList<StepSequence>();
        for (int ctr = 0; ctr < size; ctr++) {
            StepSequence child = children.get(ctr);
            if (child instanceof ConjunctionPlan) {
                List<StepSequence> grandchildren = ((ConjunctionPlan) child).getChildren();
                newchildren.addAll(grandchildren);
            } else {
                newchildren.add(child);
            }
        }
        children = newchildren;
        resultsSeen = new int[children.size()];
        return super.optimize();
    }
    
    /**
     * The branches deliver their nodes one after the other, so the union is not in document order.
     */
    @Override
    public boolean isOrdered() {
        return false;
    }

    @Override
    public  boolean isElementStep() {
        for (StepSequence child : children) {
            if (!child.isElementStep()) {
                return false;
            }
        }
        return true;
    }

    @Override
    public Item fetchNextNode(EvalContext result, boolean hasNoWalker) {
        // index persists between calls, so each call resumes with the child that produced the
        // previous item; a child that returns null is passed over for good, and the loop ends with
        // null once the last child is exhausted.
        while (true) {
            StepSequence child = children.get(index);
            Item value = child.evaluate(result, hasNoWalker);
            if (value != null) {
                resultsSeen[index]++;
                return value;
            }
            index++;
            if (index >= children.size()) {
                break;
            }
        }
        return null;
    }

    @Override
    public Set<QueryCondition> getDependencies() {
        // Keeps only the conditions common to every child: children with {a, b} and {b, c} give
        // {b}; with no children the set is empty.
        Set<QueryCondition> ccs = new HashSet<QueryCondition>();
        int childCtr = 0;
        for (StepSequence child : children) {
            if (childCtr == 0) {
                ccs.addAll(child.getDependencies());
            } else {
                ccs.retainAll(child.getDependencies());
            }
            childCtr++;
        }
        return ccs;
    }

    @Override
    public void explain(PrintWriter out, boolean fromStep) {
        out.print('(');
        boolean first = true;
        for (StepSequence child : children) {
            if (first) {
                first = false;
            } else {
                out.print(',');
            }
            child.explain(out, fromStep);
        }
        out.print(')');

        NodeReadAccess cond = getPredicate();
        if (cond != null) {
            cond.printPredicate(out);
        }

        AxisStep next = getNextStep();
        if (next != null) {
            next.explain(out, true);
        }
    }

    @Override
    public Element appendElement(Document document, Element parent) {
        // Sums the per-child counters into totalresultsseen, for example counts 3 and 0 give 3.
        int totalResultsSeen = 0;
        Element element = document.createElement("inodeor");
        parent.appendChild(element);
        element.setAttribute("numchildren", Integer.toString(children.size()));
        Element childrenElement = document.createElement("children");
        element.appendChild(childrenElement);
        for (int childCtr = 0; childCtr < children.size(); childCtr++) {
            Element childElement = document.createElement("child");
            childrenElement.appendChild(childElement);
            childElement.setAttribute("childnumber", Integer.toString(childCtr));
            childElement.setAttribute("resultsseen", Integer.toString(resultsSeen[childCtr]));
            totalResultsSeen += resultsSeen[childCtr];
            StepSequence child = children.get(childCtr);
            child.writeTo(document, childElement);
        }
        element.setAttribute("totalresultsseen", Integer.toString(totalResultsSeen));
        return element;
    }
}
