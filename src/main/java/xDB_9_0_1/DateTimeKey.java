package xDB_9_0_1;

import org.w3c.dom.TypeInfo;

/**
 * An xs:dateTime value.
 */
public class DateTimeKey extends DateTimeValue {

	public DateTimeKey(int year, int month, int day, int hour, int minute, int second, int nanos, int timezoneOffset,
			boolean hasTimezone, boolean isUtcZ) {
		this.year = year;
		this.month = month;
		this.day = day;
		this.hour = hour;
		this.minute = minute;
		this.second = second;
		this.nanos = nanos;
		this.timezoneOffset = timezoneOffset;
		this.hasTimezone = hasTimezone;
		this.isUtcZ = isUtcZ;
	}

	public DateTimeKey(String s) {
		this(null, s);
	}

	public DateTimeKey(TypeInfo typeInfo, String s) {
		super(typeInfo);
		DateParser dp = parseValue(337, s);
		this.year = (dp.negative ? -1 : 1) * dp.year;
		this.month = dp.month;
		this.day = dp.day;
		this.hour = dp.hour;
		this.minute = dp.minute;
		this.second = dp.second;
		this.nanos = dp.fractionNanos;
		this.hasTimezone = dp.hasZone;
		this.timezoneOffset = dp.zoneOffsetMinutes;
		this.isUtcZ = dp.hasZone && dp.zoneOffsetMinutes == 0;
	}

	public short getNodeType() {
		return 337;
	}



	/**
	 * The key under which the value is stored in an index: its canonical form.
	 */
	public String getIndexKey() {
		return toString();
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
		return new DateKey(year, month, day, timezoneOffset, hasTimezone, isUtcZ);
	}

	/**
	 * The time part, with the same timezone.
	 */
	@Override
	public GDayValue asGDay() {
		return new GDayValue(hour, minute, second, nanos, timezoneOffset, hasTimezone, isUtcZ);
	}

	@Override
	public DateTimeValue toUtcCopy() {
		return copy();
	}

	@Override
	public String toString() {
		StringBuilder result = new StringBuilder(32);
		result.append(formatYear(year)).append('-').append(getString(month)).append('-').append(getString(day));
		result.append('T').append(getString(hour)).append(':').append(getString(minute)).append(':')
				.append(getString(second));
		String fraction = formatFraction(nanos);
		if (fraction.length() > 0) {
			result.append('.').append(fraction);
		}
		result.append(formatTimezone());
		return result.toString();
	}

	public String getXQueryTypeName() {
		return "xs:dateTime";
	}
}
