package xDB_9_0_1;

import org.w3c.dom.TypeInfo;

/**
 * represents the xs:gYear
 */
public class GYearValue extends DateTimeValue
{
    /**
     * constructs a GYear value
     * @param year the year
     * @param tzoffset the timezone offset
     * @param hasTimezone whether there is a timezone
     * @param isUtcZ whether the timezone is UTC
     */
    public GYearValue(int year, int tzoffset, boolean hasTimezone, boolean isUtcZ)
    {
        this.year = year;
        timezoneOffset = tzoffset;
        this.hasTimezone = hasTimezone;
        this.isUtcZ = isUtcZ;
    }

    /**
     * constructs a GYear value from a lexical representation
     * @param value the lexical representation
     */
    public GYearValue(final String value)
    {
        this(null, value);
    }

    /**
     * constructs a GYear value from a lexical representation
     * @param type the type.
     * @param value the lexical representation
     */
    public GYearValue(final TypeInfo type, final String value)
    {
        super(type);
        // Parsed with the same type code that getNodeType and getNodeKind return.
        final DateParser dp = parseValue(341,value);
        // The sign flag is applied to the parsed year. For example, a negative flag with year 44
        // gives -44.
        year = (dp.negative?-1:1) * dp.year;
        hasTimezone = dp.hasZone;
        timezoneOffset = dp.zoneOffsetMinutes;
    }
    
    public short getNodeType()
    {
        return 341;
    }

    public short getNodeKind()
    {
        return 341;
    }
  
    public String toString()
    {
        final StringBuilder result = new StringBuilder(30);
        result.append(formatYear(year));
        result.append(formatTimezone());
        return result.toString();
    }
    
    @Override
    public GYearValue asGYear()
    {
        return this;
    }

    @Override
    public DateTimeValue toUtcCopy()
    {
        return new GYearValue(year, timezoneOffset, hasTimezone, isUtcZ);
    }

    public String getXQueryTypeName()
    {
        return "xs:gYear";
    }

    /**
     * normalizes the value, using a temporary month and day of one
     * @return this value
     */
    @Override
    public GYearValue normalize()
    {
        // Month and day are set to 1 only while the inherited normalization runs. They are put
        // back to 0 afterwards, so only the year and timezone keep the normalized result.
        month = 1;
        day = 1;
        super.normalize();
        month = 0;
        day = 0;
        return this;
    }
}
