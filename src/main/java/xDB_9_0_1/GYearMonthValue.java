package xDB_9_0_1;

import org.w3c.dom.TypeInfo;

public class GYearMonthValue extends DateTimeBase
{
    
    public GYearMonthValue(int year, int month, int timeZoneOffset, boolean timeZoneSpecified, boolean timeZoneZ) {
        this.year = year;
        this.month = month;
        this.timeZoneOffset = timeZoneOffset;
        this.timeZoneSpecified = timeZoneSpecified;
        this.timeZoneZ = timeZoneZ;
    }

    public GYearMonthValue(String s) {
        this(null, s);
    }
    public GYearMonthValue(TypeInfo schemaTypeInfo, String s) {
        super(schemaTypeInfo);
        DateParser dp = parseValue(340, s);
        // The parser's sign is applied to the year, so a negative parse of year 44 gives -44.
        this.year  = (dp.negative?-1:1)*dp.year;
        this.month = dp.month; 
        this.timeZoneSpecified = dp.hasZone;
        this.timeZoneOffset    = dp.zoneOffsetMinutes;
    }

    /**
     * Same type code as the one passed to parseValue.
     */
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
        // Prints year and month joined by '-', followed by the time zone.
        result.append(formatYear(year)).append('-').append(getString(month)).append(formatTimezone());
        return (result.toString());
    }

    @Override
    public GYearMonthValue asGYearMonth()
    {
        return this;
    }

    /**
     * The copy is built from the component fields only; schemaTypeInfo is not passed on.
     */
    @Override
    public DateTimeValue copy()
    {
        return (new GYearMonthValue(year, month, timeZoneOffset, timeZoneSpecified, timeZoneZ));
    }

    public String getXQueryTypeName()
    {
        return "xs:gYearMonth";
    }
}
