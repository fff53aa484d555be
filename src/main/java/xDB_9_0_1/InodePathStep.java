/*
 * Represents one step in a linked chain of steps. Each step has an axis type from 1 to 5 (rendered
 * as self, parent, ancestor, ancestor-or-self and owner-document(.)), a node test kind, an
 * optional condition and an optional next step. simplifyStep rewrites the chain from its tail
 * backwards, splicing out or dropping steps that cannot change the outcome. computeCost checks a
 * given node against the chain and returns the product of the scores, or -1 for no match.
 * nextMatch enumerates matching nodes through the currentNode cursor, which advance moves. explain
 * and writeTo render the same chain as text and as XML.
 */
package xDB_9_0_1;

import com.minetra.error.xquery.MinetraXQueryInternalException;

import java.io.PrintWriter;
import java.util.HashSet;
import java.util.Set;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * One step of an Inode condition.
 */
public final class InodePathStep extends NodeReadAccess implements InodeStep {

    /**
     * Axis code 1 to 5, as listed in axisName. simplifyStep can change 4 into 5.
     */
    private short type;
    private InodePathStep nextStep;
    private NodeReadAccess condition;
    /**
     * Cursor shared by nextMatch and advance. Null means not started or exhausted, and the next
     * advance then restarts from the node it is given.
     */
    private Item currentNode;

    public InodePathStep(short type) {
        this.type = type;
    }

    public void setNextStep(InodePathStep next) {
        this.nextStep = next;
    }

    public NodeReadAccess getCondition() {
        return condition;
    }

    public void setCondition(NodeReadAccess cond) {
        this.condition = cond;
    }

    @Override
    public NodeReadAccess withFlag(boolean previousMustBeElement) {
        // Treated as outside the main branch, so only the tail-dropping rules below apply.
        return simplifyStep(previousMustBeElement, false);
    }

    /**
     * Simplify this step for further processing.
     *
     * @param previousMustBeElement indicates whether this step is applied to
     * element nodes only.
     * @param mainBranch indication whether this step is part of the main logic
     * branch or not.
     * @return the simplified step or null, if step can be eliminated.
     */
    public InodePathStep simplifyStep(boolean previousMustBeElement, boolean mainBranch) {
        // Depends on this step's own axis and node test. It is passed down so the next step and
        // the condition know that their input is always an element.
        boolean mustBeElement = isElementRequired();
        if (nextStep != null) {
            // The tail is simplified first, so the checks below see its result. A null returned
            // here removes the next step entirely.
            nextStep = nextStep.simplifyStep(mustBeElement, mainBranch);
        }
        if (condition != null) {
            condition = condition.withFlag(mustBeElement);
        }

        if (mainBranch) {
            // Node test kinds, as printed by nodeTestString: 0 is document(), 1 is a name, 2 is
            // node().
            switch (nodeTestKind) {
                case 0:
                    // ancestor-or-self::document() becomes owner-document(.)
                    if (type == 4) {
                        type = 5;
                    }
                    break;

                case 2:
                    // A node() step with no condition that is followed by an owner-document step
                    // is spliced out by returning the next step. For parent and ancestor this is
                    // done only when the previous step is known to produce elements.
                    if (nextStep != null && nextStep.type == 5 && condition == null) {
                        switch (type) {
                            case 1:
                            case 4:
                                return nextStep;

                            case 2:
                            case 3:
                                if (previousMustBeElement) {
                                    return nextStep;
                                }
                                break;
                        }
                    }
                    break;
            }

        } else if (nextStep == null && condition == null) {
            // Outside the main branch, a final step with no condition is dropped (null is
            // returned) when its test cannot reject anything on that axis. For example,
            // self::node() always goes. parent::node() goes only when the input is known to be an
            // element.
            switch (type) {
                case 1:
                    if (nodeTestKind == 2) {
                        return null;
                    }
                    break;
                case 2:
                    if (nodeTestKind == 2 && previousMustBeElement) {
                        return null;
                    }
                    break;
                case 3:
                    if ((nodeTestKind == 0 || nodeTestKind == 2) && previousMustBeElement) {
                        return null;
                    }
                    break;
                case 4:
                    if (nodeTestKind == 0 || nodeTestKind == 2) {
                        return null;
                    }
                    break;
            }
        }
        return this;
    }

    /**
     * True only for axes 1 to 4 with a name test. The owner-document axis never requires an
     * element.
     */
    private boolean isElementRequired() {
        switch (type) {
            case 1:
            case 2:
            case 3:
            case 4:
                return nodeTestKind == 1;
            default:
                return false;
        }
    }

    /**
     * Check the node test. If it matches, compute the score of the condition
     * and of the next step.
     */
    private double scoreIfMatches(EvalContext result, Item node) {
        // Scores multiply along the chain: a condition score of 0.5 and a next-step score of 0.8
        // give 0.4. Any -1 makes the whole result -1. The next step starts from the matched node.
        if (matchesNodeTest(node)) {
            double score1 = scoreCondition(result, node);
            if (score1 != -1) { // FALSE SCORE
                if (nextStep == null) {
                    return score1;
                }
                double score2 = nextStep.computeCost(result, node, this);
                return score2 == -1 ? -1 // FALSE SCORE
                        : score1 * score2;
            }
        }
        return -1; // FALSE SCORE
    }

    @Override
    public double computeCost(EvalContext result, Item node, NodeStep step) {
        // Type 1 tests the node itself and type 2 tests its parent. Type 3 tries each strict
        // ancestor and type 4 tries the node and then its ancestors, each returning the first
        // candidate for which the test, condition and rest of the chain all succeed. Type 5 is not
        // handled here and throws.
        switch (type) {
            case 1: {
                return acceptsNode(node) ? scoreIfMatches(result, node) : -1;
            }

            case 2: {
                if (!acceptsNode(node)) {
                    return -1; // FALSE SCORE
                }
                node = node.parent();
                return node == null ? -1 // FALSE SCORE
                        : scoreIfMatches(result, node);
            }

            case 3: {
                if (!acceptsNode(node)) {
                    return -1; // FALSE SCORE
                }
                double score;
                do {
                    node = node.parent();
                    if (node == null) {
                        return -1; // FALSE SCORE
                    }
                } while ((score = scoreIfMatches(result, node)) == -1); // FALSE SCORE
                return score;
            }

            case 4: {
                if (!acceptsNode(node)) {
                    return -1; // FALSE SCORE
                }
                double score;
                while (true) {
                    score = scoreIfMatches(result, node);
                    if (score != -1) { // FALSE SCORE
                        return score;
                    }
                    node = node.parent();
                    if (node == null) {
                        return -1; // FALSE SCORE
                    }
                }
            }

            default:
                throw new MinetraXQueryInternalException("Unexpected Inode type " + type);
        }
    }

    /**
     * First drains the next step's matches below the current candidate. When those run out, the
     * next step's own cursor is back at null, so it restarts from the next candidate. A hit at the
     * end of the chain carries the condition score times the node's score. Null means this step is
     * exhausted for previous.
     */
    public Item nextMatch(EvalContext result, Item previous) {
        InodePathStep nextStep = this.nextStep;
        for (;;) {
            double score = -1; // FALSE SCORE
            if (nextStep != null && currentNode != null) {
                Item node = nextStep.nextMatch(result, currentNode);
                if (node != null) {
                    return node;
                }
            }

            // Candidates that fail the node test are skipped without evaluating the condition,
            // because the or short-circuits.
            do {
                advance(previous);
                if (currentNode == null) {
                    return null;
                }
            } while (!matchesNodeTest(currentNode)
                    || (score = scoreCondition(result, currentNode)) == -1);

            if (nextStep == null) {
                // direct hit
                return currentNode.withScore(score * currentNode.getScore());
            }
        }
    }

    private double scoreCondition(EvalContext result, Item candidate) {
        if (condition == null) {
            return 1;
        } else {
            return condition.computeCost(result, candidate, this);
        }
    }

    /**
     * On the first call the start is set from previous: the node itself for types 1 and 4, its
     * parent for 2 and 3, its owner document for 5, copying previous's score. Later calls end the
     * single-candidate axes 1, 2 and 5. The ancestor axes 3 and 4 climb one parent and keep the
     * current score, ending when there is no parent.
     */
    public void advance(Item previous) {
        if (currentNode == null) {
            switch (type) {
                case 1:
                case 4:
                    currentNode = previous;
                    break;
                case 2:
                case 3: {
                    Item parent = previous.parent();
                    if (parent == null) {
                        currentNode = null;
                    } else {
                        currentNode = parent.withScore(previous.getScore());
                    }
                    break;
                }
                case 5: {
                    Item owner = previous.ownerDocument();
                    if (owner == null) {
                        currentNode = null;
                    } else {
                        currentNode = owner.withScore(previous.getScore());
                    }
                    break;
                }
            }

        } else {
            switch (type) {
                case 1:
                case 2:
                case 5:
                    currentNode = null;
                    break;
                case 3:
                case 4: {
                    Item parent = currentNode.parent();
                    if (parent == null) {
                        currentNode = null;
                    } else {
                        currentNode = parent.withScore(currentNode.getScore());
                    }
                    break;
                }
            }
        }
    }

    @Override
    public Set<QueryCondition> getDependencies() {
        // Collected into a HashSet, so a dependency shared by the condition and the next step
        // appears once.
        Set<QueryCondition> ccs = new HashSet<>();
        if (nextStep != null) {
            ccs.addAll(nextStep.getDependencies());
        }
        if (condition != null) {
            ccs.addAll(condition.getDependencies());
        }
        return ccs;
    }

    @Override
    public void explain(PrintWriter out, boolean fromStep) {
        switch (type) {
            case 1:
                printAxis(out, "self", fromStep);
                break;
            case 2:
                printAxis(out, "parent", fromStep);
                break;
            case 3:
                printAxis(out, "ancestor", fromStep);
                break;
            case 4:
                printAxis(out, "ancestor-or-self", fromStep);
                break;
            case 5:
                if (fromStep) {
                    out.print('/');
                }
                out.print("owner-document(.)");
                if (condition != null) {
                    condition.printPredicate(out);
                }
                if (nextStep != null) {
                    nextStep.explain(out, true);
                }
                break;
            default:
                out.print("UNKNOWN");
        }
    }

    public static String axisName(short type) {
        switch (type) {
            case 1:
                return "self";
            case 2:
                return "parent";
            case 3:
                return "ancestor";
            case 4:
                return "ancestor-or-self";
            case 5:
                return "owner-document(.)";
            default:
                return "UNKNOWN";
        }
    }

    private void printAxis(PrintWriter out, String axis, boolean fromStep) {
        if (fromStep) {
            out.print('/');
        }
        out.print(axis);
        out.print("::");
        out.print(nodeTestString());
        if (condition != null) {
            condition.printPredicate(out);
        }
        if (nextStep != null) {
            nextStep.explain(out, true);
        }
    }

    private String axisPath(String axis) {
        return axis + "::" + nodeTestString();
    }

    /**
     * Only kind 1 prints a name. Any other kind prints an empty string.
     */
    private String nodeTestString() {
        switch (nodeTestKind) {
            case 0:
                return "document()";
            case 1:
                return nodeTestName().toString();
            case 2:
                return "node()";
            default:
                return "";
        }
    }

    @Override
    public void writeTo(Document document, Element parent) {
        Element element = document.createElement("inodepathstep");
        parent.appendChild(element);
        element.setAttribute("type", Integer.toString(type));
        element.setAttribute("typeasstring", axisName(type));
        element.setAttribute("pathasstring", axisPath(axisName(type)));
        if (condition != null) {
            condition.writeTo(document, element);
        }
        if (nextStep != null) {
            nextStep.writeTo(document, element);
        }
    }
}
