/*
 * Holds an xs:date as year, month and day fields plus timezone state, filled either from given
 * parts or by parsing text with the same code 339 that getNodeType returns.
 */
package xDB_9_0_1;

import org.w3c.dom.TypeInfo;

/**
 * An xs:date value.
 */
public class DateKey extends CalendarValue {

	public DateKey(int year, int month, int day, int timezoneOffset, boolean hasTimezone, boolean isUtcZ) {
		this.year = year;
		this.month = month;
		this.day = day;
		setTimezone(timezoneOffset, hasTimezone, isUtcZ);
	}

	public DateKey(String s) {
		this(null, s);
	}

	public DateKey(TypeInfo typeInfo, String s) {
		super(typeInfo);
		DateParser dp = parseValue(339, s);
		// The parser gives the year unsigned with a separate sign flag, so a negative flag with
		// year 44 stores -44.
		this.year = (dp.negative ? -1 : 1) * dp.year;
		this.month = dp.month;
		this.day = dp.day;
		setTimezone(dp);
	}

	public short getNodeType() {
		return 339;
	}

	@Override
	public DateKey asDate() {
		return this;
	}

	@Override
	public String toString() {
		return formatYear(year) + '-' + getString(month) + '-' + getString(day) + formatTimezone();
	}

	public String getXQueryTypeName() {
		return "xs:date";
	}
}
