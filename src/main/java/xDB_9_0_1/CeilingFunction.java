/*
 * Evaluates a ceiling call: the argument expression gets this expression's context, its result is
 * turned into a number, and that number is rounded up, so 2.1 gives 3.0 and -2.5 gives -2.0.
 */
package xDB_9_0_1;

public class CeilingFunction extends Expression
{
    private Expression delegate;
    
    public CeilingFunction(final Expression arg) throws QueryException {
        this.delegate = arg;
    }
    
    @Override
    public XPathValue evaluate() throws QueryException {
        this.delegate.setContext(this.context, this.contextNode, this.contextPosition, this.contextNodeSet, this.rootNode);
        final XPathValue result = this.delegate.evaluate();
        return new XPathNumber(Math.ceil(result.getNumberValue()));
    }
}
