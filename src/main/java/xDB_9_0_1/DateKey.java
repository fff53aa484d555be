package xDB_9_0_1;

import org.w3c.dom.TypeInfo;

/**
 * An xs:date value.
 */
public class DateKey extends DateTimeValue {

	public DateKey(int year, int month, int day, int timezoneOffset, boolean hasTimezone, boolean isUtcZ) {
		this.year = year;
		this.month = month;
		this.day = day;
		this.timezoneOffset = timezoneOffset;
		this.hasTimezone = hasTimezone;
		this.isUtcZ = isUtcZ;
	}

	public DateKey(String s) {
		this(null, s);
	}

	public DateKey(TypeInfo typeInfo, String s) {
		super(typeInfo);
		DateParser dp = parseValue(339, s);
		this.year = (dp.negative ? -1 : 1) * dp.year;
		this.month = dp.month;
		this.day = dp.day;
		this.hasTimezone = dp.hasZone;
		this.timezoneOffset = dp.zoneOffsetMinutes;
		this.isUtcZ = dp.hasZone && dp.zoneOffsetMinutes == 0;
	}

	public short getNodeType() {
		return 339;
	}

	/**
	 * The key under which the value is stored in an index: its canonical form.
	 */
	public String getIndexKey() {
		return toString();
	}

	@Override
	public DateKey asDate() {
		return this;
	}

	@Override
	public DateTimeValue toUtcCopy() {
		return copy();
	}

	@Override
	public String toString() {
		return formatYear(year) + '-' + getString(month) + '-' + getString(day) + formatTimezone();
	}

	public String getXQueryTypeName() {
		return "xs:date";
	}
}
