/*
 * XQuery function of one node argument that returns the name of that node's library node as a
 * string, or null when there is no library node or it has no name.
 */
package xDB_9_0_1;

public class DocumentNameFunction extends FunctionCallExpr {
    private static final SequenceType[] ARG_TYPES = { SequenceType.ofNodeType((short) 502, (short) 3) };

    public boolean acceptsArgCount(int nargs) {
        return nargs == 1;
    }

    @Override
    public Item compute(XQueryStackTraceElementImpl info, XQueryContext context, Item[] args) {
        StoredNode node = args[0].getNode();
        LibraryNode lc;
        // A library node supplies its own name; any other node is asked for its library node
        // first.
        if (node instanceof LibraryNode) {
            lc = (LibraryNode) node;
        } else {
            lc = node.getLibraryNode();
        }
        // Both the missing library node and the missing name yield null rather than an error.
        if (lc == null) {
            return null;
        }
        String name = lc.getName();
        if (name == null) {
            return null;
        }
        return new StringAtomicValue(name);
    }

    public SequenceType getSignature() {
        return SequenceType.ofSchemaTypeCardinality((short) 318, (short) 3);
    }

    @Override
    public SequenceType[] getArgumentTypes(int argc) {
        return ARG_TYPES;
    }
}
