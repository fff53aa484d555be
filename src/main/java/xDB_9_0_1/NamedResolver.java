package xDB_9_0_1;

/**
 * Resolves names to collections and definitions.
 */
public interface NamedResolver
{
    /** Resolves the collection associated with the passed name.
     * <p>
     * @param name the name of a collection
     * @return a TermIterator representing the passed name
     */
    TermIterator getNamedCollection(String name);

    /** Resolves the definition associated with the specified name.
     * <p>
     * @param name the String name of the definition
     * @return The PlanNode for the definition
     */
    PlanNode getNamedDefinition(String name);
}
