/*
 * Zero-argument function call that returns the evaluation state's base URI as an any-URI value, or
 * null when none is set.
 */
package xDB_9_0_1;

public class BaseUriFunction extends FunctionCallExpr
{   
	/**
	 * Returned by getArgumentTypes for any argc, since acceptsArgCount admits only zero.
	 */
	private static final SequenceType[] NO_ARGS = new SequenceType[] {
	};

	@Override
	public Item compute(XQueryStackTraceElementImpl info, XQueryContext context, Item[] args)	{		
		String baseURI = context.getEvalState().getBaseURI();
    	if (baseURI == null) {
    		return null;
    	} else {
    		return new AnyUriValue(baseURI);
    	}
	}
	
	public boolean acceptsArgCount(int argc)
	{
		return argc == 0;
	}

	public SequenceType getSignature() {
		return SequenceType.ofSchemaTypeCardinality(
				(short) 331, (short) 3);
	}

	@Override
	public SequenceType[] getArgumentTypes(int argc)
	{
		return NO_ARGS;
	}
}
