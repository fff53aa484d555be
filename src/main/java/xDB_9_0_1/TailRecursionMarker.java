package xDB_9_0_1;

import java.io.PrintWriter;

public final class TailRecursionMarker {

	private TailRecursionMarker()
	{
	}
	
	/**
	 * Given the AST of an XQuery module, mark the function calls in tail position
	 * in the bodies of its function declarations.
	 * @param filename the XQuery file being scanned
	 * @param root the AST of the module
	 */
	public static void markTailCalls(String filename, XQueryAst root)
	{
		// Only a nil root is scanned, one whose children are the module's top-level nodes. Any
		// other root marks nothing.
		if (root.isNil())
		{
			for (XQueryAst ast : root)
			{
				if (ast.getType() == 225)
				{
					XQueryAst expr = ast.childAt(1);
					// When child 1 is type 22, the body is child 2.
					if (expr.getType() == 22)
					{
						// skip return type
						expr = ast.childAt(2);
					}
					markTailCallsIn(filename, expr, true);
				}
			}
		}
	}
	
	
	/**
	 * Given the body of an XQuery function, mark function calls in tail position.
	 * @param filename the XQuery file being scanned
	 * @param expr the AST of an XQuery expression
	 * @param sequencePermitted are sequences permitted in this position?
	 * @return true, if all paths from this point lead to a markable function call
	 */
	private static boolean markTailCallsIn(String filename, XQueryAst expr, boolean sequencePermitted)
	{
		if (expr.getType() == 105)
		{
			// Uses &= rather than &&, so the second branch is marked even when the first does not
			// qualify.
			boolean res = markTailCallsIn(filename, expr.childAt(1), sequencePermitted);
			res &= markTailCallsIn(filename, expr.childAt(2), sequencePermitted);
			return res;
		}
		if (expr.getType() == 76)
		{
			return markTailCallsIn(filename, expr.childAt(1), sequencePermitted);
		}
		if (expr.getType() == 71)
		{
			// Below type 71 sequences are not permitted, so type 47 there is not followed.
			return markTailCallsIn(filename, expr.childAt(1), false);
		}
		if (expr.getType() == 78)
		{
			return markTailCallsIn(filename, expr.childAt(1), sequencePermitted);
		}
		if (expr.getType() == 47 && sequencePermitted)
		{
			return allArgumentsMarkable(filename, expr);
		}
		if (expr.getType() == 210)
		{
			// Marking rewrites the node type from 210 to 6 in place, so a second pass finds
			// nothing new to mark.
			expr.setType(6);
			PrintWriter debugStream = expr.getSettings().getDebugWriter(null, 1);
			if (debugStream != null)
			{
				debugStream.println(XQueryBaseParser.locationOf(filename, expr) + "Marking call to "+ expr.qname +" for tail recursion");
			}
			return true;
		}
		return false;
	}

	/**
	 * Marks tail calls in all children of expr, starting with the last child.
	 * @param filename the XQuery filename in which this expression occurs 
	 * @param expr the expression to to examine
	 * @return true, if all paths terminate in markable function calls
	 */
	private static boolean allArgumentsMarkable(String filename, XQueryAst expr)
	{
		// Goes from the last child to the first and stops at the first child that does not
		// qualify. Later children are already marked; earlier ones are not visited.
		for(int i=expr.getChildCount()-1; i>=0; i--)
		{
			if (!markTailCallsIn(filename, expr.childAt(i), true))
			{
				return false;
			}
		}
		return true;
	}
	
}
