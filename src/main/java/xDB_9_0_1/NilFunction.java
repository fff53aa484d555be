/*
 * Implements a one-argument function that reads an element's nil property; compute returns a
 * BooleanValue for element nodes and null otherwise, and the other members describe the accepted
 * argument and the result for checking calls.
 */
package xDB_9_0_1;

import org.w3c.dom.Node;

public class NilFunction extends FunctionCallExpr {

    private static final SequenceType[] ARGUMENT_TYPES = new SequenceType[]{SequenceType.ofNodeType((short) 502, (short) 3)};

    /**
     * Compute nil accessor.
     */
    @Override
    public Item compute(XQueryStackTraceElementImpl staticInfo, XQueryContext context, Item[] arguments) {
        if (arguments[0].getNodeType() == Node.ELEMENT_NODE) {
            return BooleanValue.of(((ElementNode) arguments[0].getNode()).getNil());
        } else {
            // Non-element nodes yield null rather than false.
            return null;
        }
    }

    @Override
    public SequenceType[] getArgumentTypes(int argumentCount) {
        return ARGUMENT_TYPES;
    }

    public boolean acceptsArgCount(int count) {
        return (count==1);
    }

    public SequenceType getSignature() {
        return SequenceType.ofSchemaTypeCardinality((short) 301, (short) 3);
    }

}
