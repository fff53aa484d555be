/*
 * Base for a path step that takes nodes from fetchNextNode, scores and filters them with an
 * optional predicate, and passes each kept node to an optional next step. evaluate returns one
 * result per call. It keeps the current node in a field between calls, so the next call resumes
 * where the last one stopped. optimize passes the element-only setting down to the next step and
 * the predicate. writeTo exports the step, its predicate and its next step as nested DOM elements.
 */
package xDB_9_0_1;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * The type of path elements.
 * 
 */
public abstract class StepSequence extends NodeStep implements DomExportable, PlanLink {

    private Item currentNode;

    private AxisStep nextStep;

    private NodeReadAccess predicate;

    public final AxisStep getNextStep() {
	return nextStep;
    }

    public final void setNextStep(final AxisStep next) {
	this.nextStep = next;
    }

    public final NodeReadAccess getPredicate() {
	return predicate;
    }

    public final void setPredicate(final NodeReadAccess cond) {
	predicate = cond;
    }

    public abstract boolean isOrdered();

    public StepSequence optimize() {
	final boolean mustBeElement = isElementStep();

	if (nextStep != null) {
	    nextStep = nextStep.restrict(mustBeElement, true);
	}

	if (predicate != null) {
	    predicate = predicate.withFlag(mustBeElement);
	}

	return this;
    }

    public abstract boolean isElementStep();

    public final Item evaluate(final EvalContext result,
	    final boolean hasNoWalker) {
	final AxisStep firststep = getNextStep();
	if (firststep == null) {
	    // With no next step, each call returns the next node the predicate accepts, or null at the
	    // end.
	    advance(result, hasNoWalker);
	    // currentnode has already gone through predicate...
	    return currentNode;
	}

	// currentNode is null only on the first call or after the nodes run out, so the next step can
	// return several results from one node before the step advances.
	if (currentNode == null) {
	    advance(result, hasNoWalker);
	}
	while (currentNode != null) {
	    final Item node = firststep.evaluateFrom(result, currentNode);
	    if (node != null) {
		// currentNode has already gone through predicate...
		return node;
	    }
	    advance(result, hasNoWalker);
	}
	return null;
    }

    private void advance(final EvalContext result,
	    final boolean hasNoWalker) {
	// A predicate score of -1.0 rejects a node. Accepted nodes have their score multiplied by the
	// predicate score, so 0.5 and 0.8 give 0.4, and with no predicate the factor is 1.0.
	double score = -1.0;
	// skip nodes that the predicate rejects with a score of -1.0
	do {
	    currentNode = fetchNextNode(result, hasNoWalker);
	} while (currentNode != null
		&& (score = scoreNode(result, currentNode)) == -1.0);
	if (currentNode != null) {
	    currentNode = currentNode.withScore(currentNode
		    .getScore()
		    * score);
	}
    }

    public abstract Item fetchNextNode(EvalContext result,
	    boolean hasNoWalker);

    private double scoreNode(final EvalContext result, final Item node) {
	return getPredicate() == null ? 1.0 : getPredicate()
		.computeCost(result, node, this);
    }

    @Override
    public void writeTo(final Document document,
	    final Element parent) {
	final Element element = appendElement(document,
		parent);
	if (predicate != null) {
	    predicate.writeTo(document, element);
	}
	if (nextStep != null) {
	    nextStep.writeTo(document, element);
	}
    }

    public abstract Element appendElement(Document doc, Element parent);
}
