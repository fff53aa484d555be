package xDB_9_0_1;

/**
 * return the minute of the argument value
 * 
 */
public class MinutesFromTimeFunction extends FunctionCallExpr {
    
    // number of arguments
    public boolean acceptsArgCount( int nargs ) {
        // Exactly one argument is accepted.
        return nargs == 1;
    }
     
    /** compute minute
     *
     * @param stackEntry XQueryStackTraceElementImpl
     * @param context XQueryContext
     * @param args Item[]
     * @return Item
     */
    @Override
    public Item compute( XQueryStackTraceElementImpl stackEntry,
            XQueryContext context, Item[] args ) {
        
        TimeValue time = args[0].asTime();
        return new IntegerValue(time.getMinute());
    }

    /**
     * Static array of argument types (only one argument)
     */
    private static final SequenceType[] ARG_TYPES = {
            SequenceType.ofSchemaTypeCardinality( (short) 338, (short) 3 )
    };
    
    public SequenceType getSignature() {
        return SequenceType.ofSchemaTypeCardinality((short) 305, (short) 3);
    }

    @Override
    public SequenceType[] getArgumentTypes( int argNumber ) {
        // Every argument number gets the same shared one-element array. This holds only while one
        // argument is accepted, and callers must not modify the array.
        return ARG_TYPES;
    }
}
