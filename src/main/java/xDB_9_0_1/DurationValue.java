/*
 * Holds an xs:duration as two parts, a year-month duration and a day-time duration, built either
 * from parsed text or from explicit field values. The getters read straight from those parts.
 * Comparison and printing work on normalized copies, and the as... conversions hand out new part
 * objects built from the fields.
 */
package xDB_9_0_1;

import org.w3c.dom.TypeInfo;

/**
 * implements the duration value type from the schema datatypes specification.
 */
public class DurationValue
    extends AbstractDateTime
{

    private final YearMonthDuration yearMonth;
    private final DayTimeDuration dayTime;

    public DurationValue(String s)
    {
        this(null, s);
    }

    public DurationValue(int year, int month, int day, int hour, int minute, int second, int nanoSecond)
    {
        this.dayTime = new DayTimeDuration(day, hour, minute, second, nanoSecond);
        this.yearMonth = new YearMonthDuration(year, month);
    }

    public DurationValue(TypeInfo schemaTypeInfo, String text)
    {
        super(schemaTypeInfo);

        DateParser parser = parseValue(text);
        if (!parser.negative)
        {
            this.dayTime = new DayTimeDuration(parser.day, parser.hour, parser.minute, parser.second, parser.fractionNanos);
            this.yearMonth = new YearMonthDuration(parser.year, parser.month);
        }
        else
        {
            // A negative parse is applied to every field rather than kept as a separate flag: if
            // the parser reports year 1, day 2 and negative, the parts store -1 and -2.
            this.dayTime = new DayTimeDuration(-parser.day, -parser.hour, -parser.minute, -parser.second, -parser.fractionNanos);
            this.yearMonth = new YearMonthDuration(-parser.year, -parser.month);
        }
    }

    public short getNodeType()
    {
        return 336;
    }

    public String getXQueryTypeName()
    {
        return "xs:duration";
    }

    public int getYear()
    {
        return this.yearMonth.getYear();
    }

    public int getMonth()
    {
        return this.yearMonth.getMonth();
    }

    public int getDay()
    {
        return this.dayTime.getDay();
    }

    public int getHour()
    {
        return this.dayTime.getHour();
    }

    public int getMinute()
    {
        return this.dayTime.getMinute();
    }

    public int getSecond()
    {
        return this.dayTime.getSecond();
    }

    public int getNanoSecond()
    {
        return this.dayTime.getNanos();
    }

    @Override
    public DayTimeDuration asDayTimeDuration()
    {
        // Builds a new day-time duration from the raw fields and leaves it unnormalized, unlike
        // asYearMonthDuration.
        return new DayTimeDuration(getDay(), getHour(), getMinute(), getSecond(), getNanoSecond());
    }

    @Override
    public DurationValue asDuration()
    {
        return this;
    }

    @Override
    public YearMonthDuration asYearMonthDuration()
    {
        // Only the new year-month object is normalized, since it is built from plain ints; this
        // duration's own fields are not touched.
        return new YearMonthDuration(getYear(), getMonth()).normalize();
    }

    public int compareDuration(DurationValue otherDuration)
    {
        // The year-month parts are normalized and compared first, and the day-time parts decide
        // only on a tie. So a larger year-month part wins whatever the days are.
        YearMonthDuration yearMonth1 = this.yearMonth.copy().normalize();
        YearMonthDuration yearMonth2 = otherDuration.yearMonth.copy().normalize();
        int result = yearMonth1.compareTo(yearMonth2);
        if (result == 0)
        {
            result = this.dayTime.compareDurations(otherDuration.dayTime);
        }
        return result;
    }

    public DurationValue copy()
    {
        return new DurationValue(getYear(), getMonth(), getDay(), getHour(), getMinute(), getSecond(), getNanoSecond());
    }

    @Override
    public String asString()
    {
        // copy() builds new part objects from the getters, so normalizing them here leaves this
        // value's fields as they were.
        DurationValue copy = copy();
        copy.dayTime.normalize();
        copy.yearMonth.normalize();
        return copy.toString();
    }

    @Override
    public String toString()
    {
        // With no year-month part, the day-time text is used alone. Otherwise the day-time text is
        // appended after dropping its first character, or its first two when negative. For
        // example, parts that print as P1Y and P2D join to P1Y2D.
        if (yearMonth.isZero())
        {
            return dayTime.toString();
        }
        else
        {
            StringBuilder result = new StringBuilder(30);
            result.append(yearMonth.toString());
            if (!dayTime.isZero())
            {
                result.append(dayTime.toString().substring(dayTime.isNegative() ? 2 : 1));
            }
            return (result.toString());
        }
    }

    @Override
    public int hashCode()
    {
        final int prime = 31;
        int result = this.dayTime.hashCode();
        result = prime * result + this.yearMonth.hashCode();
        return result;
    }
}
