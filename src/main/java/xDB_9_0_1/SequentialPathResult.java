/*
 * Concatenates the results of one path expression evaluated against each node in a sibling chain,
 * starting at a given first child. Library nodes (type 201) marked non-searchable are skipped,
 * while every other node is evaluated. The evaluation is lazy: the next sibling is only reached
 * when the current sibling's result is drained. The same predicates, ordering flag and debug
 * writers are reused for every sibling. Property flags depend only on the path expression and the
 * ordering flag.
 */
package xDB_9_0_1;

import java.io.PrintWriter;

/**
 * Evaluates a path expression for each of a sequence of sibling nodes,
 * skipping non-searchable libraries.
 * 
 */
public final class SequentialPathResult extends ResultSequence {

    private final PathExpression pathExpr;

    private final ConditionValue[] predicates;

    private final boolean ordered;
    private final PrintWriter optimizerDebug;

    private final PrintWriter queryPlanDebug;
    private LibraryNode currentNode;

    private ResultSequence currentResult;

    private boolean exhausted;

    public SequentialPathResult(PathExpression pathExpr
                                          , XQueryContext context
                                          , LibraryNode firstChild
                                          , ConditionValue[] preds
                                          , boolean ordered
                                          , PrintWriter optimizerDebug
                                          , PrintWriter queryPlanDebug
                                          ) {
        super(pathExpr.getInfo(), context);
        this.pathExpr = pathExpr;
        this.predicates = preds;
        this.ordered = ordered;
        this.optimizerDebug = optimizerDebug;
        this.queryPlanDebug = queryPlanDebug;
        currentNode = firstChild; // we want to get a result from firstChild
                                    // first
        // Now we 'filter out' all leading non-searchable libraries.
        while (currentNode != null && currentNode.getNodeType() == 201) {
            Library domLibrary = (Library) currentNode;
            if(!domLibrary.getNonSearchable()) break;
            currentNode = currentNode.getNextSibling(); // skip the
        // non-searchable library
        }
        // currentResult is set only here when a start node exists; nextItem() reads it unless
        // exhausted is true.
        if (currentNode != null) {
            advanceToNextLibrary();
        } else {
            // Reached when firstChild is null or every sibling is a non-searchable library,
            // leaving currentResult unset.
            exhausted = true;
        }
    }

    @Override
    public Item nextItem() {
        if (exhausted) {
            return null;
        }
        // A sibling whose result is empty is passed over, and the loop moves on until a value is
        // found or the siblings run out.
        while (true) {
            Item value = currentResult.nextItem();
            if (value != null) {
                return value;
            }
            // No value, get next
            boolean currentIsNonSearchable = false;
            // Skips runs of non-searchable libraries in the same way the constructor skips leading
            // ones.
            do {
                currentIsNonSearchable = false;
                currentNode = currentNode.getNextSibling();
                if (currentNode == null) {
                    return null;
                }
                if (currentNode.getNodeType() == 201) {
                    Library lib = (Library) currentNode;
                    if(lib.getNonSearchable()) currentIsNonSearchable = true;
                }
            } while (currentIsNonSearchable);
            
            advanceToNextLibrary();

        }

    }

    private void advanceToNextLibrary() {
        // Each call replaces the previous sibling's result and evaluates the path with currentNode
        // as its start.
        currentResult = this.pathExpr.evaluate(context, currentNode, predicates, ordered, null, false, optimizerDebug, queryPlanDebug);
    }

    @Override
    public int getProperties() {
        return computeProperties(this.pathExpr, this.ordered);
    }
    
    /**
     * Combines bit flags: bit 1 is always set, 2 is added when ordered, and 4 when the path needs
     * sorting. For example, ordered with no sorting gives 1 | 2 = 3.
     */
    public static int computeProperties(PathExpression pathExpr, boolean ordered) {
        int properties = 1;
        if (ordered) {
            properties |= 2;
        }
        if(pathExpr.requiresSorting()) {
            properties |= 4;
        }
        return properties;
    }
}
