package xDB_9_0_1;

import com.minetra.error.xquery.MinetraXQueryErrorException;

import java.math.BigDecimal;

import org.w3c.dom.TypeInfo;

/**
 * Implementation of the xs:dayTimeDuration data type.
 */
public class DayTimeDuration extends AbstractDateTime {
    /**
     * After normalize, days, hours, minutes and seconds are each zero or carry the sign of the
     * total duration.
     */
    private int nanos;
    private int seconds;
    private int minutes;
    private int hours;
    private int days;
    public DayTimeDuration(String s){
        this(null, s);
    }
    public DayTimeDuration(int day, int hour, int minute, int second, int nanoSecond) {
        this.nanos = nanoSecond;
        this.seconds = second;
        this.minutes = minute;
        this.hours = hour;
        this.days = day;
        // Input may be out of range or have mixed signs, e.g. 90 seconds becomes 1 minute 30
        // seconds.
        normalize();
    }

    /**
     * Create a DayTimeDuration from a string. For example: "P1D" or "PT1S".
     * 
     * @param s
     *            a String representing a dayTimeDuration
     */
    public DayTimeDuration(TypeInfo schemaTypeInfo, String s){
    	super(schemaTypeInfo);
        DateParser dp = parseValue(s);
        this.nanos = dp.fractionNanos;
        this.seconds = dp.second;
        this.minutes = dp.minute;
        this.hours = dp.hour;
        this.days = dp.day;
        // The sign comes as a separate flag. It is applied before normalize so that normalize
        // works on the signed total.
        if(dp.negative) negate();
        normalize();
    }
    /**
     * Return a DayTimeDuration representing the given number of seconds and nanoseconds.
     * 
     * @param second the number of seconds
     * @param nanoSecond the nanosecond part
     * @return DayTimeDuration
     */
    public static DayTimeDuration fromSeconds(long second, int nanoSecond) {
        // Java's / and % truncate toward zero, so a negative count gives all parts negative. For
        // example, 90061 seconds is 1 day, 1 hour, 1 minute and 1 second.
        int day = (int) (second / 86400);
        second %= 86400;
        int hour = (int) (second / 3600);
        second %= 3600;
        int minute = (int) (second / 60);
        second = (int) (second % 60);
        return new DayTimeDuration(day, hour, minute, (int) second, nanoSecond);
    }

    public short getNodeType() {
        return 346;
    }

    public String getXQueryTypeName() {
        return "xs:dayTimeDuration";
    }

    /**
     * Returns the day component of this duration.
     * @return int
     */
    public int getDay() {
        return days;
    }

    /**
     * Returns the hour component of this duration.
     * @return int
     */
    public int getHour() {
        return hours;
    }

    /**
     * Returns the minute component of this duration.
     * @return int
     */
    public int getMinute() {
        return minutes;
    }

    /**
     * Returns the second component of this duration.
     * @return int
     */
    public int getSecond() {
        return seconds;
    }

    /**
     * Returns the nanosecond component of this duration.
     * 
     * @return int nanosecond component of this duration.
     */
    public int getNanos() {
        return nanos;
    }

    /**
     * Return true if this duration is negative, false otherwise. A duration is negative if
     * any of the fields is negative.
     */
    public boolean isNegative() {
        return days < 0 || hours < 0 || minutes < 0 || seconds < 0 || nanos < 0;
    }

    /**
     * Returns true if this duration is zero length, false otherwise. A duration is zero
     * length if all of the fields are zero.
     */
    public boolean isZero() {
        return days == 0 && hours == 0 && minutes == 0 && seconds == 0 && nanos == 0;
    }

    @Override
    public DurationValue asDuration() {
        return new DurationValue(0, 0, days, hours, minutes, seconds, nanos);
    }

    @Override
    public DayTimeDuration asDayTimeDuration() {
        return this;
    }

    @Override
	public YearMonthDuration asYearMonthDuration() {
        return new DurationValue(0, 0, days, hours, minutes, seconds, nanos).asYearMonthDuration();
    }

    /**
     * Add the given duration to this duration.
     *
     * @param other a DayTimeDuration
     */
    public DayTimeDuration add(DayTimeDuration other) {
        // Mutates this instance. Callers that need the operands unchanged pass a copy. normalize
        // resolves carries, e.g. PT50M plus PT20M gives PT1H10M.
        days += other.days;
        hours += other.hours;
        minutes += other.minutes;
        seconds += other.seconds;
        nanos += other.nanos;
        normalize();
        return this;
    }


    @Override
    public Item divide(XQueryStackTraceElementImpl info, Item v){
    	switch (v.getTypeCode()) {
    	case 346:
    	{ 
            DayTimeDuration dayTimeDuration = v.asDayTimeDuration();
            // Zero is checked first because BigDecimal.divide would throw ArithmeticException
            // instead of the XQuery error. A nonzero divisor gives the ratio of total seconds to
            // 100 decimal places, e.g. PT1H divided by PT30M is 2.
            if (dayTimeDuration.isZero())
                throw new MinetraXQueryErrorException(info,"FODT0002", "Division by zero");
            return new DecimalValue(this.toBigDecimalSeconds().divide(v.asDayTimeDuration().toBigDecimalSeconds(), 100, BigDecimal.ROUND_HALF_UP));
    	}
    	case 302:
        case 303:
        case 304:
        case 305:
        case 347:
        case 349:
        {
            // Division by a number scales by the reciprocal. Zero is rejected first, because 1/0
            // would be infinite and scale would report it as multiplication by INF.
            if (v.asNumber().isZero())
            	throw new MinetraXQueryErrorException(info,"FODT0002", "Division by zero");
            double doubleValue = v.asDouble();
            if (Double.isNaN(doubleValue))
            	throw new MinetraXQueryErrorException(info,"FOCA0005", "Division of a " +getXQueryTypeName() + " by NaN");
            // scale mutates the instance it runs on, so a copy keeps this operand unchanged.
            return copy().scale(info, 1d / doubleValue);
       }
        default:
            return super.divide(info, v);
        }
   	

    }


    @Override
    public Item plus(XQueryStackTraceElementImpl info, Item v) {
        switch (v.getTypeCode()) {
        case 337:
        case 338:
        case 339:
        {
            // For these type codes the other operand performs the addition, with this duration as
            // its argument.
            return v.plus(info, this);
        }
	    case 346:
		{
	        DayTimeDuration dtd = v.asDayTimeDuration();
	        // add mutates, so the copy keeps this operand unchanged.
	        return copy().add(dtd);
		}   
        default:
            return super.plus(info, v);
        }
    }

	@Override
	public Item minus(XQueryStackTraceElementImpl info, Item v) {
		switch(v.getTypeCode()){
		case 346:
		{
			DayTimeDuration dtd = v.asDayTimeDuration();
			// Subtraction is addition of the negated operand. Both are copied because add and
			// negate mutate.
			return copy().add(dtd.copy().negate());
		}
		default:
			return super.minus(info, v);
		}
	}

    @Override
    public Item multiply(XQueryStackTraceElementImpl info, Item v) {
        switch (v.getTypeCode()) {
        case 302:
        case 303:
        case 304:
        case 305:
        case 347:
        case 349:
            // Multiplying copies first because scale mutates. scale rejects NaN and infinite
            // factors.
            return copy().scale(info, v.asDouble());
        default:
            return super.multiply(info,v);
        }
    }

    /**
     * Returns the negative of this duration. For example 'P1D' becomes '-P1D', and '-P1D'
     * becomes 'P1D'.
     */
    public DayTimeDuration negate() {
        days = -days;
        hours = -hours;
        minutes = -minutes;
        seconds = -seconds;
        nanos = -nanos;
        return this;
    }

    /**
     * Normalize the fields so that hours stay below 24, minutes and seconds below 60
     * and nanoseconds below one second.
     * @return normalized (this) DayTimeDuration.
     */
    public DayTimeDuration normalize() {
    	// Every field is recomputed from the exact total, so fields of any size or mixed sign can
    	// be passed in. For example, 1 day and -1 hour is 82800 seconds, which becomes 0 days and
    	// 23 hours.
    	BigDecimal totalSeconds = toBigDecimalSeconds();
    	
    	// The remainder keeps the sign of the total, so a negative total gives negative fields.
    	// For example, -90000 seconds gives -1 day and a remainder of -3600, which becomes -1
    	// hour.
    	BigDecimal[] divideAndRemainder = totalSeconds.divideAndRemainder(BigDecimal.valueOf(86400L));
    	days = divideAndRemainder[0].intValue();
    	 
  	    // intValue drops the fractional part of the remainder, so only whole seconds are split
  	    // into hours, minutes and seconds here.
  	    int remainder = divideAndRemainder[1].intValue();
  	    nanos = divideAndRemainder[1].subtract(BigDecimal.valueOf(remainder)).movePointRight(9).intValue();
    	
	    hours = remainder / 3600;
	    remainder = remainder % 3600;
	    minutes = remainder / 60;
	    seconds =  remainder % 60;

        return this;
    }

    /**
     * Compares two durations field by field, returning -1 if this duration is less than
     * other, 0 if this duration is equal to other, or 1 if this duration is greater than other.
     * @param other a duration to be compared with
     * @return -1, 0 or 1
     */
    public int compareDurations(DayTimeDuration other) {
        // Comparing field by field works because normalized day to second fields share the sign of
        // the total. The most significant field that differs decides the result.
        if(days < other.days) {
            return -1;
        } else if (days > other.days) {
            return 1;
        }


        if(hours < other.hours) {
            return -1;
        } else if (hours > other.hours) {
            return 1;
        }

        if(minutes < other.minutes) {
            return -1;
        } else if (minutes > other.minutes) {
            return 1;
        }

        if(seconds < other.seconds) {
            return -1;
        } else if (seconds > other.seconds) {
            return 1;
        }

        if(nanos < other.nanos) {
            return -1;
        } else if (nanos > other.nanos) {
            return 1;
        }

        return 0;
    }


    /**
     * Returns a copy of this DayTimeDuration.
     */
    public DayTimeDuration copy() {
        return new DayTimeDuration(days, hours, minutes, seconds, nanos);
    }

    @Override
    public String toString() {
        // The sign is written once and the fields as magnitudes, e.g. -1 day and -2 hours gives
        // -P1DT2H.
        StringBuilder result = new StringBuilder(30);

        if (isNegative()) {
            result.append('-');
        }

        result.append('P');

        // Without a time part the T section is left out. Zero prints as PT0S, because P alone is
        // not a valid duration.
        if (hours == 0 && minutes == 0 && seconds == 0 && nanos == 0) {
            if(days != 0) {
                result.append(Math.abs(days) + "D");
            } else {
                result.append("T0S");
            }
        } else {
            result.append(days != 0 ? Math.abs(days) + "D" : "")
                  .append('T')
                  .append(hours != 0 ? Math.abs(hours) + "H" : "")
                  .append(minutes != 0 ? Math.abs(minutes) + "M" : "");
            if (seconds != 0) {
                result.append(Math.abs(seconds));
            }

            if (nanos != 0) {
                // A fraction without whole seconds needs a leading zero, e.g. PT0.5S.
                if (seconds == 0) {
                    result.append(0);
                }
                result.append('.');
                result.append(DateTimeValue.formatFraction(Math.abs(nanos)));
            }

            if (seconds != 0 || nanos != 0) {
                result.append('S');
            }
        }
        return result.toString();
    }

    public BigDecimal toBigDecimalSeconds(){
    	// The total is ((days*24 + hours)*60 + minutes)*60 + seconds, plus nanos shifted nine
    	// places. For example, P1DT1S with 500,000,000 nanos gives 86401.5.
    	BigDecimal total = new BigDecimal(days);
    	total=total.multiply(BigDecimal.valueOf(24));
    	total=total.add(BigDecimal.valueOf(hours));
    	total=total.multiply(BigDecimal.valueOf(60));
    	total=total.add(BigDecimal.valueOf(minutes));
    	total=total.multiply(BigDecimal.valueOf(60));
    	total=total.add(BigDecimal.valueOf(seconds));

    	BigDecimal nanoSeconds = new BigDecimal(nanos);
    	nanoSeconds = nanoSeconds.movePointLeft(9);
    	total=total.add(nanoSeconds);

    	return total;
    }


    /**
     * Multiplies this duration in place. Whole seconds are scaled as a double and split into
     * fields. The fractional rest and the scaled nanos are rounded into nanos and carried upward,
     * e.g. PT1M30S times 1.5 is 135 seconds, which is PT2M15S.
     */
    private AbstractDateTime scale(XQueryStackTraceElementImpl info,double factor){

    	if (Double.isNaN(factor))
            throw new MinetraXQueryErrorException(info, "FOCA0005", "Multiplication of a " + getXQueryTypeName() +" with NaN");

        if (Double.isInfinite(factor))
            throw new MinetraXQueryErrorException(info, "FODT0002", "Multiplication of a " + getXQueryTypeName() +" with INF");

    	
    	double dSeconds = factor * ( seconds + 60L * (minutes + 60L * ( hours + 24L * days )));
    	double rest = dSeconds - (long)dSeconds;
    	
    	long lSeconds = (long) dSeconds;
    	days = (int) (lSeconds / 86400);
    	lSeconds %= 86400;
    	
	    hours = (int) (lSeconds / 3600);
	    lSeconds %= 3600;
	    
	    minutes = (int) (lSeconds / 60);
	    seconds =  (int) (lSeconds % 60);
	    
    	nanos = (int)Math.round(factor * nanos + rest * 1_000_000_000d);
    	// Integer division truncates toward zero, so only whole seconds carry, e.g. 1,200,000,000
    	// nanos become 1 second and 200,000,000 nanos.
    	int carry = nanos /  1_000_000_000;
    	nanos -= carry * 1_000_000_000d;
    	
    	seconds += carry;
    	carry =   seconds / 60;
    	seconds -= carry * 60;

    	
    	minutes += carry;
    	carry =   minutes / 60;
    	minutes -= carry * 60;
    	
    	hours += carry;
    	carry =  hours / 24;
    	hours -= carry * 24;
    	
    	days += carry;
    	return this;        
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = days;
        result = prime * result + hours;
        result = prime * result + minutes;
        result = prime * result + nanos;
        result = prime * result + seconds;
        return result;
    }

}
