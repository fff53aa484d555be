/*
 * Implements a two- or three-argument substring-before function. The optional third argument
 * selects a collation; without one, the result is the part of the first string that precedes the
 * first occurrence of the second.
 */
package xDB_9_0_1;

public class SubstringBeforeFunction extends FunctionCallExpr 
{
	private static final SequenceType[] signatures = {
	    SequenceType.ofSchemaTypeCardinality((short) 318, (short) 3),
		SequenceType.ofSchemaTypeCardinality((short) 318, (short) 3),
		SequenceType.ofSchemaType((short) 318)
	};
	
	public boolean acceptsArgCount(int nargs)
	{
		return nargs==2 || nargs==3;
	}

	
	@Override
	public Item compute(
		XQueryStackTraceElementImpl info, 
		XQueryContext context, 
		Item[] args)
	{
		// An empty or absent search string yields the empty string before the source or the
		// collation is looked at.
		String searchString = args[1]==null ? "" : args[1].asString();
		if (searchString.length()==0) { 
			return new StringAtomicValue("");
		}
		String source=args[0]==null ? "" : args[0].asString();
		String result="";
		StringCollation collator=XQueryCasts.collation(
			info, 
			args.length==3 ? args[2]:null,
			context
		);
		if (collator==null) {
			// Plain code-point search: ("tattoo", "too") gives index 3 and so "tat"; ("tattoo",
			// "tat") gives index 0 and so ""; no match also leaves "".
			int index=source.indexOf(searchString);
			if(index!=-1) {
				result=source.substring(0,index);
			}
		} else {
			result=collator.min(source, searchString);
		}
		return new StringAtomicValue(result);
	}

	
	@Override
	public boolean acceptsNullArgs()
	{
		return false;
	}

	
	public SequenceType getSignature()
	{
		return SequenceType.ofSchemaType((short) 318);
	}
	
	@Override
	public SequenceType[] getArgumentTypes(int argc)
	{
		return signatures;
	}
}
