/*
 * Implements fn:node-kind by mapping the DOM node type code of its single argument to a kind
 * string, which compute wraps in a StringAtomicValue. acceptsArgCount admits exactly one argument,
 * and getArgumentTypes returns the same one-entry type array for any count.
 */
package xDB_9_0_1;

/**
 * fn:node-kind: the kind of a node as a string: "document", "element", "attribute", "text", "namespace", "processing-instruction" or "comment".
 */
public class NodeKindFunction extends FunctionCallExpr {
    /**
     * One shared array serves every call, since the function takes only one argument.
     */
    private static final SequenceType[] ARG_TYPES = { SequenceType.ofNodeType((short) 502, (short) 0) };

    public boolean acceptsArgCount(int nargs) {
        return nargs == 1;
    }

    @Override
    public Item compute(XQueryStackTraceElementImpl info, XQueryContext context, Item[] args) {
        String kind;
        // Codes follow DOM: 3 (text) and 4 (CDATA section) both give "text", and any code not
        // listed, such as 5 or 11, gives "namespace".
        switch (args[0].getNode().getNodeType()) {
            case 1:
                kind = "element";
                break;
            case 2:
                kind = "attribute";
                break;
            case 3:
            case 4:
                kind = "text";
                break;
            case 7:
                kind = "processing-instruction";
                break;
            case 8:
                kind = "comment";
                break;
            case 9:
                kind = "document";
                break;
            default:
                kind = "namespace";
                break;
        }
        return new StringAtomicValue(kind);
    }

    @Override
    public boolean acceptsNullArgs() {
        return true;
    }

    public SequenceType getSignature() {
        return SequenceType.ofSchemaType((short) 318);
    }

    @Override
    public SequenceType[] getArgumentTypes(int argc) {
        return ARG_TYPES;
    }
}
