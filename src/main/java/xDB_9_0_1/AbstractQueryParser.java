package xDB_9_0_1;

import com.minetra.error.MinetraException;

import java.util.ArrayList;

import org.antlr.runtime.ANTLRStringStream;
import org.antlr.runtime.CommonTokenStream;
import org.antlr.runtime.Parser;
import org.antlr.runtime.RecognitionException;
import org.antlr.runtime.RecognizerSharedState;
import org.antlr.runtime.TokenStream;

/** Abstract base class for parsers.
 */
public abstract class AbstractQueryParser extends Parser
{
    /** Parser result list. */
    private ObjectList results = new ObjectList();
    
    /** 
     * Constructor. 
     * @see Parser#Parser(TokenStream, RecognizerSharedState)
     */
    public AbstractQueryParser(TokenStream input, RecognizerSharedState state)
    {
        super(input, state);
    }

    /**
     * Parses the specified XPointer string.
     * @param query
     *            the query string
     * @return the parsed items
     */
    public static ArrayList<Object> parse(String query)
    {
        // The generated XPointer parser fills the results list through add while parse runs.
        XPointerLexer lexer = new XPointerLexer(new ANTLRStringStream(query));
        TokenStream tokens = new CommonTokenStream(lexer);
        XPointerParser parser = new XPointerParser(tokens);           

        try
        {
            parser.parse();
        }
        catch (RecognitionException re)
        {
            String msg = parser.getErrorMessage(re, XPointerParser.tokenNames);
            // ANTLR recognition errors surface as MinetraException code 1001, carrying the parser's
            // message.
            throw new MinetraException(1001, re, new Object[]{msg});
        }
        // the private field is reachable only through this class's type
        AbstractQueryParser abstractParser = parser;
        return abstractParser.results; 
    }
    
    /**
     * Adds the specified object to the result.
     * @param item the item to be added 
     */
    public void add(Object item)
    {
        this.results.add(item);
    }
    
    /**
     * Parses the data of an xpointer() or xmlns() scheme; a part of another scheme selects nothing.
     * @param schemeName the scheme name 
     * @param schemeData the escaped scheme data
     * @return the parsed scheme
     * @throws RecognitionException when the data of an xmlns() part contains errors
     */
    public Object parseScheme(String schemeName, String schemeData) throws RecognitionException
    {
        String unescaped = unescape(schemeData);
        if ("xpointer".equals(schemeName))
        {
            return new XPointer(unescaped);
        }
        else if ("xmlns".equals(schemeName)) 
        {
            // A non-empty prefix is required. Data like "=urn:b", or data with no '=', falls
            // through to the error below. "a=urn:b" binds prefix "a" to "urn:b", and the URI may
            // be empty.
            int eq = unescaped.indexOf('='); 
            if (eq > 0)
            {
                String name = unescaped.substring(0, eq);
                String uri = unescaped.substring(eq + 1);
                return new NamespaceBinding(name, uri);
            }
        }
        else
        {
            // A part of a scheme this processor does not know is skipped: it selects nothing.
            return new XPointer.NodeSetExpression(new NullNode());
        }
        // Malformed xmlns data ends here.
        throw new RecognitionException(input);
    }
    
    /**
     * Unescapes the specified scheme data.
     * @param schemeData scheme data
     * @return unescaped scheme data
     */
    private String unescape(String schemeData)
    {
        StringBuilder result = new StringBuilder();
        // The first and last characters are the enclosing parentheses and are dropped. '^' makes
        // the next character literal, so "(a^)b)" becomes "a)b". Input shorter than two characters
        // yields "".
        int len = schemeData.length() - 1;
        for (int i = 1; i < len; ++i)
        {
            
            char c = schemeData.charAt(i);
            if (c == '^')
            {
                result.append(schemeData.charAt(++i));
            }
            else
            {
                result.append(c);
            }
        }
        return result.toString();
    }

}
