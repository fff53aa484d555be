package xDB_9_0_1;

/** NormalizedStringExpression returns the normalized string value of its
 * inner expression, or of the context node when there is none.
 */
public class NormalizedStringExpression extends Expression {

    private Expression inner;
    
    public NormalizedStringExpression(Expression inner)
        throws QueryException {
     
        this.inner = inner;
    }
    
    @Override
    public XPathValue evaluate()
        throws QueryException {
        
        String string;
        // With no inner expression, the context node's own string value is used.
        if(inner == null)
            string = contextNode.getStringValue();
        else {
            // The inner expression is evaluated against this expression's context, node, position
            // and node set.
            inner.setContext( context, contextNode, contextPosition, contextNodeSet, rootNode );
      
            XPathValue result = inner.evaluate();
            string = result.getStringValue();
        }
        return new StringValue(normalize( string ));
    }
}
