/*
 * Holds a string atomic value together with the type code it was created with. The constructor
 * replaces null text with an empty string. For type codes 319 to 330 it passes the text through
 * the matching XQueryCasts normalizer before storing it; other codes keep the text as given.
 * Conversions to numbers, dates, durations and URIs parse the stored text on each call, and
 * comparisons against type codes 318 and 331 compare the strings directly.
 */
package xDB_9_0_1;

import com.minetra.query.interfaces.MinetraXQueryCompilerIf;

import java.math.BigDecimal;
import java.math.BigInteger;

import org.w3c.dom.TypeInfo;

public class StringAtomicValue extends AtomicValue {
	private final String value;
	private final short type;

	public StringAtomicValue(TypeInfo typeInfo, String v) {
		// Code 318 matches no case in the constructor's switch, so the text is stored unchanged.
		this(typeInfo, v, (short) 318);
	}

	public StringAtomicValue(String v) {
		this((TypeInfo) null, v, (short) 318);
	}

	public StringAtomicValue(String v, short t) {
		this((TypeInfo) null, v, t);

	}

	public StringAtomicValue(TypeInfo typeInfo, String v, short t) {
		// Defaults to XML 1.0, which only codes 326, 328 and 330 pass on to their normalizers.
		this(typeInfo, v, t, MinetraXQueryCompilerIf.XMLVersion.XML10);
	}

	public StringAtomicValue(TypeInfo typeInfo, String v, short t, MinetraXQueryCompilerIf.XMLVersion xmlVersion) {
		super(typeInfo);

		// After this the stored value is never null, so toString and hashCode can use it directly.
		if (v == null) {
			v = "";
		}

		// normalize the value for the derived string types
		switch (t) {
			case 319: {
				v = XQueryCasts.normalizedString(v);
				break;
			}

			case 320: {
				v = XQueryCasts.token(v);
				break;
			}

			case 321: {
				v = XQueryCasts.language(v);
				break;
			}

			case 322: {
				v = XQueryCasts.name(v);
				break;
			}

			case 323: {
				v = XQueryCasts.ncName(v);
				break;
			}

			case 324: {
				v = XQueryCasts.id(v);
				break;
			}

			case 325: {
				v = XQueryCasts.idRef(v);
				break;
			}

			case 326: {
				v = XQueryCasts.idRefs(v, xmlVersion);
				break;
			}

			case 327: {
				v = XQueryCasts.entity(v);
				break;
			}

			case 328: {
				v = XQueryCasts.entities(v, xmlVersion);
				break;
			}

			case 329: {
				v = XQueryCasts.nmToken(v);
				break;
			}

			case 330: {
				v = XQueryCasts.nmTokens(v, xmlVersion);
				break;
			}
		}

		this.value = v;
		this.type = t;
	}

	public short getNodeType() {
		return type;
	}

	@Override
	public String toString() {
		return value;
	}

	/**
	 * Always 318, whatever code was stored, so compareValue against another of these values takes
	 * the string path for every derived code.
	 */
	public short getTypeCode() {
		return 318;
	}

	public short getActualTypeCode() {
		return type;
	}

	@Override
	public boolean asBoolean() {
		return XQueryCasts.parseBoolean(value);
	}

	@Override
	public float asFloat() {
		return XQueryCasts.parseFloat(value);
	}

	@Override
	public double asDouble() {
		return XQueryCasts.parseDouble(value);
	}

	@Override
	public BigDecimal asDecimal() {
		return XQueryCasts.parseDecimal(value);
	}

	@Override
	public BigInteger asInteger() {
		return XQueryCasts.parseInteger(value);
	}

	@Override
	public long asLong() {
		return XQueryCasts.parseLong(value);
	}

	@Override
	public int asInt() {
		return XQueryCasts.parseInt(value);
	}

	@Override
	public DateTimeKey asDateTime() {
		return new DateTimeKey(value);
	}

	@Override
	public DateKey asDate() {
		return new DateKey(value);
	}

	@Override
	public TimeValue asTime() {
		return new TimeValue(value);
	}

	@Override
	public AnyUriValue asAnyUri() {
		return new AnyUriValue(value);
	}

	@Override
	public GMonthDayValue asGMonthDay() {
		return new GMonthDayValue(value);
	}

	@Override
	public GMonthValue asGMonth() {
		return new GMonthValue(value);
	}

	@Override
	public GYearMonthValue asGYearMonth() {
		return new GYearMonthValue(value);
	}

	@Override
	public GYearValue asGYear() {
		return new GYearValue(value);
	}

	@Override
	public DurationValue asDuration() {
		return new DurationValue(value);
	}
	
	@Override
	public YearMonthDuration asYearMonthDuration() {
		return new YearMonthDuration(value);
	}

	@Override
	public DayTimeDuration asDayTimeDuration() {
		return new DayTimeDuration(value);
	}

	@Override
	public boolean isComparable(short operator, short otherType) {
		return (otherType == 331) || (otherType == 318);
	}

	@Override
	public String toDebugString() {
		// The quoted text is cut to its first 10 characters plus ... when longer. For the text
		// abcdefghij the quoted form has 12 characters, so it becomes 'abcdefghi... followed by
		// (xs:string), the name shown for every stored code.
		String debugString = "'" + asString() + "'";

		if (debugString.length() > 10) {
			debugString = debugString.substring(0, 10) + "...";
		}

		return debugString + " (" + getXQueryTypeName() + ")";
	}

	@Override
	public int compareValue(Item v, StringCollation collator) {
		short modeltype = v.getTypeCode();

		if ((modeltype != 331) && (modeltype != 318)) {
			return super.compareValue(v, collator);
		}
		
		String s1 = asString();
		String s2 = v.asString();
		int cmp;
		// Without a collator, String.compareTo orders by UTF-16 code units, so B sorts before a
		// because 66 is less than 97.
		if (collator == null) {
			cmp = s1.compareTo(s2);
		} else {
			cmp = collator.compare(s1, s2);
		}
		return cmp;
	}

	public String getXQueryTypeName() {
		return "xs:string";
	}

	@Override
	public int hashCode() {
		return value.hashCode();
	}
}
