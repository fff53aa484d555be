/*
 * Recursive-descent parser on ANTLR's runtime that reads an XPointer token stream and hands each
 * recognised part to add. A part is a bare name, a name or a slash followed by '/'-separated
 * numbers, or a run of scheme parts. parse is the entry point. Each rule picks its alternative by
 * peeking at one or two token types, and mismatches surface as RecognitionException.
 */
package xDB_9_0_1;

import org.antlr.runtime.BitSet;
import org.antlr.runtime.EarlyExitException;
import org.antlr.runtime.NoViableAltException;
import org.antlr.runtime.ParserRuleReturnScope;
import org.antlr.runtime.RecognitionException;
import org.antlr.runtime.RecognizerSharedState;
import org.antlr.runtime.Token;
import org.antlr.runtime.TokenStream;

/** 
 * XPointer Parsing. 
 */
public class XPointerParser extends AbstractQueryParser {

	public XPointerParser(TokenStream input) {
		this(input, new RecognizerSharedState());
	}

	public XPointerParser(TokenStream input, RecognizerSharedState state) {
		super(input, state);

	}	

	@Override
	public String[] getTokenNames() {
		return tokenNames;
	}
	@Override
	public String getGrammarFileName() {
		return "com/minetra/xpath/parser/XPointer.g";
	}
 

	/**
	 * Indexed by token type, so 4 is NCNAME, 5 NUMBER, 6 WS, 7 SCHEMEDATA, 11 '/' and 12 ':'; the
	 * numbers tested in the rules below refer to this table.
	 */
	public static final String[] tokenNames = new String[] {
			"<invalid>", "<EOR>", "<DOWN>", "<UP>", "NCNAME", "NUMBER", "WS", "SCHEMEDATA", "NAMESTART", "NAMECHAR", "ESCAPEDDATA", "'/'", "':'"
	};


	// parse : pointerPart EOF ;
	public final void parse() throws RecognitionException {
		try {
			{
				// Every pushFollow must be paired with the state._fsp-- after the subrule returns,
				// or the follow-set stack goes out of step.
				pushFollow(XPointerParser.FOLLOW_PARSE_START);
				pointerPart();

				state._fsp--;

				// Token type -1 is end of input, so any tokens left after a complete pointer make
				// this match fail.
				match(input, -1, XPointerParser.FOLLOW_PARSE_EOF);
			}

		} catch (final Throwable th) {
			throw th;
		}
	}

	// pointerPart : NCNAME | NCNAME childSequence | childSequence | pointerParts ;
	public final void pointerPart() throws RecognitionException {
		Token v= null;
		Token name= null;
		ObjectList args2= null;
		ObjectList args3= null;

		try {
			int alt1= 4;
			final int LA1_0= input.LA(1);

			// 4 = NCNAME, 7 = SCHEMEDATA, 11 = '/', 12 = ':'
			if ((LA1_0 == 4)) {
				// With a name first, the second token decides: end of input gives a shorthand
				// pointer ("intro"), '/' gives a name with a child sequence ("intro/1/2"), and
				// SCHEMEDATA or ':' gives scheme parts.
				switch (input.LA(2)) {
					case -1 : {
						alt1= 1;
					}
					break;
					case 11 : {
						alt1= 2;
					}
					break;
					case 7 :
					case 12 : {
						alt1= 4;
					}
					break;
					default : {
						final NoViableAltException nvae= new NoViableAltException("", 1, 1, input);
						throw nvae;
					}
				}
			} else if ((LA1_0 == 11)) {
				// A leading '/' starts a bare child sequence such as "/1/3".
				alt1= 3;
			} else {
				final NoViableAltException nvae= new NoViableAltException("", 1, 0, input);
				throw nvae;
			}
			switch (alt1) {
				case 1 :
				// NCNAME
				{
					v= (Token) match(input, 4, XPointerParser.FOLLOW_NCNAME_PART);

					add(new ShorthandPointer(v != null ? v.getText() : null));
				}
				break;
				case 2 :
				// NCNAME childSequence
				{
					name= (Token) match(input, 4, XPointerParser.FOLLOW_LPAREN);

					pushFollow(XPointerParser.FOLLOW_ARGS);
					args2= integerArgs();

					state._fsp--;

					// The name and the numbers after it form one part, so "intro/2" gives the name
					// intro and the list [2].
					add(new IdLookupQuery(name != null ? name.getText() : null, args2));
				}
				break;
				case 3 :
				// childSequence
				{
					pushFollow(XPointerParser.FOLLOW_ARGS_ALT);
					args3= integerArgs();

					state._fsp--;

					add(new ChildSequencePointer(args3));
				}
				break;
				case 4 :
				// pointerParts
				{
					pushFollow(XPointerParser.FOLLOW_PATH);
					pointerParts();

					state._fsp--;

				}
				break;

			}
		} catch (final Throwable th) {
			throw th;
		}
	}

	// integerArgs : ( '/' NUMBER )+ ;
	public final ObjectList integerArgs() throws RecognitionException {
		// Collects one Integer for each '/' NUMBER pair, in input order, so "/1/3" returns [1, 3].
		ObjectList argList= new ObjectList();

		Token number= null;

		try {
			{
				int cnt2= 0;
				loop2: do {
					int alt2= 2;
					final int LA2_0= input.LA(1);

					if ((LA2_0 == 11))
						alt2= 1;

					switch (alt2) {
						case 1 :
						{
							match(input, 11, XPointerParser.FOLLOW_COMMA);
							number= (Token) match(input, 5, XPointerParser.FOLLOW_NUMBER);

							try {
								// A number that does not parse as an int, such as "99999999999",
								// is reported as a recognition error.
								argList.add(Integer.valueOf(number != null ? number.getText() : null));
							} catch (final NumberFormatException nfe) {
								final RecognitionException re= new RecognitionException(input);
								throw re;
							}
						}
						break;

						default :
							// Stopping before any pair has been read is an early exit, so an empty
							// child sequence is an error.
							if (cnt2 >= 1)
								break loop2;

							final EarlyExitException eee= new EarlyExitException(2, input);
							throw eee;
					}
					cnt2++;
				} while (true);
			}

		} catch (final Throwable th) {
			throw th;
		}
		return argList;
	}

	/**
	 * Follow sets hold one bit per token type from tokenNames. For example, 2048 is bit 11, the
	 * '/' token, and 32 is bit 5, NUMBER; bit 1, value 2, is the end-of-rule marker.
	 */
	public static final BitSet FOLLOW_PARSE_START= new BitSet(new long[] {
			0
	});
	public static final BitSet FOLLOW_PARSE_EOF= new BitSet(new long[] {
		2
	});
	public static final BitSet FOLLOW_NCNAME_PART= new BitSet(new long[] {
		2
	});
	public static final BitSet FOLLOW_LPAREN= new BitSet(new long[] {
		2048
	});
	public static final BitSet FOLLOW_ARGS= new BitSet(new long[] {
		2
	});
	public static final BitSet FOLLOW_ARGS_ALT= new BitSet(new long[] {
		2
	});
	public static final BitSet FOLLOW_PATH= new BitSet(new long[] {
		2
	});
	public static final BitSet FOLLOW_COMMA= new BitSet(new long[] {
		32
	});
	public static final BitSet FOLLOW_NUMBER= new BitSet(new long[] {
		2050
	});

	// pointerParts : frameworkPart ( (WS)? frameworkPart )* ;
	public final void pointerParts() throws RecognitionException {
		try {
			{
				pushFollow(XPointerParser.FOLLOW_PART);
				frameworkPart();

				state._fsp--;

				// Scheme parts repeat while the next token is a name or whitespace; whitespace
				// between parts is optional and is consumed before the next part.
				loop4: do {
					int alt4= 2;
					final int LA4_0= input.LA(1);

					// 4 = NCNAME, 6 = WS
					if ((LA4_0 == 4 || LA4_0 == 6))
						alt4= 1;

					switch (alt4) {
						case 1 :
						{
							int alt3= 2;
							final int LA3_0= input.LA(1);

							if ((LA3_0 == 6))
								alt3= 1;
							switch (alt3) {
								case 1 :
								{
									match(input, 6, XPointerParser.FOLLOW_SLASH);

								}
								break;

							}

							pushFollow(XPointerParser.FOLLOW_PART_NEXT);
							frameworkPart();

							state._fsp--;

						}
						break;

						default :
							break loop4;
					}
				} while (true);

			}

		} catch (final Throwable th) {
			throw th;
		}
		return;
	}

	/**
	 * 82 sets bits 1, 4 and 6: the end of rule, NCNAME and WS, the tokens that may follow a scheme
	 * part.
	 */
	public static final BitSet FOLLOW_PART= new BitSet(new long[] {
		82
	});
	public static final BitSet FOLLOW_SLASH= new BitSet(new long[] {
		80
	});
	public static final BitSet FOLLOW_PART_NEXT= new BitSet(new long[] {
		82
	});

	// frameworkPart : qName SCHEMEDATA ;
	public final void frameworkPart() throws RecognitionException {
		Token schemeStart= null;
		XPointerParser.qName_return prefix= null;

		try {
			{
				pushFollow(XPointerParser.FOLLOW_QNAME);
				prefix= qualifiedName();

				state._fsp--;

				schemeStart= (Token) match(input, 7, XPointerParser.FOLLOW_SCHEME);

				// The prefix text spans the name tokens, such as "ns:scheme", and together with
				// the scheme data goes to parseScheme, whose result is handed to add.
				add(parseScheme(prefix != null ? input.toString(prefix.start,prefix.stop) : null, schemeStart != null ? schemeStart.getText() : null));
			}

		} catch (final Throwable th) {
			throw th;
		}
		return;
	}

	public static final BitSet FOLLOW_QNAME= new BitSet(new long[] {
		128
	});
	public static final BitSet FOLLOW_SCHEME= new BitSet(new long[] {
		2
	});

	public static class qName_return extends ParserRuleReturnScope {
	}

	// qName : ( NCNAME ':' )? NCNAME ;
	public final XPointerParser.qName_return qualifiedName() throws RecognitionException {
		final XPointerParser.qName_return retval= new XPointerParser.qName_return();
		// start is taken before any token is consumed and stop after the last match, so the span
		// covers the optional prefix and colon.
		retval.start= input.LT(1);

		try {
			{
				int alt5= 2;
				final int LA5_0= input.LA(1);

				if ((LA5_0 == 4)) {
					final int LA5_1= input.LA(2);

					// Only a name directly followed by ':' is a prefix, as in "a:b"; a lone "b"
					// goes straight to the final match.
					if ((LA5_1 == 12))
						alt5= 1;
				}
				switch (alt5) {
					case 1 :
					// prefix ':'
					{
						match(input, 4, XPointerParser.FOLLOW_COLON);
						match(input, 12, XPointerParser.FOLLOW_QNAME_END);

					}
					break;

				}

				match(input, 4, XPointerParser.FOLLOW_END);

				retval.stop= input.LT(-1);
			}

		} catch (final Throwable th) {
			throw th;
		}
		return retval;
	}

	public static final BitSet FOLLOW_COLON= new BitSet(new long[] {
			4096
	});
	public static final BitSet FOLLOW_QNAME_END= new BitSet(new long[] {
		16
	});

	public static final BitSet FOLLOW_END= new BitSet(new long[] {
		2
	});
}
