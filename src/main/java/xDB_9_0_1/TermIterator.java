package xDB_9_0_1;

/**
 * The terms of an index that a name (a term or a term prefix) resolves to, in term order, with
 * the cursor over the values of each.
 */
public interface TermIterator {

    /** True if another term follows. */
    boolean hasNext();

    /** The next term. */
    Object next();

    /** The cursor over the values of the term that next returned last. */
    PlanNode getDefinition();
}
