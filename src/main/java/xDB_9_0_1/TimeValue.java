/*
 * xs:time value, built either from its fields or by parsing a string as type 338, the same code
 * getNodeType reports; toString writes the time followed by the formatted timezone.
 */
package xDB_9_0_1;

import org.w3c.dom.TypeInfo;

/**
 * An xs:time value.
 */
public class TimeValue extends CalendarValue {

	public TimeValue(int hour, int minute, int second, int nanos, int timezoneOffset, boolean hasTimezone,
			boolean isUtcZ) {
		setTime(hour, minute, second, nanos);
		setTimezone(timezoneOffset, hasTimezone, isUtcZ);
	}

	public TimeValue(String s) {
		// A string alone is parsed with a null TypeInfo.
		this(null, s);
	}

	public TimeValue(TypeInfo typeInfo, String s) {
		super(typeInfo);
		DateParser dp = parseValue(338, s);
		setTime(dp);
		setTimezone(dp);
	}

	public short getNodeType() {
		return 338;
	}

	@Override
	public TimeValue asTime() {
		return this;
	}

	@Override
	public String toString() {
		StringBuilder result = new StringBuilder(24);
		appendTime(result);
		result.append(formatTimezone());
		return result.toString();
	}

	public String getXQueryTypeName() {
		return "xs:time";
	}
}
