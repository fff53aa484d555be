package xDB_9_0_1;

/**
 * The result of diffing two documents: an XUpdate modifications document that turns the old
 * document into the new one, and the number of operations it holds.
 */
public class DiffResult {

    private final String xupdate;
    private final int operationCount;

    public DiffResult(String xupdate, int operationCount) {
        this.xupdate = xupdate;
        this.operationCount = operationCount;
    }

    /**
     * The xupdate:modifications document, as text.
     */
    public String getXUpdate() {
        return xupdate;
    }

    /**
     * The number of remove and insert operations.
     */
    public int getOperationCount() {
        return operationCount;
    }

    /**
     * True when the documents are equal, so that there is nothing to apply.
     */
    public boolean isEmpty() {
        return operationCount == 0;
    }

    @Override
    public String toString() {
        return xupdate;
    }
}
