package xDB_9_0_1;

/**
 * Divides a yearMonthDuration by a number (op:divide-yearMonthDuration), as DivideDayTimeDuration does
 * for a dayTimeDuration.
 */
public class DivideYearMonthDuration extends DivideDayTimeDuration {
    private static final SequenceType[] ARG_TYPES = { SequenceType.ofSchemaType((short) 345), SequenceType.ofSchemaType((short) 303) };

    public SequenceType getSignature() {
        return SequenceType.ofSchemaType((short) 345);
    }

    @Override
    public SequenceType[] getArgumentTypes(int argc) {
        return ARG_TYPES;
    }
}
