package xDB_9_0_1;

/**
 * The comparison operators of one value type, such as op:date-less-than: the kind 0 tests
 * equality, 1 greater-than and 2 less-than. An empty operand gives the empty sequence.
 */
public class FunctionSpec extends FunctionCallExpr {

	private final short kind;

	private final SequenceType[] argumentTypes;

	public FunctionSpec(short kind, short typeCode) {
		this.kind = kind;
		SequenceType operand = SequenceType.ofSchemaTypeCardinality(typeCode, (short) 3);
		this.argumentTypes = new SequenceType[] { operand, operand };
	}

	public boolean acceptsArgCount(int argc) {
		return argc == 2;
	}

	@Override
	public Item compute(XQueryStackTraceElementImpl info, XQueryContext context, Item[] args) {
		if (args[0] == null || args[1] == null) {
			return null;
		}
		int cmp = args[0].compareValue(args[1], null);
		switch (kind) {
			case 0:
				return BooleanValue.of(cmp == 0);
			case 1:
				return BooleanValue.of(cmp > 0);
			default:
				return BooleanValue.of(cmp < 0);
		}
	}

	@Override
	public SequenceType[] getArgumentTypes(int argc) {
		return argumentTypes;
	}

	public SequenceType getSignature() {
		return SequenceType.ofSchemaTypeCardinality((short) 301, (short) 3);
	}

	public boolean isUpdating() {
		return false;
	}
}
