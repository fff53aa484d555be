package xDB_9_0_1;

/**
 * Source of the values for a range scan.
 * 
 */
public interface ValueSource {
    /**
     * Each bound has its own inclusive flag. reverse and deweyOrder choose the order in which the
     * scan returns values.
     */
    public ContextHolder createScan(final Object minvalue, final Object maxvalue, final boolean fromInclusive, final boolean toInclusive, final boolean booleanValue, final boolean reverse, final boolean deweyOrder);

    public SizedText getEntry(Object userData, int numTextForStats);

    public long getCount();
}
