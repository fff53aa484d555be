/*
 * Holds a month and day with an optional timezone, set from fields or parsed from a string.
 * toString writes "--", the month, "-", the day and then the timezone text, and toUtcCopy builds a
 * new value from the same fields.
 */
package xDB_9_0_1;

import org.w3c.dom.TypeInfo;

/**
 * An xs:gMonthDay value.
 */
public class GMonthDayValue extends CalendarValue {

	/**
	 * Month and day are stored as given; only the timezone goes through setTimezone.
	 */
	public GMonthDayValue(int month, int day, int timezoneOffset, boolean hasTimezone, boolean isUtcZ) {
		this.month = month;
		this.day = day;
		setTimezone(timezoneOffset, hasTimezone, isUtcZ);
	}

	public GMonthDayValue(String s) {
		this(null, s);
	}

	public GMonthDayValue(TypeInfo typeInfo, String s) {
		super(typeInfo);
		// Passes the same code that getNodeType returns.
		DateParser dp = parseValue(342, s);
		this.month = dp.month;
		this.day = dp.day;
		setTimezone(dp);
	}

	public short getNodeType() {
		return 342;
	}

	@Override
	public GMonthDayValue asGMonthDay() {
		return this;
	}

	@Override
	public DateTimeValue toUtcCopy() {
		// All fields are copied unchanged, so no offset is applied.
		return new GMonthDayValue(month, day, timezoneOffset, hasTimezone, isUtcZ);
	}

	@Override
	public String toString() {
		return "--" + getString(month) + '-' + getString(day) + formatTimezone();
	}

	public String getXQueryTypeName() {
		return "xs:gMonthDay";
	}
}
