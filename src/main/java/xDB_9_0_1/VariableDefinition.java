package xDB_9_0_1;

/**
 * A variable declared in the prolog of a query or module, with the expression that gives its
 * value and the number of variable slots that evaluating the expression needs.
 */
public final class VariableDefinition {
    private final NameEntry variable;
    private final AbstractFunction expression;
    private final int slotCount;

    public VariableDefinition(NameEntry variable, AbstractFunction expression, int slotCount) {
        this.variable = variable;
        this.expression = expression;
        this.slotCount = slotCount;
    }

    public NameEntry getVariable() {
        return variable;
    }

    public AbstractFunction getExpression() {
        return expression;
    }

    public int getSlotCount() {
        return slotCount;
    }
}
