/*
 * Defines a one-argument function. Its result is the first argument evaluated with the given
 * ordering flag and then atomized, and it never reports itself as updating.
 */
package xDB_9_0_1;

/**
 * Function with one argument, returning the atomized value of that argument.
 */
public class DataFunction implements FunctionDefinition {
    public ResultSequence createResult(XQueryStackTraceElementImpl info,XQueryContext context, boolean ordered, AbstractFunction[] args) {
        return args[0].evaluate(context, ordered).atomize();
    }
	
    public boolean acceptsArgCount(int argc) {
        return argc == 1;
    }
	
    public SequenceType getSignature() {
        return SequenceType.ofSchemaTypeCardinality((short) 348,(short)1);
    }
	
    public boolean isUpdating() {
        return false;
    }
}
