package xDB_9_0_1;

import org.w3c.dom.TypeInfo;

/**
 * An xs:time value.
 */
public class GDayValue extends DateTimeValue {

	public GDayValue(int hour, int minute, int second, int nanos, int timezoneOffset, boolean hasTimezone,
			boolean isUtcZ) {
		this.hour = hour;
		this.minute = minute;
		this.second = second;
		this.nanos = nanos;
		this.timezoneOffset = timezoneOffset;
		this.hasTimezone = hasTimezone;
		this.isUtcZ = isUtcZ;
	}

	public GDayValue(String s) {
		this(null, s);
	}

	public GDayValue(TypeInfo typeInfo, String s) {
		super(typeInfo);
		DateParser dp = parseValue(338, s);
		this.hour = dp.hour;
		this.minute = dp.minute;
		this.second = dp.second;
		this.nanos = dp.fractionNanos;
		this.hasTimezone = dp.hasZone;
		this.timezoneOffset = dp.zoneOffsetMinutes;
		this.isUtcZ = dp.hasZone && dp.zoneOffsetMinutes == 0;
	}

	public short getNodeType() {
		return 338;
	}




	/**
	 * The key under which the value is stored in an index: its canonical form.
	 */
	public String getIndexKey() {
		return toString();
	}

	@Override
	public GDayValue asGDay() {
		return this;
	}

	@Override
	public DateTimeValue toUtcCopy() {
		return copy();
	}

	@Override
	public String toString() {
		StringBuilder result = new StringBuilder(24);
		result.append(getString(hour)).append(':').append(getString(minute)).append(':').append(getString(second));
		String fraction = formatFraction(nanos);
		if (fraction.length() > 0) {
			result.append('.').append(fraction);
		}
		result.append(formatTimezone());
		return result.toString();
	}

	public String getXQueryTypeName() {
		return "xs:time";
	}
}
