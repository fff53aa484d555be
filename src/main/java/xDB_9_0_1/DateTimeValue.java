/*
 * Holds the broken-out fields of a date/time value and implements the arithmetic, comparison and
 * formatting shared by its subtypes. parseValue hands trimmed text to a DateParser method chosen
 * by a type code. normalize, addYearMonth and addDayTime rewrite the fields in place, carrying
 * overflow upward with floor division. The date/time branches of plus and minus work on copy(), so
 * the operand keeps its fields. compareDateTime moves differing offsets to UTC through toUtcCopy
 * and normalize before comparing fields, and utcSeconds counts seconds from the epoch for
 * subtraction.
 */
package xDB_9_0_1;

import com.minetra.error.xquery.MinetraXQueryInternalException;
import com.minetra.error.xquery.MinetraXQueryTypeException;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.SimpleTimeZone;

import org.antlr.runtime.RecognitionException;
import org.w3c.dom.TypeInfo;

public abstract class DateTimeValue extends AtomicValue {

  public int year;

  public int month;

  public int day;

  public int hour;

  public int minute;

  public int second;

  /**
   * Fraction of the second in nanoseconds; addDayTime carries into seconds at 1000000000 and keeps
   * the remainder non-negative.
   */
  public int nanos;

  /**
   * Offset from UTC in minutes: normalize splits it with /60 and %60 and subtracts it from the
   * clock, so +90 is read as 1 hour 30 minutes.
   */
  public int timezoneOffset;

  /**
   * When false, normalize shifts nothing and formatTimezone prints an empty string.
   */
  public boolean hasTimezone;

  /**
   * Set by setTimezoneOffset for a zero offset and by normalize; formatTimezone then prints Z.
   */
  public boolean isUtcZ;

  public DateTimeValue(TypeInfo schemaType) {
    super(schemaType);
  }

  public DateTimeValue() {
  }

  /**
   * Trims the text, rejects an empty result with FORG0001, and runs the DateParser method paired
   * with the type code, e.g. 339 runs parseDate. An unknown code is an internal error, and a
   * RecognitionException becomes FORG0001 carrying the parser's message. The parser is returned
   * after parsing for the caller to read.
   */
  public final DateParser parseValue(int type, String s) {
    // deal with empty string
    String trimmed = s.trim();
    if (trimmed.length() == 0) {
      throw new MinetraXQueryTypeException(null, "FORG0001", "Error in " + getXQueryTypeName()
          + " - the empty string is not a valid value for this data type");
    }
    DateParser parser = DateParser.fromString(trimmed, getXQueryTypeName());
    try {
      switch (type) {
        case 337:
          parser.parseDateTime();
          break;
        case 338:
          parser.parseTime();
          break;
        case 339:
          parser.parseDate();
          break;
        case 340:
          parser.parseGYearMonth();
          break;
        case 341:
          parser.parseGYear();
          break;
        case 342:
          parser.parseGMonthDay();
          break;
        case 343:
          parser.parseGDay();
          break;
        case 344:
          parser.parseGMonth();
          break;
        default:
          throw new MinetraXQueryInternalException("Unexpected subtype in date time parsing: " + type);
      }
    }
    catch (RecognitionException e) {
      throw new MinetraXQueryTypeException(null, "FORG0001", "Error in " + getXQueryTypeName() + ": "
          + parser.getErrorMessage(e, DateParser.tokenNames));
    }
    return parser;
  }

  public int getYear() {
    return year;
  }

  public int getMonth() {
    return month;
  }

  public int getDay() {
    return day;
  }

  public int getHour() {
    return hour;
  }

  public int getMinute() {
    return minute;
  }

  public int getSecond() {
    return second;
  }

  public int getNanos() {
    return nanos;
  }

  public int getTimezoneOffset() {
    return timezoneOffset;
  }

  public void setTimezoneOffset(int timeZoneOffset) {
    // A zero offset marks the value as Z; any other offset clears that flag.
    setUtcZ(timeZoneOffset == 0);
    timezoneOffset = timeZoneOffset;
  }

  public boolean hasTimezone() {
    return hasTimezone;
  }

  public void setHasTimezone(boolean timeZoneSpecified) {
    hasTimezone = timeZoneSpecified;
  }

  public void setUtcZ(boolean timeZoneZ) {
    isUtcZ = timeZoneZ;
  }

  /**
   * Normalize the time so that: timezoneOffset = "Z"
   */
  public DateTimeValue normalize() {
    int timeZoneHour = 0;
    int timeZoneMinute = 0;
    int mult = 0;
    if (hasTimezone) {
      timeZoneHour = Math.abs(timezoneOffset) / 60;
      timeZoneMinute = Math.abs(timezoneOffset) % 60;
      // Subtracting the offset reaches UTC. With offset +90 and 10:15, mult is -1 and minutes
      // become 15-30=-15. That floors to carry -1 and minute 45, and the hour becomes 10-1-1,
      // giving 08:45Z.
      mult = (timezoneOffset > 0) ? -1 : 1;
      timezoneOffset = 0;
      isUtcZ = true;
    }
    int tmp;
    int carry;
    // mod with the floor quotient keeps each field non-negative even when tmp is negative.
    tmp = this.minute + mult * timeZoneMinute;
    carry = fQuotient(tmp, 60);
    this.minute = mod(tmp, 60, carry);
    tmp = this.hour + mult * timeZoneHour + carry;
    carry = fQuotient(tmp, 24);
    this.hour = mod(tmp, 24, carry);

    // A zero year, month or day means no full date, so only the clock fields are shifted and the
    // day carry is dropped.
    if (this.year == 0 || this.month == 0 || this.day == 0) {
      return this;
    }

    this.day += carry;
    // Moves the day back into its month one month at a time, rolling month and year through modulo
    // and fQuotient. A month of 13 becomes 1 of the next year, and a month of 0 becomes 12 of the
    // previous one.
    for (;;) {
      tmp = DateParser.daysInMonth(this.year, this.month);
      if (this.day < 1) {
        this.day += DateParser.daysInMonth(this.year, this.month - 1);
        carry = -1;
      }
      else if (this.day > tmp) {
        this.day = this.day - tmp;
        carry = 1;
      }
      else {
        break;
      }
      tmp = this.month + carry;
      this.month = modulo(tmp, 1, 13);
      this.year = this.year + fQuotient(tmp, 1, 13);
    }

    return this;
  }

  public DateTimeValue addYearMonth(YearMonthDuration duration) {
    // normalize the month
    int tmp = this.month + duration.getMonth();
    // Months run 1 to 12: month 11 plus 3 gives tmp 14, which modulo turns into month 2 with a
    // carry of one year.
    this.month = modulo(tmp, 1, 13);
    int carry = fQuotient(tmp, 1, 13);

    // Year 0 is skipped. Crossing from positive to non-positive takes one extra step down, and
    // crossing from negative to non-negative one extra step up, so year 1 minus one year gives -1.
    if (this.year + duration.getYear() + carry <= 0 && this.year > 0) {
      this.year = this.year + duration.getYear() + carry - 1;
    }
    else if (this.year + duration.getYear() + carry >= 0 && this.year < 0) {
      this.year = this.year + duration.getYear() + carry + 1;
    }
    else {
      this.year = this.year + duration.getYear() + carry;
    }

    int maxNumberOfDaysInMonth = DateParser.daysInMonth(this.year, this.month);
    // The day is clamped to the new month's length, so January 31 plus one month ends on the last
    // day of February for that year.
    if (this.day > maxNumberOfDaysInMonth) {
      this.day = maxNumberOfDaysInMonth;
    }
    return this;
  }

  public DateTimeValue addDayTime(DayTimeDuration duration) {
    // normalize the time
    int tmp, carry;
    // Each field is added together with the carry from the field below it, from nanoseconds up to
    // hours, and the hour carry flows into the day.
    tmp = this.nanos + duration.getNanos();
    carry = fQuotient(tmp, 1000000000);
    this.nanos = mod(tmp, 1000000000, carry);
    tmp = this.second + duration.getSecond() + carry;
    carry = fQuotient(tmp, 60);
    this.second = mod(tmp, 60, carry);
    tmp = this.minute + duration.getMinute() + carry;
    carry = fQuotient(tmp, 60);
    this.minute = mod(tmp, 60, carry);
    tmp = this.hour + duration.getHour() + carry;
    carry = fQuotient(tmp, 24);


    // For type code 339 the hour field keeps its value, while its carry still reaches the day.
    if (this.getTypeCode() != 339)
      this.hour = mod(tmp, 24, carry);
    this.day = this.day + duration.getDay() + carry;

    // Same day-to-month rolling as in normalize, except that the year step skips year 0 as
    // addYearMonth does.
    for (;;) {
      tmp = DateParser.daysInMonth(this.year, this.month);
      if (this.day < 1) {
        this.day += DateParser.daysInMonth(this.year, this.month - 1);
        carry = -1;
      }
      else if (this.day > tmp) {
        this.day = this.day - tmp;
        carry = 1;
      }
      else {
        break;
      }
      tmp = this.month + carry;
      this.month = modulo(tmp, 1, 13);
      tmp = fQuotient(tmp, 1, 13);
      if (this.year + tmp <= 0 && this.year > 0) {
        this.year = this.year + tmp - 1;
      }
      else if (this.year + tmp >= 0 && this.year < 0) {
        this.year = this.year + tmp + 1;
      }
      else {
        this.year = this.year + tmp;
      }
    }
    return this;
  }

  public long getTime() {
    // normalize runs on this value itself, so its fields stay shifted to UTC after the call. The
    // calendar is set with the month converted to Calendar's 0-based count, and the nanos are
    // dropped.
    DateTimeValue dt = normalize();

    GregorianCalendar gc = new GregorianCalendar();
    gc.setTimeZone(new SimpleTimeZone(0, "UTC"));
    gc.set(Calendar.YEAR, dt.getYear());
    gc.set(Calendar.MONTH, dt.getMonth() - 1);
    gc.set(Calendar.DATE, dt.getDay());
    gc.set(Calendar.HOUR_OF_DAY, dt.getHour());
    gc.set(Calendar.MINUTE, dt.getMinute());
    gc.set(Calendar.SECOND, dt.getSecond());
    gc.set(Calendar.MILLISECOND, 0);
    return gc.getTime().getTime();
  }

  @Override
  public boolean isComparable(short operator, short otherType) {
    return otherType == getTypeCode();
  }

  @Override
  public int compareValue(final Item other, StringCollation coll) {
    short type = other.getTypeCode();
    // Values with the same type code are compared field by field; anything else goes to the
    // superclass.
    if (type == getTypeCode()) {
      DateTimeValue dt = other.asDateTimeValue();
      return compareDateTime(dt);
    }
    return super.compareValue(other, coll);
  }

  public int compareDateTime(final DateTimeValue other) {
    DateTimeValue v1 = this;
    DateTimeValue v2 = other;
    // When the offsets differ, each side with a non-zero offset is moved to UTC first. Equal
    // offsets compare the stored fields directly.
    if (this.timezoneOffset != other.getTimezoneOffset()) {
      if (this.timezoneOffset != 0)
        v1 = toUtcCopy().normalize();
      if (other.getTimezoneOffset() != 0)
        v2 = other.toUtcCopy().normalize();
    }
    // Fields are compared from most to least significant, year first and nanos last, giving -1, 1
    // or 0.
    if (v1.getYear() < v2.getYear()) {
      return -1;
    }
    else if (v1.getYear() > v2.getYear()) {
      return 1;
    }
    else if (v1.getMonth() < v2.getMonth()) {
      return -1;
    }
    else if (v1.getMonth() > v2.getMonth()) {
      return 1;
    }
    else if (v1.getDay() < v2.getDay()) {
      return -1;
    }
    else if (v1.getDay() > v2.getDay()) {
      return 1;
    }
    else if (v1.getHour() < v2.getHour()) {
      return -1;
    }
    else if (v1.getHour() > v2.getHour()) {
      return 1;
    }
    else if (v1.getMinute() < v2.getMinute()) {
      return -1;
    }
    else if (v1.getMinute() > v2.getMinute()) {
      return 1;
    }
    else if (v1.getSecond() < v2.getSecond()) {
      return -1;
    }
    else if (v1.getSecond() > v2.getSecond()) {
      return 1;
    }
    else if (v1.getNanos() < v2.getNanos()) {
      return -1;
    }
    else if (v1.getNanos() > v2.getNanos()) {
      return 1;
    }
    else {
      return 0;
    }
  }

  private static int mod(int a, int b, int c) {
    // a minus c times b. With c the floor quotient of a by b, this is a floor-based remainder,
    // e.g. mod(-15, 60, -1) is 45.
    return a - c * b;
  }

  private static int fQuotient(int a, int b) {
    // Floor division through double: -15/60 gives -1, where integer division would give 0.
    return (int) Math.floor((double) a / b);
  }

  private static int modulo(int temp, int low, int high) {
    // Wraps temp into low..high-1: modulo(0, 1, 13) is 12 and modulo(13, 1, 13) is 1.
    int a = (temp - low);
    int b = (high - low);
    return mod(a, b, fQuotient(a, b)) + low;
  }

  private static int fQuotient(int temp, int low, int high) {
    // Counts whole ranges beyond low: 13 with 1..13 gives 1, and 0 gives -1.
    return fQuotient(temp - low, high - low);
  }

  public abstract DateTimeValue toUtcCopy();

  /**
   * Adds a yearMonthDuration or dayTimeDuration to a date, time or dateTime; time values take
   * only day-time durations.
   */
  @Override
  public Item plus(XQueryStackTraceElementImpl info, Item v) {
    short type = getTypeCode();
    if (type == 337 || type == 338 || type == 339) {
      // Code 345 is read with asYearMonthDuration and 346 with asDayTimeDuration. 338 skips the
      // former, and every other pairing falls to the superclass.
      switch (v.getTypeCode()) {
        case 345:
          if (type != 338) {
            // The copy is needed because addYearMonth rewrites fields in place.
            return copy().addYearMonth(v.asYearMonthDuration());
          }
          break;
        case 346:
          return copy().addDayTime(v.asDayTimeDuration());
        default:
          break;
      }
    }
    return super.plus(info, v);
  }

  /**
   * Subtracts a duration from a date, time or dateTime, or a value of the same type, which gives
   * the dayTimeDuration between the two.
   */
  @Override
  public Item minus(XQueryStackTraceElementImpl info, Item v) {
    short type = getTypeCode();
    if (type == 337 || type == 338 || type == 339) {
      short otherType = v.getTypeCode();
      if (otherType == 345 && type != 338) {
        // Subtracting a duration adds a negated copy of it to a copy of this value, so neither
        // operand changes.
        return copy().addYearMonth(v.asYearMonthDuration().copy().negate());
      }
      if (otherType == 346) {
        return copy().addDayTime(v.asDayTimeDuration().copy().negate());
      }
      if (otherType == type) {
        DateTimeValue other = v.asDateTimeValue();
        long seconds = utcSeconds() - other.utcSeconds();
        int nanoDiff = utcNanos() - other.utcNanos();
        // Borrows so that seconds and nanos share a sign: 5 s and -200000000 ns become 4 s and
        // 800000000 ns.
        if (nanoDiff < 0 && seconds > 0) {
          seconds--;
          nanoDiff += 1000000000;
        }
        else if (nanoDiff > 0 && seconds < 0) {
          seconds++;
          nanoDiff -= 1000000000;
        }
        return DayTimeDuration.fromSeconds(seconds, nanoDiff);
      }
    }
    return super.minus(info, v);
  }

  /**
   * The seconds since 1970-01-01T00:00:00Z of the value in UTC; values without a timezone count
   * as UTC and time values as times of 1972-12-31.
   */
  private long utcSeconds() {
    // Works on a copy so that normalize does not shift this value.
    DateTimeValue utc = copy();
    if (getTypeCode() == 338) {
      utc.year = 1972;
      utc.month = 12;
      utc.day = 31;
    }
    utc.normalize();
    int y = utc.year;
    int m = utc.month;
    int d = utc.day;
    // toEpochDay counts days from 1970-01-01, and the clock fields are added as seconds; nanos are
    // handled separately by utcNanos.
    long days = java.time.LocalDate.of(y, m, d).toEpochDay();
    return days * 86400L + utc.hour * 3600L + utc.minute * 60L + utc.second;
  }

  private int utcNanos() {
    // Nanos need no shift, since offsets are whole minutes.
    return nanos;
  }

  /**
   * An independent copy of this value, which normalize and the add methods may change without
   * affecting this one.
   */
  public DateTimeValue copy() {
    try {
      // The fields declared here are all primitives, so the clone holds its own copies of them.
      return (DateTimeValue) clone();
    }
    catch (CloneNotSupportedException e) {
      throw new MinetraXQueryInternalException("Cannot copy a date time value");
    }
  }

  public String formatYear(int value) {
    // Pads the magnitude to at least four digits, then restores the sign: -5 gives -0005 and 12345
    // stays 12345.
    String result = Math.abs(value) + "";
    while (result.length() < 4) {
      result = "0" + result;
    }
    if (value < 0) {
      result = "-" + result;
    }
    return result;
  }

  public static String formatFraction(int value) {
    // Zero gives no fraction at all. Otherwise the value is padded to nine digits and trailing
    // zeros are cut, so 500000000 gives 5 and 1500 gives 0000015.
    if (value == 0) {
      return "";
    }
    String result = value + "";
    while (result.length() < 9) {
      result = "0" + result;
    }
    while (result.charAt(result.length() - 1) == '0') {
      result = result.substring(0, result.length() - 1);
    }
    return result;
  }

  public static String getString(int value) {
    // Two-digit form: 7 gives 07, and values from 10 up print as they are.
    if (value >= 10) {
      return value + "";
    }
    else {
      return "0" + value;
    }
  }

  public String formatTimezone() {
    if (!hasTimezone) {
      return "";
    }
    // A zero offset prints Z; otherwise -330 minutes prints -05:30.
    if (isUtcZ || timezoneOffset == 0) {
      return "Z";
    }
    int hourOffset = Math.abs(timezoneOffset) / 60;
    int minuteOffset = Math.abs(timezoneOffset) % 60;
    return ((timezoneOffset < 0) ? "-" : "+") + getString(hourOffset) + ":" + getString(minuteOffset);
  }

  @Override
  public DateTimeValue asDateTimeValue() {
    return this;
  }

  @Override
  public double asDouble() {
    throw new com.minetra.error.xquery.MinetraXQueryTypeException("Atomic value \"" + toString() + "\" (" + getXQueryTypeName() + ")"
        + " can not be represented as a double");
  }

  @Override
  public int hashCode() {
    // The hash mixes the stored fields and both flags, not the UTC instant they denote.
    final int prime = 31;
    int result = day;
    result = prime * result + hour;
    result = prime * result + minute;
    result = prime * result + month;
    result = prime * result + nanos;
    result = prime * result + second;
    result = prime * result + timezoneOffset;
    result = prime * result + (hasTimezone ? 1231 : 1237);
    result = prime * result + (isUtcZ ? 1231 : 1237);
    result = prime * result + year;
    return result;
  }
}
