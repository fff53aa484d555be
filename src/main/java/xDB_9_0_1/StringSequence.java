package xDB_9_0_1;

/**
 * An xs:untypedAtomic value: text without a type, which converts to any type its lexical form
 * allows and counts as a double in arithmetic.
 */
public class StringSequence extends StringAtomicValue {

	public StringSequence(String value) {
		super(value, (short) 347);
	}

	@Override
	public short getTypeCode() {
		return 347;
	}

	@Override
	public StringSequence asStringSequence() {
		return this;
	}

	@Override
	public Item plus(XQueryStackTraceElementImpl info, Item other) {
		return new DoubleValue(asDouble()).plus(info, other);
	}

	@Override
	public Item minus(XQueryStackTraceElementImpl info, Item other) {
		return new DoubleValue(asDouble()).minus(info, other);
	}

	@Override
	public Item multiply(XQueryStackTraceElementImpl info, Item other) {
		return new DoubleValue(asDouble()).multiply(info, other);
	}

	@Override
	public Item divide(XQueryStackTraceElementImpl info, Item other) {
		return new DoubleValue(asDouble()).divide(info, other);
	}

	@Override
	public Item modulo(XQueryStackTraceElementImpl info, Item other) {
		return new DoubleValue(asDouble()).modulo(info, other);
	}

	@Override
	public String getXQueryTypeName() {
		return "xs:untypedAtomic";
	}
}
