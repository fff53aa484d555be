package xDB_9_0_1;

/**
 * Base class for functions.
 */
public abstract class AbstractFunction
{
	public OptionRegistry.Setting getSetting() {
		return info.getSettings();
	}

	public final XQueryStackTraceElementImpl info;
	
	public AbstractFunction(XQueryStackTraceElementImpl info) {
		this.info = info;
		
	}
	
	/**
	 * This is the main method.
	 * @param context
	 * @return Returns the result of the function evaluation.
	 */
	abstract public ResultSequence evaluate(XQueryContext context, boolean isExistsCall);
	
	/** 
	 * Evaluates the function and returns the number of items in the result.
	 */
	public long evaluateCount(XQueryContext context) {
		// Counting and the boolean value evaluate the full result with isExistsCall false. A
		// subclass can override these to avoid building the sequence.
		ResultSequence result = evaluate(context, false);
		return result.getCount();
	}
	
    abstract public SequenceType getSignature();
    
    /**
     * @return Returns the info.
     */
    public final XQueryStackTraceElementImpl getInfo()
    {
        return info;
    }
    
    /**
     * Evaluates the function and returns the boolean value of the result.
     */
    public boolean evaluateBoolean(XQueryContext context) {
        ResultSequence res = evaluate(context, false);
        return res.getBooleanValue();
    }
    
    /**
     * Returned when a subclass does not override it.
     */
    public String displayName() { return "..."; }
}
