/*
 * Implements a function that takes no arguments and whose compute ignores its inputs and always
 * returns the boolean false; its signature is exactly one boolean and its argument type list is
 * empty.
 */
package xDB_9_0_1;

/**
 * fn:false: always the boolean false.
 */
public class FalseFunction extends FunctionCallExpr {
    private static final SequenceType[] ARG_TYPES = {  };

    public boolean acceptsArgCount(int nargs) {
        return nargs == 0;
    }

    @Override
    public Item compute(XQueryStackTraceElementImpl info, XQueryContext context, Item[] args) {
        return BooleanValue.of(false);
    }

    @Override
    public boolean acceptsNullArgs() {
        return true;
    }

    public SequenceType getSignature() {
        return SequenceType.BOOLEAN_ONE;
    }

    @Override
    public SequenceType[] getArgumentTypes(int argc) {
        return ARG_TYPES;
    }
}
