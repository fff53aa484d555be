package xDB_9_0_1;

import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * fn:implicit-timezone: the timezone of the query's current date and time, as a
 * dayTimeDuration.
 */
public class ImplicitTimezoneFunction extends FunctionCallExpr {
    private static final SequenceType[] NO_ARGS = new SequenceType[0];

    public boolean acceptsArgCount(int nargs) {
        return nargs == 0;
    }

    @Override
    public Item compute(XQueryStackTraceElementImpl info, XQueryContext context, Item[] args) {
        int offset = implicitTimezone(info, context);
        return new DayTimeDuration(0, offset / 60, offset % 60, 0, 0);
    }

    /**
     * The implicit timezone in minutes east of UTC, read from the calendar that holds the
     * query's current date and time, so that it stays the same for one evaluation.
     */
    static int implicitTimezone(XQueryStackTraceElementImpl info, XQueryContext context) {
        GregorianCalendar cal = calendar(info, context);
        return (cal.get(Calendar.ZONE_OFFSET) + cal.get(Calendar.DST_OFFSET)) / 60000;
    }

    /**
     * The query's current date and time in the timezone of the implicit-timezone option (option
     * 8), or in the default timezone when the option is not set.
     */
    static GregorianCalendar calendar(XQueryStackTraceElementImpl info, XQueryContext context) {
        OptionRegistry.Setting setting = info == null ? null : info.getSettings();
        return context.getCalendar(setting != null ? setting.getString(context, 8) : context.getEvalState().getOption(8));
    }

    public SequenceType getSignature() {
        return SequenceType.ofSchemaType((short) 346);
    }

    @Override
    public SequenceType[] getArgumentTypes(int argc) {
        return NO_ARGS;
    }
}
