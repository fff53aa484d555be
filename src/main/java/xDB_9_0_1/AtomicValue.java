/*
 * Gives every atomic value a shared base: a static table of parent links between built-in type
 * codes, used for subtype tests and name lookup, plus default members that subclasses override.
 * Navigation members return null or false, and conversions, numeric operations and arithmetic
 * throw an XPTY0004 type error unless overridden. numericOperation applies the numeric promotion
 * rules for subclasses' arithmetic. integerDivide and compareValue work through the asDouble,
 * asDecimal and asInteger conversions, and withScore returns a clone carrying a relevance score.
 */
package xDB_9_0_1;

import com.minetra.error.xquery.MinetraXQueryErrorException;
import com.minetra.error.xquery.MinetraXQueryInternalException;
import com.minetra.error.xquery.MinetraXQueryTypeException;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;
import java.util.HashMap;
import java.util.Map;

import javax.xml.namespace.QName;

import org.w3c.dom.TypeInfo;

/**
 * Base class of the atomic values. Conversions, numeric operations and arithmetic raise a type
 * error unless a subclass supports them.
 *
 * Type codes: 301 boolean, 302 float, 303 double, 304 decimal, 305 integer, 306 to 317 the
 * derived integer types, 318 string, 319 to 330 the derived string types, 331 anyURI, 332 QName,
 * 333 NOTATION, 334 base64Binary, 335 hexBinary, 336 duration, 337 dateTime, 338 time, 339 date,
 * 340 gYearMonth, 341 gYear, 342 gMonthDay, 343 gDay, 344 gMonth, 345 yearMonthDuration, 346
 * dayTimeDuration, 347 untypedAtomic, 348 anyAtomicType, 349 anySimpleType, 350 anyType, 351
 * untyped, 450 the union of the numeric types.
 */
public abstract class AtomicValue implements Item, Cloneable {

	/**
	 * Names are accepted with this namespace or with none; any other namespace makes getTypeCode
	 * return 0.
	 */
	private static final String XS_NAMESPACE = "http://www.w3.org/2001/XMLSchema";

	/** The parent of each type code in the type hierarchy. */
	private static final Map<Short, Short> PARENT = new HashMap<Short, Short>();

	/** Type codes by local name of the schema type. */
	private static final Map<String, Short> CODES = new HashMap<String, Short>();

	static {
		// Each entry links a code to its direct parent, so 309 climbs through 308, 307, 306, 305,
		// 304, 348 and 349 to 350; the numeric union 450 has no entry and is handled apart in
		// isSubtype.
		parent(305, 304);
		parent(306, 305);
		parent(307, 306);
		parent(308, 307);
		parent(309, 308);
		parent(310, 305);
		parent(311, 310);
		parent(312, 311);
		parent(313, 312);
		parent(314, 313);
		parent(315, 310);
		parent(316, 305);
		parent(317, 316);
		parent(319, 318);
		parent(320, 319);
		parent(321, 320);
		parent(322, 320);
		parent(323, 322);
		parent(324, 323);
		parent(325, 323);
		parent(327, 323);
		parent(329, 320);
		// These three codes hang directly under 349, so isSubtype(326, 318) is false: they reach
		// 350 without passing 318.
		parent(326, 349);
		parent(328, 349);
		parent(330, 349);
		parent(345, 336);
		parent(346, 336);
		for (int code = 301; code <= 304; code++) {
			parent(code, 348);
		}
		parent(318, 348);
		for (int code = 331; code <= 344; code++) {
			parent(code, 348);
		}
		parent(347, 348);
		parent(348, 349);
		parent(349, 350);
		parent(351, 350);
		// The reverse lookup covers codes 301 to 351 only, so the name "numeric" maps to no code;
		// a later code with the same local name would overwrite an earlier entry.
		for (short code = 301; code <= 351; code++) {
			CODES.put(getLocalTypeName(code), code);
		}
	}

	private static void parent(int code, int parentCode) {
		PARENT.put((short) code, (short) parentCode);
	}

	private final TypeInfo typeInfo;

	/**
	 * Zero unless set on a copy by withScore; scoring never changes the value it is called on.
	 */
	private double score;

	public AtomicValue() {
		this(null);
	}

	public AtomicValue(TypeInfo typeInfo) {
		this.typeInfo = typeInfo;
	}

	// ---- type codes and names

	/**
	 * The local name of the schema type of the code, without prefix.
	 */
	private static String getLocalTypeName(short code) {
		// Four codes are named here; every other code is delegated to TypeInfoImpl.typeNameFor.
		switch (code) {
			case 347:
				return "untypedAtomic";
			case 348:
				return "anyAtomicType";
			case 351:
				return "untyped";
			case 450:
				return "numeric";
			default:
				return TypeInfoImpl.typeNameFor(code);
		}
	}

	/**
	 * The prefixed name of the type code, as in "xs:integer".
	 */
	public static String getTypeName(short code) {
		return "xs:" + getLocalTypeName(code);
	}

	/**
	 * The type code of a schema type name; 0 for a name that is no built-in type.
	 */
	public static short getTypeCode(QName name) {
		if (name == null) {
			return 0;
		}
		String uri = name.getNamespaceURI();
		// A null or empty namespace is accepted, so an unprefixed local name resolves like its xs:
		// form.
		if (uri != null && uri.length() > 0 && !XS_NAMESPACE.equals(uri)) {
			return 0;
		}
		Short code = CODES.get(name.getLocalPart());
		return code == null ? 0 : code.shortValue();
	}

	/**
	 * True when the type code sub is the code sup or derives from it.
	 */
	public static boolean isSubtype(short sub, short sup) {
		// The numeric union has no parent entries, so it is tested by membership; otherwise the
		// parent chain of sub is climbed until sup is met or the chain ends, e.g. 307 climbs to
		// 306, then 305, and matches sup 305.
		if (sup == 450) {
			return SequenceType.isNumericType(sub);
		}
		Short code = sub;
		while (code != null) {
			if (code.shortValue() == sup) {
				return true;
			}
			code = PARENT.get(code);
		}
		return false;
	}

	/**
	 * Converts a Java object to an item: items pass unchanged, strings, numbers, booleans and
	 * QNames become the matching atomic values. Returns null for other objects.
	 */
	public static Item fromJavaObject(Object o, XQueryContext context) {
		if (o == null) {
			return null;
		}
		// Items are returned as the same reference, with no conversion.
		if (o instanceof Item) {
			return (Item) o;
		}
		if (o instanceof String || o instanceof Character) {
			return new StringAtomicValue(o.toString());
		}
		if (o instanceof Boolean) {
			return BooleanValue.of(((Boolean) o).booleanValue());
		}
		// Narrow integer types widen through intValue without loss; Long keeps its full range.
		if (o instanceof Integer || o instanceof Short || o instanceof Byte) {
			return new IntegerValue(((Number) o).intValue());
		}
		if (o instanceof Long) {
			return new IntegerValue(((Long) o).longValue());
		}
		if (o instanceof BigInteger) {
			return new IntegerValue((BigInteger) o);
		}
		if (o instanceof BigDecimal) {
			return new DecimalValue((BigDecimal) o);
		}
		if (o instanceof Float) {
			return new FloatValue(((Float) o).floatValue());
		}
		if (o instanceof Double) {
			return new DoubleValue(((Double) o).doubleValue());
		}
		if (o instanceof QName) {
			return QNameValue.fromQName((QName) o);
		}
		return null;
	}

	/**
	 * The type code of the value.
	 */
	public abstract short getNodeType();

	/**
	 * Subclasses such as AnyUriValue override this rather than getNodeType; isNumber, asNumber and
	 * compareValue all read this result.
	 */
	public short getTypeCode() {
		return getNodeType();
	}

	public short getNodeKind() {
		return getNodeType();
	}

	public boolean isOfType(short type) {
		return isSubtype(getNodeType(), type);
	}

	public String getXQueryTypeName() {
		return getTypeName(getNodeType());
	}

	public String getTypeName() {
		return getLocalTypeName(getNodeType());
	}

	public TypeInfo getTypeInfo() {
		return typeInfo;
	}

	public boolean isNode() {
		return false;
	}

	public StoredNode getNode() {
		return null;
	}

	public Item parent() {
		return null;
	}

	public Item firstChild() {
		return null;
	}

	public Item lastChild() {
		return null;
	}

	public Item nextSibling() {
		return null;
	}

	public Item previousSibling() {
		return null;
	}

	public Item ownerDocument() {
		return null;
	}

	public NameBase getNameBase() {
		return null;
	}

	public boolean isNumber() {
		return SequenceType.isNumericType(getTypeCode());
	}

	public AtomicValue toAtomicValue() {
		return this;
	}

	public Item bindToSession(AbstractSession session) {
		return this;
	}

	public Object getRawValue() {
		return asString();
	}

	public String asString() {
		return toString();
	}

	/**
	 * The value and its type, as in "3 (xs:integer)".
	 */
	public String toDebugString() {
		return toString() + " (" + getXQueryTypeName() + ")";
	}

	public Item toStringItem() {
		return new StringAtomicValue(asString());
	}

	public StringSequence asStringSequence() {
		return new StringSequence(asString());
	}

	// ---- relevance score

	public double getScore() {
		return score;
	}

	/**
	 * Object.clone makes a field-by-field copy, so the copy shares typeInfo with the original.
	 */
	public Item withScore(double newScore) {
		try {
			AtomicValue copy = (AtomicValue) clone();
			copy.score = newScore;
			return copy;
		} catch (CloneNotSupportedException e) {
			throw new MinetraXQueryInternalException("Cannot copy an atomic value");
		}
	}

	// ---- conversions

	protected final MinetraXQueryTypeException cannotConvert(String target) {
		return new MinetraXQueryTypeException(null, "XPTY0004",
				"Cannot convert a value of type " + getXQueryTypeName() + " to " + target);
	}

	public boolean asBoolean() {
		throw cannotConvert("xs:boolean");
	}

	public double asDouble() {
		throw cannotConvert("xs:double");
	}

	/**
	 * Goes through asDouble, so a subclass that overrides only asDouble also gets asFloat, rounded
	 * to float precision.
	 */
	public float asFloat() {
		return (float) asDouble();
	}

	public BigDecimal asDecimal() {
		throw cannotConvert("xs:decimal");
	}

	/**
	 * BigDecimal.toBigInteger drops the fraction and truncates towards zero: 2.7 gives 2 and -2.7
	 * gives -2.
	 */
	public BigInteger asInteger() {
		return asDecimal().toBigInteger();
	}

	/**
	 * longValue and intValue keep only the low-order bits, so out-of-range values wrap instead of
	 * failing.
	 */
	public long asLong() {
		return asInteger().longValue();
	}

	public int asInt() {
		return asInteger().intValue();
	}

	/**
	 * Math.ceil followed by a cast: 2.1 gives 3 and -2.9 gives -2; NaN becomes 0, and values
	 * beyond the int range clamp to its limits.
	 */
	public int asCeilingInt() {
		return (int) Math.ceil(asDouble());
	}

	public int asTruncatedInt() {
		return (int) asDouble();
	}

	public AtomicValue asNumber() {
		if (isNumber()) {
			return this;
		}
		// Untyped values become doubles, which matches how numericOperation treats them.
		if (getTypeCode() == 347) {
			return new DoubleValue(asDouble());
		}
		throw cannotConvert("a number");
	}

	public DateTimeKey asDateTime() {
		throw cannotConvert("xs:dateTime");
	}

	public DateKey asDate() {
		throw cannotConvert("xs:date");
	}

	public DateTimeValue asDateTimeValue() {
		throw cannotConvert("a date or time");
	}

	public TimeValue asTime() {
		throw cannotConvert("xs:time");
	}

	public AnyUriValue asAnyUri() {
		throw cannotConvert("xs:anyURI");
	}

	public GMonthDayValue asGMonthDay() {
		throw cannotConvert("xs:gMonthDay");
	}

	public GMonthValue asGMonth() {
		throw cannotConvert("xs:gMonth");
	}

	public GYearMonthValue asGYearMonth() {
		throw cannotConvert("xs:gYearMonth");
	}

	public GYearValue asGYear() {
		throw cannotConvert("xs:gYear");
	}

	public DurationValue asDuration() {
		throw cannotConvert("xs:duration");
	}

	public YearMonthDuration asYearMonthDuration() {
		throw cannotConvert("xs:yearMonthDuration");
	}

	public DayTimeDuration asDayTimeDuration() {
		throw cannotConvert("xs:dayTimeDuration");
	}

	public NotationValue asNotation() {
		throw cannotConvert("xs:NOTATION");
	}

	private boolean isStringLike() {
		short type = getTypeCode();
		// Codes 318 to 330 are string and its derived types, and 347 is untypedAtomic; anyURI
		// (331) falls outside this test.
		return (type >= 318 && type <= 330) || type == 347;
	}

	/**
	 * Strings and untyped values are resolved as lexical QNames in the scope.
	 */
	public QNameValue toQName(NamespaceBindings.Scope scope) {
		if (isStringLike()) {
			return QNameValue.parseQName(scope, asString());
		}
		throw cannotConvert("xs:QName");
	}

	/**
	 * As toQName, with an unprefixed name taking the default element namespace.
	 */
	public QNameValue toElementQName(NamespaceBindings.Scope scope) {
		if (isStringLike()) {
			return QNameValue.parseElementQName(scope, asString());
		}
		throw cannotConvert("xs:QName");
	}

	// ---- numeric operations

	private MinetraXQueryTypeException notNumeric(String operation) {
		return new MinetraXQueryTypeException(null, "XPTY0004",
				operation + " is not defined for a value of type " + getXQueryTypeName());
	}

	public boolean isNaN() {
		return false;
	}

	/**
	 * The test compares as double, so -0.0 counts as zero and NaN does not.
	 */
	public boolean isZero() {
		if (isNumber()) {
			return asDouble() == 0.0;
		}
		throw notNumeric("A zero test");
	}

	public Item negate() {
		throw notNumeric("Negation");
	}

	public Item unaryPlus() {
		if (isNumber()) {
			return this;
		}
		throw notNumeric("Unary plus");
	}

	public Item abs() {
		throw notNumeric("abs");
	}

	public Item ceiling() {
		throw notNumeric("ceiling");
	}

	public Item floor() {
		throw notNumeric("floor");
	}

	public Item round() {
		throw notNumeric("round");
	}

	public Item roundHalfToEven() {
		return roundHalfToEven(BigInteger.ZERO);
	}

	public Item roundHalfToEven(BigInteger precision) {
		throw notNumeric("round-half-to-even");
	}

	// ---- arithmetic

	protected final MinetraXQueryTypeException incompatible(XQueryStackTraceElementImpl info, String operation,
			Item other) {
		return new MinetraXQueryTypeException(info, "XPTY0004", operation + " on incompatible types "
				+ getXQueryTypeName() + " and " + other.getXQueryTypeName());
	}

	public Item plus(XQueryStackTraceElementImpl info, Item other) {
		throw incompatible(info, "Plus", other);
	}

	public Item minus(XQueryStackTraceElementImpl info, Item other) {
		throw incompatible(info, "Minus", other);
	}

	public Item multiply(XQueryStackTraceElementImpl info, Item other) {
		throw incompatible(info, "Multiply", other);
	}

	public Item divide(XQueryStackTraceElementImpl info, Item other) {
		throw incompatible(info, "Divide", other);
	}

	public Item modulo(XQueryStackTraceElementImpl info, Item other) {
		throw incompatible(info, "Mod", other);
	}

	/**
	 * Integer division of two numbers: the quotient truncated towards zero, as an integer.
	 */
	public Item integerDivide(XQueryStackTraceElementImpl info, Item other) {
		if (!isNumber() || !other.isNumber()) {
			throw incompatible(info, "Integer division", other);
		}
		short otherType = other.getTypeCode();
		// Only a float or double divisor can be NaN or infinite; an infinite divisor returns 0 at
		// once, whatever the dividend.
		if (otherType == 302 || otherType == 303) {
			double divisor = other.asDouble();
			if (Double.isNaN(divisor)) {
				throw new MinetraXQueryErrorException(info, "FOAR0002", "Integer division with divisor being NaN");
			}
			if (Double.isInfinite(divisor)) {
				return new IntegerValue(0);
			}
		}
		BigDecimal divisor = other.asDecimal();
		if (divisor.signum() == 0) {
			throw new MinetraXQueryErrorException(info, "FOAR0001", "Integer division by zero");
		}
		// Scale 0 with RoundingMode.DOWN truncates towards zero: 7 idiv 2 gives 3, and -7 idiv 2
		// gives -3.
		BigDecimal quotient = asDecimal().divide(divisor, 0, RoundingMode.DOWN);
		return new IntegerValue(quotient.toBigInteger());
	}

	/**
	 * The arithmetic of two numbers with numeric type promotion: double when either side is a
	 * double or untyped, else float when either side is a float, else decimal when either side is
	 * a decimal (or a division), else integer. Durations multiplied by a number are left to the
	 * duration.
	 */
	protected final Item numericOperation(XQueryStackTraceElementImpl info, char op, Item other) {
		short type = getTypeCode();
		short otherType = other.getTypeCode();
		String name = op == '+' ? "Plus" : op == '-' ? "Minus" : op == '*' ? "Multiply" : op == '/' ? "Divide" : "Mod";
		// A number times a duration is handed to the duration's multiply with the operands
		// swapped, so 2 times a duration takes the same path as the duration times 2.
		if (op == '*' && (otherType == 345 || otherType == 346)) {
			return other.multiply(info, this);
		}
		// Codes 347 and 349 on the right operand are taken as untyped and force double arithmetic;
		// only the right operand is tested for these codes.
		boolean untyped = otherType == 347 || otherType == 349;
		if (!untyped && !SequenceType.isNumericType(otherType)) {
			throw incompatible(info, name, other);
		}
		// Double arithmetic follows IEEE rules, so division by zero yields infinity or NaN rather
		// than an error: 1.0 divided by 0.0 gives positive infinity.
		if (type == 303 || otherType == 303 || untyped) {
			double a = asDouble();
			double b = other.asDouble();
			switch (op) {
				case '+': return new DoubleValue(a + b);
				case '-': return new DoubleValue(a - b);
				case '*': return new DoubleValue(a * b);
				case '/': return new DoubleValue(a / b);
				default: return new DoubleValue(a % b);
			}
		}
		if (type == 302 || otherType == 302) {
			float a = asFloat();
			float b = other.asFloat();
			switch (op) {
				case '+': return new FloatValue(a + b);
				case '-': return new FloatValue(a - b);
				case '*': return new FloatValue(a * b);
				case '/': return new FloatValue(a / b);
				default: return new FloatValue(a % b);
			}
		}
		// Division takes this branch whenever neither side is a float or a double, so 7 div 2 on
		// two integers gives the decimal 3.5, and the integer branch below never divides.
		if (type == 304 || otherType == 304 || op == '/') {
			BigDecimal a = asDecimal();
			BigDecimal b = other.asDecimal();
			switch (op) {
				case '+': return new DecimalValue(a.add(b));
				case '-': return new DecimalValue(a.subtract(b));
				case '*': return new DecimalValue(a.multiply(b));
				case '/':
					if (b.signum() == 0) {
						throw new MinetraXQueryErrorException(info, "FOAR0001", "Division by zero");
					}
					// MathContext.DECIMAL128 keeps 34 significant digits, so 1 div 3 is rounded to
					// that precision before normalizeDecimal processes the result.
					return new DecimalValue(XQueryCasts.normalizeDecimal(a.divide(b, java.math.MathContext.DECIMAL128)));
				default:
					if (b.signum() == 0) {
						throw new MinetraXQueryErrorException(info, "FOAR0001", "Modulus by zero");
					}
					// BigDecimal.remainder takes the sign of the dividend: -7.5 mod 2 gives -1.5.
					return new DecimalValue(a.remainder(b));
			}
		}
		// Reached only with integer operands and plus, minus, multiply or mod; BigInteger results
		// cannot overflow.
		BigInteger a = asInteger();
		BigInteger b = other.asInteger();
		switch (op) {
			case '+': return new IntegerValue(a.add(b));
			case '-': return new IntegerValue(a.subtract(b));
			case '*': return new IntegerValue(a.multiply(b));
			default:
				if (b.signum() == 0) {
					throw new MinetraXQueryErrorException(info, "FOAR0001", "Modulus by zero");
				}
				// BigInteger.remainder also follows the dividend's sign: -7 mod 3 gives -1, and 7
				// mod -3 gives 1.
				return new IntegerValue(a.remainder(b));
		}
	}

	// ---- comparison

	public boolean isComparable(short operator, short otherType) {
		// The operator is not consulted. Numbers match numbers, and any other pair needs one code
		// to derive from the other, so a string and an anyURI are not comparable here even though
		// compareValue orders them.
		short type = getTypeCode();
		if (SequenceType.isNumericType(type)) {
			return SequenceType.isNumericType(otherType);
		}
		return isSubtype(otherType, type) || isSubtype(type, otherType);
	}

	/**
	 * Compares with another atomic value: numbers numerically, strings and URIs by the collation
	 * (by code points without one), booleans with false first. Other types raise XPTY0004.
	 */
	public int compareValue(Item other, StringCollation collator) {
		short type = getTypeCode();
		short otherType = other.getTypeCode();
		if (SequenceType.isNumericType(type) && SequenceType.isNumericType(otherType)) {
			// A float or double on either side moves the comparison to doubles, where
			// Double.compare puts NaN above every number and -0.0 below 0.0. Otherwise decimals
			// compare exactly, so 2 and 2.0 are equal.
			if (type == 302 || type == 303 || otherType == 302 || otherType == 303) {
				return Double.compare(asDouble(), other.asDouble());
			}
			return asDecimal().compareTo(other.asDecimal());
		}
		boolean text = (type >= 318 && type <= 331) || type == 347;
		boolean otherText = (otherType >= 318 && otherType <= 331) || otherType == 347;
		if (text && otherText) {
			// String.compareTo orders by UTF-16 char values, so "B" sorts before "a"; only the
			// sign of the result carries meaning.
			return collator == null ? asString().compareTo(other.asString())
					: collator.compare(asString(), other.asString());
		}
		if (type == 301 && otherType == 301) {
			// Boolean.compare puts false before true.
			return Boolean.compare(asBoolean(), other.asBoolean());
		}
		// Any pairing not handled above, such as a date with a string, ends here.
		throw new MinetraXQueryTypeException(null, "XPTY0004", "Cannot compare values of types "
				+ getXQueryTypeName() + " and " + other.getXQueryTypeName());
	}
}
