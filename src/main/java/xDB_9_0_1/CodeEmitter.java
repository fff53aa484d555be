package xDB_9_0_1;

/**
 * Receives labels, short instructions and index calls in order. Calls to pushScope and popScope
 * are expected in pairs.
 */
public interface CodeEmitter
{
    /**
     * Indicates that we have to create a new scope
     */
    public void pushScope();

    /**
     * Restore the previous scope
     */
    public void popScope();

    public void emitLabel(int labelid);

    public void emitShort(short opcode, int value);

    public void emitCall(AbstractIndex index, boolean isLastIndex, IndexSpec indexSpec,
            QueryCondition extracondition);

    public void emit();
}
