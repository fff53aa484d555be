package xDB_9_0_1;

import com.minetra.error.xquery.MinetraXQueryErrorException;

/**
 * fn:adjust-date-to-timezone, fn:adjust-dateTime-to-timezone and fn:adjust-time-to-timezone,
 * told apart by the value type given to the constructor (date 339, dateTime 337, time 338).
 * Without a second argument the implicit timezone is used; an empty second argument removes
 * the timezone and keeps the local value.
 */
public class AdjustTimezoneFunction extends FunctionCallExpr {
    private final short type;
    private final SequenceType[] argTypes;

    public AdjustTimezoneFunction(short type) {
        this.type = type;
        this.argTypes = new SequenceType[] { SequenceType.ofSchemaTypeCardinality(type, (short) 3),
                SequenceType.ofSchemaTypeCardinality((short) 346, (short) 3) };
    }

    public boolean acceptsArgCount(int nargs) {
        return nargs == 1 || nargs == 2;
    }

    @Override
    public boolean acceptsNullArgs() {
        return false;
    }

    @Override
    public Item compute(XQueryStackTraceElementImpl info, XQueryContext context, Item[] args) {
        if (args[0] == null) {
            return null;
        }
        DateTimeValue value = args[0].asDateTimeValue();
        boolean removeZone = args.length == 2 && args[1] == null;
        int target;
        if (args.length == 1) {
            target = ImplicitTimezoneFunction.implicitTimezone(info, context);
        } else if (removeZone) {
            target = 0;
        } else {
            DayTimeDuration tz = args[1].asDayTimeDuration();
            if (tz.getDay() != 0 || tz.getSecond() != 0 || tz.getNanos() != 0
                    || Math.abs(tz.getHour() * 60 + tz.getMinute()) > 14 * 60) {
                throw new MinetraXQueryErrorException(info, "FODT0003", "Invalid timezone value: " + tz);
            }
            target = tz.getHour() * 60 + tz.getMinute();
        }

        DateTimeValue result;
        if (!value.hasTimezone()) {
            if (removeZone) {
                return args[0];
            }
            // The local value is kept (a plain copy) and the timezone attached to it.
            result = value.toUtcCopy();
            result.setHasTimezone(true);
            result.setUtcZ(false);
            result.setTimezoneOffset(target);
            return result;
        }
        int shift = removeZone ? value.getTimezoneOffset() : target;
        // The copy is taken to UTC and then moved to the target offset.
        result = value.toUtcCopy().normalize();
        result.addDayTime(new DayTimeDuration(0, shift / 60, shift % 60, 0, 0));
        if (removeZone) {
            result.setHasTimezone(false);
            result.setUtcZ(false);
            result.setTimezoneOffset(0);
        } else {
            result.setHasTimezone(true);
            result.setUtcZ(false);
            result.setTimezoneOffset(target);
        }
        return result;
    }

    public SequenceType getSignature() {
        return SequenceType.ofSchemaTypeCardinality(type, (short) 3);
    }

    @Override
    public SequenceType[] getArgumentTypes(int argc) {
        return argTypes;
    }
}
