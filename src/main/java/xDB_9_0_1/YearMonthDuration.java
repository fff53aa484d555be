/*
 * Holds a duration as a signed count of years and months and implements its arithmetic with other
 * durations and with numbers. Parsed values are negated when the text is negative and then
 * normalised, so both fields carry the same sign and months stay within -11..11. Operators work on
 * a copy() and then call the mutating add, negate or multiplyBy, so the operands themselves are
 * left unchanged.
 */
package xDB_9_0_1;

import com.minetra.error.xquery.MinetraXQueryErrorException;

import java.math.BigDecimal;

import org.w3c.dom.TypeInfo;

public class YearMonthDuration extends AbstractDateTime {

    /** the number of years in this YearMonthDuration */
    private int years;
    /** the number of months in this YearMonthDuration */
    private int months;

    public YearMonthDuration (String s) {
        this(null, s);
    }

    /**
     * Stores the fields as given without normalising; copy() relies on this to reproduce a value
     * exactly.
     */
    public YearMonthDuration(int year, int month) {
        this.years = year;
        this.months = month;
    }
    
    public YearMonthDuration(TypeInfo typeInfo, String s) {
        super(typeInfo);
        DateParser dp = parseValue(s);

        this.years = dp.year;
        this.months = dp.month;
        // Negation happens before normalize, so the sign applies to the total: a parsed 1 year 3
        // months with the negative flag gives -15 months, stored as -1 and -3.
        if (dp.negative) {
            negate();
        }
        normalize();
    }

    public short getNodeType() {
        return 345;
    }

    public String getXQueryTypeName() {
        return "xs:yearMonthDuration";
    }

    /**
     * @return the number of years in this YearMonthDuration
     */
     public int getYear() {
        return years;
    }

    /**
     * @return the number of months in this YearMonthDuration
     */
    public int getMonth() {
        return months;
    }

    /**
     * Relies on normalised fields sharing a sign; either field below zero counts as negative.
     */
    public boolean isNegative() {
        return years < 0 || months < 0;
    }

    public boolean isZero() {
        return years == 0 && months == 0;
    }

    @Override
    public DayTimeDuration asDayTimeDuration() {
        // Goes through a DurationValue with only years and months set, and lets it do the
        // conversion.
        return new DurationValue(years, months,
                                 0, 0, 0, 0, 0).asDayTimeDuration();
    }

    @Override
    public DurationValue asDuration() {
        return new DurationValue(years, months, 0, 0, 0, 0, 0);
    }
    @Override
    public YearMonthDuration asYearMonthDuration () {
        return this;
    }

    /**
     * Two values of type code 345 are added on a copy. For codes 337 and 339 the operands are
     * swapped so the other item's plus does the work. Anything else goes to the superclass.
     */
    @Override
    public Item plus (XQueryStackTraceElementImpl info, Item v) {
        switch (v.getTypeCode()) {
            case 345:
                return copy().add(v.asYearMonthDuration());
            case 337:
            case 339:
                return v.plus(info, this);
            default:
                return super.plus(info, v);
        }
    }

    @Override
    public Item minus (XQueryStackTraceElementImpl info, Item v) {
        switch (v.getTypeCode()) {
            case 345:
                // Subtraction is addition of a negated copy of v, so v itself is not altered.
                return copy().add(v.asYearMonthDuration().copy().negate());
            default:
                return super.minus(info, v);
        }
    }

    @Override
    public Item multiply (XQueryStackTraceElementImpl info, Item v) {
        // For the listed type codes the factor is read as a double, and multiplyBy rounds the
        // result to whole months.
        switch (v.getTypeCode()) {
            case 302:
            case 303:
            case 304:
            case 305:
            case 347:
            case 349:
                YearMonthDuration copy = copy();
                copy.multiplyBy(info, v.asDouble());
                return copy;
            default:
                return super.multiply(info, v);
        }
    }

    @Override
    public Item divide (XQueryStackTraceElementImpl info, Item v) {
        switch (v.getTypeCode()) {
            case 302:
            case 303:
            case 304:
            case 305:
            case 347:
            case 349:
                // Zero is rejected before NaN is checked, and an infinite divisor passes through
                // as a factor of 0, giving a zero duration.
                if (v.asNumber().isZero())
                    throw new MinetraXQueryErrorException(info, "FODT0002", "Division by zero");
                YearMonthDuration copy = copy();
                double doubleValue = v.asDouble();
                if (Double.isNaN(doubleValue)) {
                    throw new MinetraXQueryErrorException(info, "FOCA0005", "Division of a " + getXQueryTypeName() + " by NaN");
                }
                // Division by a number multiplies by its reciprocal: 1 year divided by 4 gives 12
                // × 0.25 = 3 months.
                copy.multiplyBy(info, 1/doubleValue);
                return copy;
            case 345:
                YearMonthDuration yearMonthDuration = v.asYearMonthDuration();
                // Dividing two durations gives a decimal ratio of their month totals, with 100
                // fraction digits rounded half up. The common factor in toDecimalSeconds cancels,
                // so 2 years divided by 6 months gives 4.
                if (yearMonthDuration.toDecimalSeconds().signum() == 0)
                    throw new MinetraXQueryErrorException(info, "FODT0002", "Division by zero");
                return new DecimalValue(toDecimalSeconds().divide(
                     yearMonthDuration.toDecimalSeconds(), 100, BigDecimal.ROUND_HALF_UP));
            default:
                return super.divide(info, v);
        }
    }

    /**
     * Mutates and returns this, then normalises: 1 year 8 months plus 7 months gives 27 months,
     * stored as 2 years 3 months.
     */
    public YearMonthDuration add(YearMonthDuration d ) {
        years += d.getYear();
        months += d.getMonth();
        normalize();

        return this;
    }

    /**
     * Negates the values in this YearMonthDuration.
     */
    public YearMonthDuration negate() {
        years = -years;
        months = -months;
        return this;
    }

    /**
     * Normalizes the values of this YearMOnthDuration to according to ranges.
     */
    public YearMonthDuration normalize () {
        // Java integer division and remainder truncate toward zero, so both fields end with the
        // sign of the total: 1 year and -14 months gives -2 months, stored as 0 years and -2
        // months.
        final int total = years * 12 + months;
        years  = total / 12;
        months = total % 12;
        return this;
    }

    /**
     * @return a copy of this YearMonth Duration
     */
    public YearMonthDuration copy() {
        return new YearMonthDuration( years, months);
    }

    /**
     * Compares years first, then months. The result matches the order of month totals when both
     * values are normalised; 14 months unnormalised would still sort below 1 year.
     */
    public int compareTo(YearMonthDuration d) {
        if (years < d.years)
           return -1;
        else if (years > d.years)
           return 1;

        if (months < d.months)
           return -1;
        else if (months > d.months)
           return 1;
        else
           return 0;
    }

    @Override
    public String toString() {
        // Zero prints as P0M. Otherwise the sign is written once and each non-zero field by its
        // absolute value, so -1 year -2 months prints as -P1Y2M.
        if (years == 0 && months == 0) {
            return "P0M";
        }
        StringBuilder result = new StringBuilder(12);
        if (isNegative()) {
            result.append('-');
        }
        result.append('P');
        if (years != 0) {
            result.append(Math.abs(years)).append('Y');
        }
        if (months != 0) {
            result.append(Math.abs(months)).append('M');
        }
        return result.toString();
    }

    /**
     * Multiplies the total months by the fixed factor 2592000: 1 year 2 months gives 14 × 2592000
     * = 36288000.
     */
    public BigDecimal toDecimalSeconds() {
        BigDecimal seconds = BigDecimal.valueOf(years * 12);
        seconds = seconds.add(BigDecimal.valueOf(months));
        seconds = seconds.multiply(BigDecimal.valueOf(2592000L));
        return seconds;
    }

    private void multiplyBy(XQueryStackTraceElementImpl info, double d) {
        if (Double.isNaN(d)) {
            throw new MinetraXQueryErrorException(info, "FOCA0005", "Multiplication of a " + getXQueryTypeName() + " with NaN");
        }
        if (Double.isInfinite(d)) {
            throw new MinetraXQueryErrorException(info, "FODT0002", "Multiplication of a " + getXQueryTypeName() + " with INF");
        }
        // The total is computed in int arithmetic and only then widened to long before scaling.
        long lMonths = years*12 + months;
        // Math.round rounds halves upward: 17 months × 1.5 = 25.5 becomes 26, stored as 2 years 2
        // months, while -25.5 becomes -25.
        lMonths = Math.round(lMonths * d);
        years  = (int) (lMonths / 12L);
        months = (int) (lMonths % 12L);
    }

    @Override
    public int hashCode() {
        return 31 * months + years;
    }
}
