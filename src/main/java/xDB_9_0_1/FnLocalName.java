/*
 * Implements a one-argument function that returns a node's local name as a string value. It falls
 * back to the node name, and then to the empty string.
 */
package xDB_9_0_1;

public class FnLocalName extends FunctionCallExpr {
    private static final SequenceType[] argumentTypes = {
        SequenceType.ofNodeType((short) 502, (short) 3),
    };

    public boolean acceptsArgCount(int nargs) {
        return nargs == 1;
    }

    @Override
    public Item compute(XQueryStackTraceElementImpl info, XQueryContext context, Item[] args) {
        Item arg = args[0];
        String name, value;
        // The assignments inside the condition try the local name first and read the node name
        // only when that is null. For example, a null local name with node name 'x' gives 'x', and
        // two nulls give "".
        if ((name = arg.getNode().getLocalName()) == null && (name = arg.getNode().getNodeName()) == null) {
            value = "";
        } else {
            value = name;
        }
        return new StringAtomicValue(value);
    }

    @Override
    public Item evaluateArgs(XQueryContext context, Item[] args) {
        return new StringAtomicValue("");
    }

    public SequenceType getSignature() {
        return SequenceType.ofSchemaType((short) 318);
    }

    @Override
    public SequenceType[] getArgumentTypes(int argc) {
        return argumentTypes;
    }

}
