package xDB_9_0_1;

/**
 * Difference of two dateTime values as a yearMonthDuration
 * (subtract-dateTimes-yielding-yearMonthDuration): the number of whole months from the second
 * value to the first, both taken in UTC. A month that is not complete, judged by the remaining
 * day and time of day, is not counted, so the result is truncated towards zero.
 */
public class DateDiffInMonths extends FunctionCallExpr {
    private static final SequenceType[] ARG_TYPES = { SequenceType.ofSchemaType((short) 337),
            SequenceType.ofSchemaType((short) 337) };

    public boolean acceptsArgCount(int nargs) {
        return nargs == 2;
    }

    @Override
    public Item compute(XQueryStackTraceElementImpl info, XQueryContext context, Item[] args) {
        DateTimeValue a = args[0].asDateTimeValue().toUtcCopy().normalize();
        DateTimeValue b = args[1].asDateTimeValue().toUtcCopy().normalize();
        int months = (a.getYear() * 12 + a.getMonth()) - (b.getYear() * 12 + b.getMonth());
        int rest = compareWithinMonth(a, b);
        if (months > 0 && rest < 0) {
            months--;
        } else if (months < 0 && rest > 0) {
            months++;
        }
        return new YearMonthDuration(months / 12, months % 12);
    }

    /** Compares the day of month and the time of day of two values. */
    private static int compareWithinMonth(DateTimeValue a, DateTimeValue b) {
        long x = ((((long) a.getDay() * 24 + a.getHour()) * 60 + a.getMinute()) * 60 + a.getSecond()) * 1000000000L + a.getNanos();
        long y = ((((long) b.getDay() * 24 + b.getHour()) * 60 + b.getMinute()) * 60 + b.getSecond()) * 1000000000L + b.getNanos();
        return x < y ? -1 : (x > y ? 1 : 0);
    }

    public SequenceType getSignature() {
        return SequenceType.ofSchemaType((short) 345);
    }

    @Override
    public SequenceType[] getArgumentTypes(int argc) {
        return ARG_TYPES;
    }
}
