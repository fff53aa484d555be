/*
 * Wraps a Java double as an XQuery xs:double item and provides its canonical string form,
 * conversions to other numeric types, and rounding. Instances are immutable: negate, abs, ceiling,
 * floor and the rounding methods return new values, or this when the value stays the same.
 * Conversion of NaN or an infinity to a decimal raises FOCA0002, and integer division with such a
 * dividend raises FOAR0002.
 */
package xDB_9_0_1;

import java.math.BigDecimal;
import java.math.BigInteger;

import org.w3c.dom.TypeInfo;

/**
 * An xs:double value.
 */
public class DoubleValue extends NumericValue {

	private final double value;

	public DoubleValue(double v) {
		this.value = v;
	}

	public DoubleValue(String v) {
		this.value = XQueryCasts.parseDouble(v);
	}

	public DoubleValue(TypeInfo typeInfo, String v) {
		super(typeInfo);
		this.value = XQueryCasts.parseDouble(v);
	}

	public short getNodeType() {
		return 303;
	}

	@Override
	public Object getRawValue() {
		return Double.valueOf(value);
	}

	@Override
	public String toString() {
		if (value == 0.0) {
			// 0.0 == -0.0 is true, so the raw bits are compared to print negative zero as "-0".
			return (Double.doubleToRawLongBits(value) == Double.doubleToRawLongBits(-0.0)) ? "-0" : "0";
		}
		if (Double.isNaN(value)) {
			return "NaN";
		}
		if (value == Double.POSITIVE_INFINITY) {
			return "INF";
		}
		if (value == Double.NEGATIVE_INFINITY) {
			return "-INF";
		}
		// Magnitudes from 1.0E-6 up to but not including 1000000.0 are printed in decimal form
		// through asDecimal, and the rest through doubleToString.
		if (Math.abs(value) >= 1.0E-6 && Math.abs(value) < 1000000.0) {
			return XQueryCasts.decimalToString(XQueryCasts.normalizeDecimal(asDecimal()));
		}
		return XQueryCasts.doubleToString(value);
	}

	@Override
	public boolean asBoolean() {
		// NaN != 0.0 is true, so NaN needs its own test to come out false.
		return value != 0.0 && !Double.isNaN(value);
	}

	@Override
	public double asDouble() {
		return value;
	}

	@Override
	public float asFloat() {
		return (float) value;
	}

	/**
	 * NaN and the infinities have no decimal value and raise FOCA0002.
	 */
	@Override
	public BigDecimal asDecimal() {
		if (Double.isNaN(value) || Double.isInfinite(value)) {
			throw new com.minetra.error.xquery.MinetraXQueryErrorException(null, "FOCA0002",
					"Cannot convert " + toString() + " to xs:decimal");
		}
		// Double.toString gives the shortest form, so 0.1 becomes decimal 0.1 and not the long
		// exact binary expansion.
		return new BigDecimal(Double.toString(value));
	}

	@Override
	public BigInteger asInteger() {
		return asDecimal().toBigInteger();
	}

	@Override
	public int asInt() {
		int i = (int) value;
		// Returns 0 for values with a fraction or outside the int range: 2.5 casts to 2, which
		// differs from 2.5, so the result is 0.
		return value == i ? i : 0;
	}

	@Override
	public int asCeilingInt() {
		return (int) Math.ceil(value);
	}

	@Override
	public int asTruncatedInt() {
		return (int) value;
	}

	@Override
	public boolean isZero() {
		return value == 0.0;
	}

	@Override
	public boolean isNaN() {
		return Double.isNaN(value);
	}

	@Override
	public Item negate() {
		return new DoubleValue(-value);
	}

	@Override
	public Item abs() {
		return new DoubleValue(Math.abs(value));
	}

	@Override
	public Item ceiling() {
		return new DoubleValue(Math.ceil(value));
	}

	@Override
	public Item floor() {
		return new DoubleValue(Math.floor(value));
	}

	/**
	 * Halves round towards positive infinity; NaN, infinities and zeros stay as they are.
	 */
	@Override
	public Item round() {
		if (Double.isNaN(value) || Double.isInfinite(value) || value == 0.0) {
			return this;
		}
		double rounded = Math.floor(value);
		// With halves rounded up, -2.5 floors to -3 with a remainder of 0.5 and gives -2, while
		// 2.5 gives 3.
		if (value - rounded >= 0.5) {
			rounded += 1.0;
		}
		// -0.3 floors to -1 and rounds up to 0, which is reset to -0.0 to keep the sign.
		if (rounded == 0.0 && value < 0.0) {
			rounded = -0.0;
		}
		return new DoubleValue(rounded);
	}

	@Override
	public Item roundHalfToEven(BigInteger precision) {
		if (Double.isNaN(value) || Double.isInfinite(value) || value == 0.0) {
			return this;
		}
		// The precision is the decimal scale: with precision 0, 2.5 gives 2, and with -1, 125
		// gives 120.
		BigDecimal rounded = new BigDecimal(Double.toString(value)).setScale(precision.intValue(),
				BigDecimal.ROUND_HALF_EVEN);
		double result = rounded.doubleValue();
		if (result == 0.0 && value < 0.0) {
			result = -0.0;
		}
		return new DoubleValue(result);
	}

	/**
	 * Integer division with an infinite or NaN dividend raises FOAR0002.
	 */
	@Override
	public Item integerDivide(XQueryStackTraceElementImpl info, Item other) {
		if (Double.isNaN(value) || Double.isInfinite(value)) {
			throw new com.minetra.error.xquery.MinetraXQueryErrorException(info, "FOAR0002",
					"Integer division with dividend being " + toString());
		}
		return super.integerDivide(info, other);
	}

	public String getXQueryTypeName() {
		return "xs:double";
	}

	@Override
	public int hashCode() {
		// Double.hashCode uses the bits, so 0.0 and -0.0 hash differently.
		return Double.valueOf(value).hashCode();
	}
}
