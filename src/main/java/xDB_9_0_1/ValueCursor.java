package xDB_9_0_1;

/**
 * A table that maps names to int codes and back, stored in a B-tree whose root page identifies
 * the table. BTreeCursor keeps it in the local federation, NameTable reaches it through a remote
 * session.
 */
public abstract class ValueCursor
{
    /**
     * The code of the name.
     *
     * @param assignWhenMissing whether a new code is assigned to a name that has none
     * @return the code, or -1 if the name has none and none was assigned
     */
    public abstract int internName(String name, boolean assignWhenMissing);

    /** The name with the given code. */
    public abstract String get(int code);

    /** Remove all names. */
    public abstract void clear();

    /** The number of codes that were assigned. */
    public abstract int getSize();

    /** The number of entries the table has room for in its pages. */
    public abstract int getNumEntries();
}
