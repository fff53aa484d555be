/*
 * Holds an xs:dateTime as date fields, time of day and timezone state, built from parts or parsed
 * text, and splits into DateKey and TimeValue parts that carry the same timezone state.
 */
package xDB_9_0_1;

import org.w3c.dom.TypeInfo;

/**
 * An xs:dateTime value.
 */
public class DateTimeKey extends CalendarValue {

	public DateTimeKey(int year, int month, int day, int hour, int minute, int second, int nanos, int timezoneOffset,
			boolean hasTimezone, boolean isUtcZ) {
		this.year = year;
		this.month = month;
		this.day = day;
		setTime(hour, minute, second, nanos);
		setTimezone(timezoneOffset, hasTimezone, isUtcZ);
	}

	public DateTimeKey(String s) {
		this(null, s);
	}

	public DateTimeKey(TypeInfo typeInfo, String s) {
		super(typeInfo);
		DateParser dp = parseValue(337, s);
		// As in DateKey, the sign flag is applied to the unsigned year, so a negative flag with
		// year 2 stores -2.
		this.year = (dp.negative ? -1 : 1) * dp.year;
		this.month = dp.month;
		this.day = dp.day;
		setTime(dp);
		setTimezone(dp);
	}

	public short getNodeType() {
		return 337;
	}

	@Override
	public DateTimeKey asDateTime() {
		return this;
	}

	/**
	 * The date part, with the same timezone.
	 */
	@Override
	public DateKey asDate() {
		// The fields are copied as stored, so the date is not shifted by the timezone when the
		// time of day is dropped.
		return new DateKey(year, month, day, timezoneOffset, hasTimezone, isUtcZ);
	}

	/**
	 * The time part, with the same timezone.
	 */
	@Override
	public TimeValue asTime() {
		return new TimeValue(hour, minute, second, nanos, timezoneOffset, hasTimezone, isUtcZ);
	}

	@Override
	public String toString() {
		StringBuilder result = new StringBuilder(32);
		result.append(formatYear(year)).append('-').append(getString(month)).append('-').append(getString(day));
		// The 'T' separator goes in before appendTime adds the time, and the timezone text is
		// appended last.
		appendTime(result.append('T'));
		result.append(formatTimezone());
		return result.toString();
	}

	public String getXQueryTypeName() {
		return "xs:dateTime";
	}
}
