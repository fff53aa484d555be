/*
 * Builds a date-time value from a date argument and a time argument: year, month and day come from
 * the date, the clock fields come from the time, and the two timezones are merged into one.
 */
package xDB_9_0_1;

import com.minetra.error.xquery.MinetraXQueryTypeException;

public class DateTimeFunction extends FunctionCallExpr {
    private static final SequenceType[] signatures = new SequenceType[]{SequenceType.ofSchemaTypeCardinality((short)339, (short)3), SequenceType.ofSchemaTypeCardinality((short)338, (short)3)};

    @Override
    public Item compute(XQueryStackTraceElementImpl stackInfo, XQueryContext cc, Item[] args) {
        DateKey date = args[0].asDate();
        TimeValue time = args[1].asTime();
        boolean specified = true;
        int dateTZ = date.getTimezoneOffset();
        int timeTZ = time.getTimezoneOffset();
        int tz;
        // When both carry a timezone they must be equal or FORG0008 is raised. When only one does,
        // its offset is used. With neither, the offset is 0 and specified is false.
        if(date.hasTimezone() && time.hasTimezone()) {
            if(dateTZ != timeTZ) {
                throw new MinetraXQueryTypeException(stackInfo, "FORG0008", "The timezones of the arguments to fn:dateTime() do not match: " + dateTZ + " vs. " + timeTZ);
            }

            tz = dateTZ;
            specified = true;
        } else if(date.hasTimezone()) {
            tz = dateTZ;
        } else if(time.hasTimezone()) {
            tz = timeTZ;
        } else {
            specified = false;
            tz = 0;
        }

        // The last flag is true only when a timezone was given and its offset is 0, e.g. both
        // arguments at +00:00. With no timezone at all, tz is also 0 but the flag stays false.
        return new DateTimeKey(date.getYear(), date.getMonth(), date.getDay(), time.getHour(), time.getMinute(), time.getSecond(), time.getNanos(), tz, specified, tz == 0 && specified);
    }

    public boolean acceptsArgCount(int argCount) {
        return argCount == 2;
    }

    public SequenceType getSignature() {
        return SequenceType.ofSchemaType((short)337);
    }

    @Override
    public SequenceType[] getArgumentTypes(int argc) {
        return signatures;
    }
}
