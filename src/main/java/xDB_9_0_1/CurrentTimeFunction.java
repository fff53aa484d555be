package xDB_9_0_1;

import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * fn:current-time: the current time of the query, in the implicit timezone. The value comes from the
 * calendar the query state keeps, so repeated calls in one evaluation agree.
 */
public class CurrentTimeFunction extends FunctionCallExpr {
    private static final SequenceType[] NO_ARGS = new SequenceType[0];

    public boolean acceptsArgCount(int nargs) {
        return nargs == 0;
    }

    @Override
    public Item compute(XQueryStackTraceElementImpl info, XQueryContext context, Item[] args) {
        GregorianCalendar cal = ImplicitTimezoneFunction.calendar(info, context);
        int offset = ImplicitTimezoneFunction.implicitTimezone(info, context);
        return new TimeValue(cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE), cal.get(Calendar.SECOND),
                cal.get(Calendar.MILLISECOND) * 1000000, offset, true, false);
    }

    public SequenceType getSignature() {
        return SequenceType.ofSchemaType((short) 338);
    }

    @Override
    public SequenceType[] getArgumentTypes(int argc) {
        return NO_ARGS;
    }
}
