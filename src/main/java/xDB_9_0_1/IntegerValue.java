package xDB_9_0_1;

import java.math.BigDecimal;
import java.math.BigInteger;

import org.w3c.dom.TypeInfo;

/**
 * An xs:integer value, or a value of one of the types derived from xs:integer (type codes 306 to
 * 317), which keeps its own type code.
 */
public class IntegerValue extends NumericValue {

	private final BigInteger value;

	private final short type;

	public IntegerValue(int v) {
		this(BigInteger.valueOf(v));
	}

	public IntegerValue(long v) {
		this(BigInteger.valueOf(v));
	}

	public IntegerValue(BigInteger v) {
		this(v, (short) 305);
	}

	public IntegerValue(BigInteger v, short type) {
		this.value = v;
		this.type = type;
	}

	public IntegerValue(TypeInfo typeInfo, String v) {
		this(typeInfo, v, (short) 305);
	}

	/**
	 * Parses the lexical form with the rules of the given integer type.
	 */
	public IntegerValue(TypeInfo typeInfo, String v, short type) {
		super(typeInfo);
		this.value = parse(v, type);
		this.type = type;
	}

	private static BigInteger parse(String v, short type) {
		switch (type) {
			case 306: return BigInteger.valueOf(XQueryCasts.parseLong(v));
			case 307: return BigInteger.valueOf(XQueryCasts.parseInt(v));
			case 308: return BigInteger.valueOf(XQueryCasts.parseShort(v));
			case 309: return BigInteger.valueOf(XQueryCasts.parseByte(v));
			case 310: return inRange(XQueryCasts.parseNonNegativeInteger(v), v, type);
			case 311: return XQueryCasts.parseUnsignedLong(v);
			case 312: return XQueryCasts.parseUnsignedInt(v);
			case 313: return BigInteger.valueOf(XQueryCasts.parseUnsignedShort(v));
			case 314: return BigInteger.valueOf(XQueryCasts.parseUnsignedByte(v));
			case 315: return inRange(XQueryCasts.parsePositiveInteger(v), v, type);
			case 316: return inRange(XQueryCasts.parseNonPositiveInteger(v), v, type);
			case 317: return inRange(XQueryCasts.parseNegativeInteger(v), v, type);
			default: return XQueryCasts.parseInteger(v);
		}
	}

	/** The parsed value; the sign-restricted parsers give null for a value outside their type. */
	private static BigInteger inRange(BigInteger value, String v, short type) {
		if (value == null) {
			throw new com.minetra.error.xquery.MinetraXQueryTypeException(null, "FORG0001", "\"" + v + "\" is not a "
					+ AtomicValue.getTypeName(type));
		}
		return value;
	}

	/**
	 * The actual type code, which may be a type derived from xs:integer.
	 */
	public short getNodeType() {
		return type;
	}

	/**
	 * Always xs:integer, so that arithmetic treats the derived types alike.
	 */
	@Override
	public short getTypeCode() {
		return 305;
	}

	@Override
	public Object getRawValue() {
		return value;
	}

	@Override
	public String toString() {
		return value.toString();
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
		return new BigDecimal(value);
	}

	@Override
	public BigInteger asInteger() {
		return value;
	}

	@Override
	public long asLong() {
		return value.longValue();
	}

	@Override
	public int asInt() {
		return value.intValue();
	}

	@Override
	public int asCeilingInt() {
		return value.intValue();
	}

	@Override
	public int asTruncatedInt() {
		return value.intValue();
	}

	@Override
	public boolean isZero() {
		return value.signum() == 0;
	}

	@Override
	public Item negate() {
		return new IntegerValue(value.negate());
	}

	@Override
	public Item abs() {
		return new IntegerValue(value.abs());
	}

	@Override
	public Item ceiling() {
		return this;
	}

	@Override
	public Item floor() {
		return this;
	}

	@Override
	public Item round() {
		return this;
	}

	/**
	 * A negative precision rounds to a power of ten, half to even.
	 */
	@Override
	public Item roundHalfToEven(BigInteger precision) {
		if (precision.signum() >= 0) {
			return this;
		}
		BigDecimal rounded = asDecimal().setScale(precision.intValue(), BigDecimal.ROUND_HALF_EVEN);
		return new IntegerValue(rounded.toBigInteger());
	}

	public String getXQueryTypeName() {
		return getTypeName(type);
	}

	@Override
	public int hashCode() {
		return value.hashCode();
	}
}
