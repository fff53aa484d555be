/*
 * Implements XPath substring-after. It evaluates both operand expressions under this expression's
 * own context and converts their results to strings. It returns the part of the source after the
 * first occurrence of the search string, or the empty string when the search string does not
 * occur.
 */
package xDB_9_0_1;

public class SubstringAfterFunction extends Expression {

    public Expression source, search;

    public SubstringAfterFunction(Expression source, Expression search)
            throws QueryException {
        this.source = source;
        this.search = search;
    }

    @Override
    public XPathValue evaluate() throws QueryException {
        // Both operands need the context set before evaluate, because each is evaluated as a
        // separate expression.
        source.setContext(context, contextNode, contextPosition, contextNodeSet, rootNode);
        search.setContext(context, contextNode, contextPosition, contextNodeSet, rootNode);
        XPathValue sourceValue = source.evaluate();
        XPathValue searchValue = search.evaluate();
        String sourceString = sourceValue.getStringValue();
        String searchString = searchValue.getStringValue();

        // An empty search string is found at index 0, so the whole source is returned. For
        // example, 'a/b/c' with '/' gives 'b/c'.
        int index = sourceString.indexOf(searchString);
        if (index == -1) {
            return new StringValue("");
        } else {
            try {
                String remainder = sourceString.substring(index + searchString.length());
                return new StringValue(remainder);
            } catch (StringIndexOutOfBoundsException e) {
                return new StringValue("");
            }
        }
    }
}
