package xDB_9_0_1;

import javax.xml.namespace.QName;

/**
 * A variable as the compiler sees it: declared once in a scope and shared by the declaring node
 * and every reference to it, which all point at the same entry.
 */
public final class NameEntry {
    /** The name of the variable. */
    public final QName name;
    /** The variable is bound to a single item at a time (for, some, every and the context item). */
    public final boolean isUnit;
    /** The variable is declared in the prolog (or by the query's settings), not bound locally. */
    public final boolean isDeclared;
    /** The variable comes from an imported module. */
    public final boolean isImported;
    /** The number of references to the variable found so far. */
    public int count;
    /** The nesting depth of the node that binds the variable, as the rewriters compute it. */
    public int depth;
    /** The slot of the variable at run time, -1 until one is assigned. */
    public int index = -1;
    /** For an imported variable: the slot of the variable in the module that declares it. */
    public int rank = -1;
    /** Marks the variable while a rewriter walks the tree. */
    public boolean visited;
    /** The variable is declared external: its value is given when the query runs. */
    public boolean external;
    /** The Java field behind a variable of an imported Java module, else null. */
    public JavaField owner;

    public NameEntry(QName name, boolean unit, boolean declared) {
        this(name, unit, declared, false);
    }

    public NameEntry(QName name, boolean unit, boolean declared, boolean imported) {
        this.name = name;
        this.isUnit = unit;
        this.isDeclared = declared;
        this.isImported = imported;
    }

    public QName getName() {
        return name;
    }

    public boolean isExternal() {
        return external;
    }

    @Override
    public String toString() {
        return "$" + name;
    }
}
