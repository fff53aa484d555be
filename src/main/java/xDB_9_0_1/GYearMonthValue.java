/*
 * Holds an xs:gYearMonth value as a year, a month and an optional timezone offset. It can be built
 * from parts or by parsing lexical text. toString writes it back out as year-month followed by the
 * zone.
 */
package xDB_9_0_1;

import org.w3c.dom.TypeInfo;

public class GYearMonthValue extends DateTimeValue
{
    
    public GYearMonthValue(int year, int month, int timezoneOffset, boolean hasTimezone, boolean isUtcZ) {
        this.year = year;
        this.month = month;
        this.timezoneOffset = timezoneOffset;
        this.hasTimezone = hasTimezone;
        this.isUtcZ = isUtcZ;
    }

    public GYearMonthValue(String s) {
        this(null, s);
    }
    public GYearMonthValue(TypeInfo schemaTypeInfo, String s) {
        super(schemaTypeInfo);
        DateParser dp = parseValue(340, s);
        // The parser keeps the year unsigned and sets a separate sign flag, so a negative flag
        // with 2020 gives year -2020.
        this.year  = (dp.negative?-1:1)*dp.year;
        this.month = dp.month; 
        this.hasTimezone = dp.hasZone;
        this.timezoneOffset    = dp.zoneOffsetMinutes;
    }

    public short getNodeType()
    {
        return ((short) 340);
    }

    public short getTypeCode()
    {
        return ((short) 340);
    }

    @Override
    public String toString()
    {
        StringBuilder result = new StringBuilder(30);
        result.append(formatYear(year)).append('-').append(getString(month)).append(formatTimezone());
        return (result.toString());
    }

    @Override
    public GYearMonthValue asGYearMonth()
    {
        return this;
    }

    @Override
    public DateTimeValue toUtcCopy()
    {
        return copy();
    }

    @Override
    public DateTimeValue copy()
    {
        return (new GYearMonthValue(year, month, timezoneOffset, hasTimezone, isUtcZ));
    }

    public String getXQueryTypeName()
    {
        return "xs:gYearMonth";
    }
}
