/*
 * Builds the fn:concat result as a single-item sequence. When computeItem runs, each argument is
 * evaluated and atomized in order. Each argument is checked to hold at most one item, and its
 * string form is appended to one buffer. The function takes two or more arguments and never
 * updates.
 */
package xDB_9_0_1;

import com.minetra.error.xquery.MinetraXQueryTypeException;

/**
 * fn:concat
 *
 */
public class FnConcat implements FunctionDefinition {
	public ResultSequence createResult(XQueryStackTraceElementImpl info, XQueryContext context, boolean ordered,
			AbstractFunction[] args) {
		return new SingleItemSequence(info, context) {
			@Override
			public Item computeItem() {
				ResultSequence[] results = new ResultSequence[args.length];
				StringBuilder buf = new StringBuilder();
				for (int i = 0; i < args.length; i++) {
					results[i] = args[i].evaluate(context, true).atomize();
					Item value = results[i].nextItem();
					// each argument may hold at most one item
					if (results[i].nextItem() != null) {
						throw new MinetraXQueryTypeException(getInfo(), "XPTY0004",
								"Illegal type in parameter "
								+ (i + 1) + " to fn:concat()");
					}
					// An empty argument adds nothing, so concatenating "a", an empty argument and
					// "b" gives "ab".
					if (value != null) {
						buf.append(value.asString());
					}
				}
				return new StringAtomicValue(buf.toString());
			}
		};
	}

	/**
	 * @return <code>true</code> if nargs >= 2
	 */
	public boolean acceptsArgCount(int argc) {
		// There is no upper bound, so any count from two up is accepted.
		return argc >= 2;
	}
	
	public SequenceType getSignature() {
		return SequenceType.ofSchemaType((short) 318);
	}

	public boolean isUpdating() {
		return false;
	}
}
