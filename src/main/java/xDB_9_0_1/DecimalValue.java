/*
 * Wraps one BigDecimal as an xs:decimal; arithmetic and rounding return new DecimalValue objects
 * rather than changing this one, and toString and hashCode both work from the normalized form.
 */
package xDB_9_0_1;

import java.math.BigDecimal;
import java.math.BigInteger;

import org.w3c.dom.TypeInfo;

/**
 * An xs:decimal value.
 */
public class DecimalValue extends NumericValue {

	private final BigDecimal value;

	public DecimalValue(double v) {
		// BigDecimal.valueOf uses the double's shortest string form, so 0.1 becomes exactly 0.1,
		// not its long binary expansion.
		this(BigDecimal.valueOf(v));
	}

	public DecimalValue(BigDecimal v) {
		this.value = v;
	}

	public DecimalValue(TypeInfo typeInfo, String v) {
		super(typeInfo);
		this.value = XQueryCasts.parseDecimal(v);
	}

	public short getNodeType() {
		return 304;
	}

	@Override
	public Object getRawValue() {
		return value;
	}

	@Override
	public String toString() {
		return XQueryCasts.decimalToString(XQueryCasts.normalizeDecimal(value));
	}

	@Override
	public boolean asBoolean() {
		return value.signum() != 0;
	}

	@Override
	public double asDouble() {
		return value.doubleValue();
	}

	@Override
	public float asFloat() {
		return value.floatValue();
	}

	@Override
	public BigDecimal asDecimal() {
		return value;
	}

	@Override
	public BigInteger asInteger() {
		return value.toBigInteger();
	}

	@Override
	public boolean isZero() {
		return value.signum() == 0;
	}

	@Override
	public Item negate() {
		return new DecimalValue(value.negate());
	}

	@Override
	public Item abs() {
		return new DecimalValue(value.abs());
	}

	@Override
	public Item ceiling() {
		return new DecimalValue(value.setScale(0, BigDecimal.ROUND_CEILING));
	}

	@Override
	public Item floor() {
		return new DecimalValue(value.setScale(0, BigDecimal.ROUND_FLOOR));
	}

	/**
	 * Halves round towards positive infinity: 2.5 gives 3, -2.5 gives -2.
	 */
	@Override
	public Item round() {
		// For a negative value HALF_DOWN sends a tie towards zero, which is towards positive
		// infinity, while -2.6 still becomes -3.
		int mode = value.signum() < 0 ? BigDecimal.ROUND_HALF_DOWN : BigDecimal.ROUND_HALF_UP;
		return new DecimalValue(value.setScale(0, mode));
	}

	@Override
	public Item roundHalfToEven(BigInteger precision) {
		int scale = precision.intValue();
		// A target scale at or above the current one needs no rounding: 1.25 with precision 3
		// returns this object.
		if (scale >= value.scale()) {
			return this;
		}
		BigDecimal rounded = value.setScale(scale, BigDecimal.ROUND_HALF_EVEN);
		// A negative scale such as -2 turns 1250 into 1.2E+3; resetting to scale 0 gives the plain
		// 1200.
		if (scale < 0) {
			rounded = rounded.setScale(0);
		}
		return new DecimalValue(rounded);
	}

	public String getXQueryTypeName() {
		return "xs:decimal";
	}

	@Override
	public int hashCode() {
		// Hashing the normalized value keeps the hash tied to the same form that toString prints.
		return XQueryCasts.normalizeDecimal(value).hashCode();
	}
}
