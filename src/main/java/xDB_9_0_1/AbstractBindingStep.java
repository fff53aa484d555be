package xDB_9_0_1;

import java.io.PrintWriter;

/**
 * Part of an xpath
 *
 */
public abstract class AbstractBindingStep extends ExistsCondition
{
    /**
     * Variable numbers are fixed at construction and exposed only through the getters.
     */
    private final int nodeVar;
    private final int positionVar;
    private final int scoreVar;

    /**
     * constructor
     * @param type the type
     * @param negated whether the condition is negated
     * @param nodeVar the node variable
     * @param positionVar the position variable
     * @param scoreVar the score variable
     */
    public AbstractBindingStep(final short type, final boolean negated, final int nodeVar,
            final int positionVar, final int scoreVar)
    {
        super(type, negated);
        this.nodeVar = nodeVar;
        this.positionVar = positionVar;
        this.scoreVar = scoreVar;
    }

    /**
     * get the node variable
     * @return variable
     */
    public int getNodeVar()
    {
        return nodeVar;
    }

    /**
     * get position variable
     * @return variable
     */
    public int getPositionVar()
    {
        return positionVar;
    }

    /**
     * get score variable
     * @return variable
     */
    public int getScoreVar()
    {
        return scoreVar;
    }
    
    @SuppressWarnings("hiding")
	@Override
    public void printBody(final PrintWriter out, final boolean fromStep)
    {
        // Prints only the fixed text "...". Both fromStep and the three variables are ignored.
        out.print("...");
    }

}
