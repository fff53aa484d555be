package xDB_9_0_1;

import com.minetra.error.xquery.MinetraXQueryInternalException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.ProcessingInstruction;

/**
 * This iterator returns all matching nodes in the subtree of the matchTop node according
 * to the specified matchRoot query. Matching is done by iterating through all subnodes
 * of matchTop in document order and keeping a list of pending matches per level,
 * hence it supports forward-only iteration.
 */
public final class PathStepIterator {
    /**
     * Link to begin node of current matches
     * Properties stored in integer fields and double score.
     */
    private static final class Match {
        private Match(Match next, StepExpr pathStep, int level, double score) {
            this.next = next;
            this.pathStep = pathStep;
            this.level = level;
            this.score = score;
        }

        public static StepExpr getPathStep(Match match) {
            return match.pathStep;
        }

        public static int incrementPosition(Match match) {
            return ++ match.position;
        }

        public static int getLevel(Match match) {
            return match.level;
        }

        public static Match getNext(Match match) {
            return match.next;
        }

        public static int getPosition(Match match) {
            return match.position;
        }

        public static double getScore(Match match) {
            return match.score;
        }

        /**
         * The next pending match in the list
         */
        private final Match next;
        private final StepExpr pathStep;
        private final int level;

        /**
         * The context position passed on the last predicate evaluation
         */
        private int position;
        private final double score;
    }

    private final EvalContext result;
    private final StepExpr matchRoot;
    private final Item matchTop;
    private final double topScore;
    private Item current;
    private int stackTop;
    private Match matches;

    public PathStepIterator(EvalContext result, StepExpr matchroot, Item matchtop, double topScore) {
        this.result = result;
        this.matchRoot = matchroot;
        this.matchTop = matchtop;
        this.topScore = topScore;
    }

    /**
     * Subtype 5 matches any node only when isExists is set; otherwise it falls through, like any
     * unlisted subtype, to the internal error below.
     */
    private boolean matchesNodeTest(StepExpr pathStep) {
        switch (pathStep.getSubtype()) {
            case 0:
                return  (current.getNodeType() == Node.ELEMENT_NODE
                    && pathStep.resolveQNameValue(result).matchesElementNode(current.getNode()));
            case 1:
                return current.isNode();
            case 2: {
                int nodetype = current.getNodeType();
                return nodetype == Node.TEXT_NODE || nodetype == Node.CDATA_SECTION_NODE;
            }
            case 3:
                return (current.getNodeType() == Node.COMMENT_NODE);
            case 4:
                return (current.getNodeType() == Node.PROCESSING_INSTRUCTION_NODE
                    && (pathStep.getQName() == null ||
                    pathStep.getQName().getLocalPart().equals(((ProcessingInstruction) current.getNode()).getTarget())));
            case 5:
                if (pathStep.isExists()) {
                    return true;
                }
                break;
            case 8:
                return  (current.getNodeType() == Node.ATTRIBUTE_NODE
                    && pathStep.resolveQNameValue(result).matchesNode(current.getNode()));
            case 9: {
                if (current.getNodeType() != Node.DOCUMENT_NODE) {
                    return false;
                }
                // A document node matches only through its document element, so a document without
                // one never matches.
                Element elt = ((Document) current.getNode()).getDocumentElement();
                if (elt == null) {
                    return false;
                }
                return pathStep.resolveQNameValue(result).matchesElementNode(elt);
            }
            default:
                break;
        }
        throw new MinetraXQueryInternalException(result.getStaticInfo(), "Unknown nodetest type: " + pathStep.getSubtype());
    }

    /**
     * Without a predicate the score is 1.0. Otherwise the position is incremented before
     * evaluating, so the first node tested sees context position 1. A result of -1.0 means no
     * match.
     */
    private double predicateScore(Match match) {
        StepExpr pathStep = Match.getPathStep(match);
        QueryCondition prednode = pathStep.getPredicate();
        if (prednode == null) {
            return 1.0;
        } else {
            int contextPosition = Match.incrementPosition(match);
            return result.evaluatePredicate(prednode, current, null, contextPosition);
        }
    }

    /**
     * This node was matched by the specified step and when it also fulfills its predicate
     * we add a pending match for the child step at this new level.
     */
    private void addMatch(StepExpr pathStep, double score) {
        // A step already pending at this level that has not yet evaluated a predicate is not added
        // again.
        for (Match match = matches; match != null && Match.getLevel(match) == stackTop; match = Match.getNext(match)) {
            if (Match.getPathStep(match) == pathStep && Match.getPosition(match) == 0) {
                return;
            }
        }
        // New matches go to the list head, so the newest level is at the front, which
        // moveToSibling relies on when dropping a level's matches.
        Match newMatch = new Match(matches, pathStep, stackTop, score);
        matches = newMatch;
        double newScore = -1.0;
        // A disjunction step is also tried on the current node itself, passing it on to the child
        // step at the same level; scores multiply, e.g. 0.5 and 0.8 give 0.4.
        if (pathStep != null && pathStep.isDisjunction() && matchesNodeTest(pathStep) && (newScore = predicateScore(newMatch)) != -1.0) {
            addMatch(pathStep.getChild(), score * newScore);
        }
    }

    /**
     * Evaluates all matches of the current node position after it is changed.
     */
    private void updateMatches() {
        // Search all pending matches that are interested in the new node in current position.
        // Since these matches may occur at any level they are compared with the current level.
        for (Match match = matches; match != null; match = Match.getNext(match)) {
            StepExpr pathStep = Match.getPathStep(match);
            double score = -1.0;
            // A filter step only considers direct children of the level it was added at; other
            // steps match at any depth below it.
            if (pathStep != null && !(pathStep.isFilter() && Match.getLevel(match) != stackTop - 1)) {
                if (matchesNodeTest(pathStep) && (score = predicateScore(match)) != -1.0) {
                    addMatch(pathStep.getChild(), score * Match.getScore(match));
                }
            }
        }
    }

    /**
     * A level can be left if no pending match can still match a following node at that level.
     * This depends on the type of predicate which can generate multiple matches per level.
     */
    private boolean isLevelDone(int level) {
        // Only a numeric, value-required, non-negated predicate can close a level: once its
        // position reaches the match count, no later sibling can match. A count of -1 keeps the
        // level open.
        for (Match match = matches; match != null; match = Match.getNext(match)) {
            StepExpr step = Match.getPathStep(match);
            if (step != null && !(step.isFilter() && Match.getLevel(match) != level)) {
                QueryCondition prednode = step.getPredicate();
                if (prednode == null || !prednode.isNumeric() || !prednode.isValueRequired() || prednode.isNegated()) {
                    return false;
                }
                ConditionValue pred = prednode.resolveValue(result);
                if (pred.getMatchCount() == -1 || Match.getPosition(match) < pred.getMatchCount()) {
                    return false;
                }
            }
        }
        return true;
    }

    private void start() {
        current = matchTop;
        addMatch(matchRoot, topScore);
    }

    private boolean moveToChild() {
        if (isLevelDone(stackTop)) {
            return false;
        }
        Item child = current.firstChild();
        if (child == null) {
            return false;
        }
        current = child;
        ++ stackTop;
        updateMatches();
        return true;
    }

    private boolean moveToSibling() {
        // Matches added for the node being left are dropped before moving on.
        while (matches != null && Match.getLevel(matches) == stackTop) {
            matches = Match.getNext(matches);
        }
        // Siblings belong to the parent's level, so the parent's pending matches decide whether to
        // continue.
        if (isLevelDone(stackTop - 1)) {
            return false;
        }
        Item sibling = current.nextSibling();
        if (sibling == null) {
            return false;
        }
        current = sibling;
        updateMatches();
        return true;
    }

    /**
     * Matches of the level being left are not dropped here; the following moveToSibling call drops
     * them.
     */
    private void moveToParent() {
        Item parent = current.parent();
        current = parent;
        -- stackTop;
    }

    /**
     * Walks matchTop's subtree depth-first in document order and never leaves it; a null current
     * starts the walk at matchTop, and a null after the walk marks the end.
     */
    private void advance() {
        if (current == null) {
            start();
            return;
        }
        if (moveToChild()) {
            return;
        }
        // Nodes are compared rather than items, since the current item and matchTop can differ
        // while holding the same node.
        while (!current.getNode().equals(matchTop.getNode())) {
            if (moveToSibling()) {
                return;
            }
            moveToParent();
        }
        current = null;
    }

    /**
     * Searches all matches of the current top node position for a match without a pathstep.
     * Return its corresponding score or -1.0 for the absence of such match.
     */
    private double getTopScore() {
        for (Match match = matches; match != null && Match.getLevel(match) == stackTop; match = Match.getNext(match)) {
            if (Match.getPathStep(match) == null) {
                return Match.getScore(match);
            }
        }
        return -1.0;
    }

    /**
     * Skips nodes that did not complete the whole path; the returned item carries the score of the
     * completed match, and null means no more matches.
     */
    public Item next() {
        double score = 1.0;
        do {
            advance();
        } while (current != null && (score = getTopScore()) == -1.0);
        return current != null ? current.withScore(score) : null;
    }
}
