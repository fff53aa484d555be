package xDB_9_0_1;

/**
 * A literal representation of a string value in a parsetree.
 */
public class StringLiteral extends AbstractFunction {

    private final String value;

    public StringLiteral(XQueryStackTraceElementImpl info , String v)
    {
        super(info);
        value = v;
    }


    @Override
    public SequenceType getSignature() {
        return SequenceType.ofSchemaType((short) 318);

    }

    /**
     * Evaluate the function.
     * <p> This function represents a string value in the parsetree
     *
     * @param context    XQuery context of evaluation.
     * @param returnOrds indicates if result should be ordered.
     * @return <code>ResultSequence</code> result of the evaluation.
     */
    @Override
    public ResultSequence evaluate(XQueryContext context, boolean returnOrds) {
        // Each evaluation wraps the stored string in a fresh StringAtomicValue and returns it as a
        // one-item sequence.
        return ResultFactory.singleton(info,new StringAtomicValue(value));
    }


    @Override
    public String displayName()
    {
        // Quoting the value makes a parse tree dump show it as a literal. A null value prints as
        // the bare word null, without quotes.
        return value != null? "\"" + value + "\"" : "null";
    }
    @Override
    public String toString()
    {
        return value != null? value : "null";
    }

}
