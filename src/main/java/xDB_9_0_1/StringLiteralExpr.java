/*
 * Literal string expression: evaluate wraps the public value in a new single-item sequence tagged
 * with type code 400, the code getSignature also reports, so a change to value shows in later
 * evaluations.
 */
package xDB_9_0_1;

/* Represents a literal string */
public class StringLiteralExpr extends AbstractFunction {
    public String value;

    public StringLiteralExpr(XQueryStackTraceElementImpl info, String v) {
        super(info);
        value = v;
    }
    
    @Override
    public SequenceType getSignature() {
        return SequenceType.ofSchemaType((short) 400);
    }
    
    @Override
    public ResultSequence evaluate(XQueryContext context, boolean ordered) {
        return ResultFactory.singleton(info, new StringAtomicValue(value, (short) 400));
    }
}
