package xDB_9_0_1;

import org.w3c.dom.TypeInfo;

/**
 * An xs:gDay value: a day of the month, with an optional timezone.
 */
public class GDayValue extends DateTimeValue {

	/**
	 * Fields are set directly, with no range check on day or offset.
	 */
	public GDayValue(int day, int timezoneOffset, boolean hasTimezone, boolean isUtcZ) {
		this.day = day;
		this.timezoneOffset = timezoneOffset;
		this.hasTimezone = hasTimezone;
		this.isUtcZ = isUtcZ;
	}

	public GDayValue(String s) {
		this(null, s);
	}

	public GDayValue(TypeInfo typeInfo, String s) {
		super(typeInfo);
		// 343 is the same code that getNodeType and getTypeCode return.
		DateParser dp = parseValue(343, s);

		day = dp.day;
		hasTimezone = dp.hasZone;
		timezoneOffset = dp.zoneOffsetMinutes;
		isUtcZ = dp.hasZone && dp.zoneOffsetMinutes == 0;
	}

	public short getNodeType() {
		return 343;
	}

	public short getTypeCode() {
		return 343;
	}

	@Override
	public String toString() {
		StringBuilder result = new StringBuilder(30);
		// Written as "---" and the day, followed by the timezone if one is present.
		result.append("---").append(getString(day));
		result.append(formatTimezone());
		return result.toString();
	}

	@Override
	public DateTimeValue toUtcCopy() {
		// Carries over the same day, offset and flags into a new instance.
		return new GDayValue(day, timezoneOffset, hasTimezone, isUtcZ);
	}

	public String getXQueryTypeName() {
		return "xs:gDay";
	}
}
