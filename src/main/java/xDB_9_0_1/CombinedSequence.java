package xDB_9_0_1;

/**
 * Calculation of result sequence by processing each step expression from left to right,
 * combining the results with the operator that follows each step.
 */
public class CombinedSequence extends Expression {

  /**
   * Steps alternate as expression, operator, expression, and so on, starting and ending with an
   * expression.
   */
  private ObjectList steps;
  private OperandEnumeration stepEnum;

  /**
   * Create processor for combination of child steps.
   * @param steps the steps to perform
   */
  public CombinedSequence( ObjectList steps ) throws QueryException {
    this.steps = steps;
    stepEnum=steps.wrap();
  }

  /**
   * Find value of all the child steps.  Evaluates each step in turn,
   * accumulating result.
   */
  @Override
  public XPathValue evaluate() throws QueryException {
    // Resetting lets evaluate run more than once.
    stepEnum.reset();
    // No steps yields null, not an empty value.
    if (steps.size()==0)
      return null; /* no steps */
    XPathValue result;
    Expression next;
    next = (Expression) stepEnum.nextElement();
    next.setContext(context, contextNode, contextPosition, contextNodeSet, rootNode);
    result= next.evaluate();

    if (!stepEnum.hasMoreElements())
      return result;

    //  Regular case more than one element in sequence
    while (stepEnum.hasMoreElements()) {
      // Folding is left to right with no precedence: a op1 b op2 c gives (a op1 b) op2 c.
      final BinaryOperationBase nextOp = (BinaryOperationBase) stepEnum.nextElement();
      final XPathValue oldResult= result;
      next = (Expression) stepEnum.nextElement();
      // Each step gets the outer context, not the previous step's result.
      next.setContext(context, contextNode, contextPosition, contextNodeSet, rootNode);
      result= next.evaluate();
      result= nextOp.combine( oldResult, result );
    }
    return result;
  }
}
