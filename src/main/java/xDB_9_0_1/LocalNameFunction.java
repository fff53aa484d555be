/*
 * Implements a one-argument function that converts its argument to a QName in the context's scope
 * and returns its local name as a string atomic value of schema type 323.
 */
package xDB_9_0_1;

public class LocalNameFunction extends FunctionCallExpr {
	private static final SequenceType[] ARG_TYPES = new SequenceType[] { SequenceType.ofSchemaTypeCardinality((short) 332, (short) 3) };

	public boolean acceptsArgCount(int nargs) {
		return nargs == 1;
	}

	@Override
	public Item compute(XQueryStackTraceElementImpl info, XQueryContext context, Item[] args) {
		QNameValue value = args[0].toQName(context.getScope());
		return new StringAtomicValue(value.getLocalName(), (short) 323);
	}

	public SequenceType getSignature() {
		return SequenceType.ofSchemaType((short) 323);
	}

	@Override
	public SequenceType[] getArgumentTypes(int argc) {
		return ARG_TYPES;
	}
}
