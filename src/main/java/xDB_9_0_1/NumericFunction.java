/*
 * Evaluates one numeric function chosen by an operator code: 0 abs, 1 floor, 2 ceiling, 3 round, 4
 * round-half-to-even, each applied to the first argument after asNumber. Only code 4 accepts a
 * second argument, the precision, and an empty first argument yields an empty result.
 */
package xDB_9_0_1;

import com.minetra.error.xquery.MinetraXQueryErrorException;
import com.minetra.error.xquery.MinetraXQueryInternalException;

/** implements functions abs, ceiling, floor, round, round-half-to-even. */
public class NumericFunction extends FunctionCallExpr {
    /**
     * Two argument entries for every operator, so a second argument to round-half-to-even has a
     * declared type.
     */
    private static final SequenceType[] argTypesDefault =
        new SequenceType[] {
            SequenceType.ofSchemaTypeCardinality((short) 450, (short) 3),
            SequenceType.ofSchemaTypeCardinality((short) 450, (short) 3) };

    private static final SequenceType[] argTypesRound =
        new SequenceType[] {
            SequenceType.ofSchemaTypeCardinality((short) 450, (short) 3),
            SequenceType.ofSchemaTypeCardinality((short) 450, (short) 3) };

    private short operator;

    public NumericFunction(short op) {
        operator = op;
    }

    public boolean acceptsArgCount(int nargs) {
        // For example operator 4 with two arguments is accepted, while operator 0 with two is not.
        return nargs == 1 || (operator == 4 && nargs == 2);
    }

    @Override
    public Item compute(XQueryStackTraceElementImpl info, XQueryContext context, Item[] args) {
        // An empty first argument gives an empty result before any conversion is tried.
        if (args[0] == null)
            return null;
        AtomicValue value1 = args[0].asNumber();
        switch (operator) {
            case 0:
                return value1.abs();
            case 1:
                return value1.floor();
            case 2:
                return value1.ceiling();
            case 3:
                return value1.round();
            case 4:
                // With one argument the precision is 0. With two, args[1] is the precision for
                // round-half-to-even.
                if (args.length == 1) {
                    return value1.roundHalfToEven();
                } else {
                    if (args[1] == null)
                        throw new MinetraXQueryErrorException(info, "XPTY0004", "empty second argument to round-half-to-even");
                    return value1.roundHalfToEven(args[1].asInteger());
                }
            // Any code outside 0 to 4 is reported as an internal error rather than a query error.
            default:
                throw new MinetraXQueryInternalException(info, "Unexpected numeric operator " + operator);
        }
    }

    public SequenceType getSignature() {
        return SequenceType.ofSchemaType((short) 450);
    }

    @Override
    public SequenceType[] getArgumentTypes(int argc) {
        // Operators 3 and 4 take their types from argTypesRound, all others from argTypesDefault.
        if (operator == 3 || operator == 4) {
            return argTypesRound;
        } else {
            return argTypesDefault;
        }
    }
}
