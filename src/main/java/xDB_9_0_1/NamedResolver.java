package xDB_9_0_1;

/**
 * Resolves names to collections and definitions.
 */
public interface NamedResolver
{
    /** Resolves the collection associated with the passed name.
     * <p>
     * @param name the name of a collection
     * @return a Collection2 representing the passed name
     */
    Collection2 getNamedCollection(String name);

    /** Resolves the definition associated with the specified name.
     * <p>
     * @param name the String name of the definition
     * @return The PlanNode for the definition
     */
    PlanNode getNamedDefinition(String name);
}
