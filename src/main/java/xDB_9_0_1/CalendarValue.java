package xDB_9_0_1;

import org.w3c.dom.TypeInfo;

/**
 * A date or time value that is built either from its components or from the parse of its lexical
 * form; a parsed offset of zero counts as "Z" only when the form gives a timezone.
 */
public abstract class CalendarValue extends DateTimeValue {

	protected CalendarValue() {
	}

	protected CalendarValue(TypeInfo typeInfo) {
		super(typeInfo);
	}

	protected final void setTimezone(int timezoneOffset, boolean hasTimezone, boolean isUtcZ) {
		this.timezoneOffset = timezoneOffset;
		this.hasTimezone = hasTimezone;
		this.isUtcZ = isUtcZ;
	}

	/** Takes the timezone of a parsed lexical form. */
	protected final void setTimezone(DateParser dp) {
		setTimezone(dp.zoneOffsetMinutes, dp.hasZone, dp.hasZone && dp.zoneOffsetMinutes == 0);
	}

	protected final void setTime(int hour, int minute, int second, int nanos) {
		this.hour = hour;
		this.minute = minute;
		this.second = second;
		this.nanos = nanos;
	}

	/** Takes the time of day of a parsed lexical form. */
	protected final void setTime(DateParser dp) {
		setTime(dp.hour, dp.minute, dp.second, dp.fractionNanos);
	}

	/** Appends the time of day, hh:mm:ss with the fraction of a second when there is one. */
	protected final StringBuilder appendTime(StringBuilder result) {
		result.append(getString(hour)).append(':').append(getString(minute)).append(':').append(getString(second));
		String fraction = formatFraction(nanos);
		if (fraction.length() > 0) {
			result.append('.').append(fraction);
		}
		return result;
	}

	/**
	 * The key under which the value is stored in an index: its canonical form.
	 */
	public String getIndexKey() {
		return toString();
	}

	@Override
	public DateTimeValue toUtcCopy() {
		return copy();
	}
}
