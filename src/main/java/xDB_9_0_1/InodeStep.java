package xDB_9_0_1;

import java.io.PrintWriter;

/**
 * A step that tests a node against an axis of the node itself (self, parent, ancestors, owner
 * document) and scores it.
 */
public interface InodeStep
{
    /**
     * Scores node: -1 when it does not pass the step, otherwise a factor for its score.
     */
    double computeCost(EvalContext result, Item node, NodeStep step);

    void explain(PrintWriter out, boolean fromStep);
}
