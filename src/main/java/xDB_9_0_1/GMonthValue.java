/*
 * Holds a month value with an optional timezone offset, built either from its parts or by parsing
 * a string, and prints it as "--" followed by the month and the timezone text.
 */
package xDB_9_0_1;

import org.w3c.dom.TypeInfo;

public class GMonthValue extends DateTimeValue {

	public GMonthValue(int month, int timezoneOffset, boolean hasTimezone, boolean isUtcZ) {
		this.month = month;
		this.timezoneOffset = timezoneOffset;
		this.hasTimezone = hasTimezone;
		this.isUtcZ = isUtcZ;
	}
	
	public GMonthValue(String s) {
		this(null, s);
	}

    public GMonthValue(TypeInfo typeInfo, String s) {
    	super(typeInfo);
        // Parsing uses the same code 344 that getNodeType and getTypeCode return; only the month,
        // the zone flag and the offset are taken from the result.
        DateParser dp = parseValue(344, s);

        month = dp.month;
        hasTimezone = dp.hasZone;
        timezoneOffset = dp.zoneOffsetMinutes;
    }

	public short getNodeType() {
		return 344;
	}

	public short getTypeCode() {
		return 344;
	}

	@Override
	public String toString () {
        StringBuilder result = new StringBuilder(30);
		result.append("--").append(getString(month));
        result.append(formatTimezone());
		return result.toString();
	}

	@Override
	public GMonthValue asGMonth () {
		return this;
	}

	@Override
	public DateTimeValue toUtcCopy () {
		return new GMonthValue(month, timezoneOffset, hasTimezone, isUtcZ);
	}

	public String getXQueryTypeName () {
		return "xs:gMonth";
	}
}
