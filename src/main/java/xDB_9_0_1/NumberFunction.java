/*
 * Converts zero or one argument to a double. No argument or a null item gives NaN. Nodes of type
 * code 347 are parsed from their string value, and any other item goes through asDouble. A type
 * error during either conversion returns NaN and is not passed on.
 */
package xDB_9_0_1;

import com.minetra.error.xquery.MinetraXQueryTypeException;

public class NumberFunction extends FunctionCallExpr {
    private static final SequenceType[] argTypes = {
        SequenceType.ofNodeType((short) 507, (short) 3),
    };

    public boolean acceptsArgCount(int nargs) {
        return nargs == 0 || nargs == 1;
    }

    @Override
    public Item compute(XQueryStackTraceElementImpl info,
	                    XQueryContext context, Item[] args) {
        if (args.length == 0 || args[0] == null) {
            return new DoubleValue(Double.NaN);
        }
        if (args[0].isNode() && args[0].getTypeCode() == 347) {
            try {
				return new DoubleValue(args[0].asString());
			} catch (MinetraXQueryTypeException e) {
				return new DoubleValue(Double.NaN);
			}
        }

        try {
            return new DoubleValue(args[0].asDouble());
        } catch (MinetraXQueryTypeException xte) {
            return new DoubleValue(Double.NaN);
        }
    }
    
    @Override
    public boolean acceptsNullArgs () {
        return false;
    }

    public SequenceType getSignature() {
        return SequenceType.ofSchemaType((short) 303);
    }

    @Override
    public SequenceType[] getArgumentTypes(int argc) {
        return argTypes;
    }
}
