/*
 * Retypes tokens from a lookahead source according to the type of the last visible token passed
 * on. In operator position, a type 25 token becomes an operator type chosen from its text.
 * Otherwise it becomes a call-like type when the next token has type 23. A type 30 token becomes
 * 14 in operator position.
 */
package xDB_9_0_1;

import org.antlr.runtime.Token;
import org.antlr.runtime.TokenSource;

/**
 * Implement token source on top of an antlr parser, to turn
 * keywords into operators as needed (or keep them as keywords).
 */
public final class XQueryTokenSource implements TokenSource
{

	private final LookaheadTokenSource source;
	/**
	 * The field starts at -1, which expectsOperator treats as no operator expected, so the first
	 * token is never retyped as an operator.
	 */
	private int lastTokenType= -1;

	public XQueryTokenSource(LookaheadTokenSource source)
	{
		this.source= source;
	}

	public Token nextToken()
	{
		Token token= source.nextToken();
		if (token.getType() == 25)
		{
			if (expectsOperator())
			{
				// we'll take them as operators
				int operatorType= keywordType(token);
				token.setType(operatorType);
			}
			else if (source.peekToken().getType() == 23)
			{
				// we'll take them as function call
				if (NodeTests.isKindTestName(token.getText()))
					token.setType(28);
				else
					token.setType(22);
			}
		}
		else if (token.getType() == 30 && expectsOperator())
		{
			token.setType(14);
		}

		// Hidden-channel tokens leave lastTokenType untouched, so they never change how the
		// following token is read.
		if (token.getChannel() != Token.HIDDEN_CHANNEL)
			lastTokenType= token.getType();
		return token;
	}

	public String getSourceName()
	{
		return source.getSourceName();
	}

	private int keywordType(Token token)
	{
		String text= token.getText();
		if ("and".equals(text))
			return 5;
		if ("or".equals(text))
			return 4;
		if ("mod".equals(text))
			return 16;
		if ("div".equals(text))
			return 15;
		// Any other keyword text keeps its original type, so in operator position it passes
		// through unchanged.
		return token.getType();
	}

	private boolean expectsOperator()
	{
		// Example: after a keyword retyped to 15 for div, lastTokenType is 15, which is listed
		// here, so a following div keyword is not made an operator. Any unlisted type returns
		// true.
		switch (lastTokenType)
		{
		case -1:
		case 4:
		case 5:
		case 6:
		case 7:
		case 8:
		case 9:
		case 10:
		case 11:
		case 12:
		case 13:
		case 14:
		case 15:
		case 16:
		case 17:
		case 18:
		case 19:
		case 23:
		case 26:
		case 27:
		case 31:
		case 32:
			return false;
		default:
			return true;
		}
	}

}
