/*
 * A one-argument function that returns the seconds of a time value, with the fractional
 * nanoseconds added, as a decimal.
 */
package xDB_9_0_1;

import java.math.BigDecimal;

public class SecondsFunction extends FunctionCallExpr {

    public boolean acceptsArgCount(int nargs) {
        return nargs == 1;
    }

    @Override
    public Item compute(XQueryStackTraceElementImpl info, XQueryContext context, Item[] args) {
        TimeValue v = args[0].asTime();
        BigDecimal second = new BigDecimal(v.getSecond());
        BigDecimal nanoSecond = new BigDecimal(v.getNanos());
        // movePointLeft(9) turns nanoseconds into a fraction of a second. For example, second 5
        // with 250000000 nanos gives 5.250000000.
        return new DecimalValue(second.add(nanoSecond.movePointLeft(9)));
    }

    public SequenceType getSignature() {
        return SequenceType.ofSchemaTypeCardinality((short) 304, (short) 3);
    }

    private final static SequenceType[] argumentTypes = { SequenceType.ofSchemaTypeCardinality((short) 338, (short) 3) };

    @Override
    public SequenceType[] getArgumentTypes(int argc) {
        return argumentTypes;
    }
}
