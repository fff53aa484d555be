package xDB_9_0_1;

import org.w3c.dom.TypeInfo;

/**
 * An atomic value of a numeric type (xs:double, xs:decimal, xs:integer and its derived types):
 * the arithmetic operators go through the numeric type promotion of AtomicValue.
 */
public abstract class NumericValue extends AtomicValue {

	protected NumericValue() {
	}

	protected NumericValue(TypeInfo typeInfo) {
		super(typeInfo);
	}

	@Override
	public Item plus(XQueryStackTraceElementImpl info, Item other) {
		return numericOperation(info, '+', other);
	}

	@Override
	public Item minus(XQueryStackTraceElementImpl info, Item other) {
		return numericOperation(info, '-', other);
	}

	@Override
	public Item multiply(XQueryStackTraceElementImpl info, Item other) {
		return numericOperation(info, '*', other);
	}

	@Override
	public Item divide(XQueryStackTraceElementImpl info, Item other) {
		return numericOperation(info, '/', other);
	}

	@Override
	public Item modulo(XQueryStackTraceElementImpl info, Item other) {
		return numericOperation(info, '%', other);
	}
}
