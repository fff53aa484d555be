package xDB_9_0_1;

/** An Expression combining its terms with binary operators
 */
public class ExpressionSequence extends Expression
{
	// The list of terms and the operators between them
	private ObjectList terms;

	// The OperandEnumeration wrapper for the term list
	private OperandEnumeration termEnumerator;

	/** ctor
	 * @param termList ObjectList containing this expressions terms
	 * @exception QueryException thrown when query is faulty
	 */
	public ExpressionSequence(ObjectList termList) throws QueryException
	{
		terms = termList;
		termEnumerator = terms.wrap();
	}

	/** Evaluates the terms, combining each result with the next
	 * @return XPathValue result of the evaluation, or null if there are no terms.
	 * @exception QueryException thrown when query is faulty
	 */
	@Override
	public XPathValue evaluate() throws QueryException
	{
		// Reset the enumerator
		termEnumerator.reset();
		//loop over all terms and combine the result of
		//each term with the next
		if(terms.size()==0)
			return null;

		// Start the result with the first one.
		Expression next = (Expression) termEnumerator.nextElement();
		// Each operand receives this expression's context before it is evaluated.
		next.setContext(context, contextNode, contextPosition, contextNodeSet, rootNode);
		XPathValue nextResult = next.evaluate();

		// If there are no more elements return the one node result
		if(!termEnumerator.hasMoreElements())
			return nextResult;

		// Terms alternate operand, operator, operand, and the result is folded left to right: for
		// three operands, the first two are combined, then that result with the third.
		while(termEnumerator.hasMoreElements())
		{
			// Get the operator
			BinaryOperationBase nextOp= (BinaryOperationBase)termEnumerator.nextElement();

			XPathValue oldResult= nextResult;

			// Evaluate the next operand
			next = (Expression) termEnumerator.nextElement();
			next.setContext(context, contextNode, contextPosition, contextNodeSet, rootNode);
			nextResult = next.evaluate();

			// combine the previous result with the next one using the operator
			nextResult = nextOp.combine(oldResult, nextResult);
		}

		return nextResult;
	}
}
