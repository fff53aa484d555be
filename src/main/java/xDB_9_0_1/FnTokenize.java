/*
 * Implements fn:tokenize for two or three arguments: input, pattern and optional flags. evaluate
 * wraps the arguments in a TokenizerResult, whose constructor splits the whole input at once on
 * each regex match into a list of strings. nextItem then hands those strings out one by one as
 * string values. An empty input sequence or an empty input string yields no tokens. A pattern that
 * matches the empty string, or that the regex code rejects, raises FORX0002.
 */
package xDB_9_0_1;

import com.minetra.error.xquery.MinetraXQueryErrorException;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * implementation for the <code>fn:tokenize</code> function
 */
public class FnTokenize extends TypedFunction
{
    private static final SequenceType[] SIGNATURES = new SequenceType[]{SequenceType.ofSchemaTypeCardinality(
            (short) 318, (short) 3),
            SequenceType.ATOMIC_ONE,
            SequenceType.ATOMIC_ONE};

    public boolean acceptsArgCount(final int argc)
    {
        return argc == 2 || argc == 3;
    }

    public SequenceType getSignature()
    {
        return SequenceType.ofSchemaTypeCardinality((short) 318, (short) 1);
    }

    /**
     * the result of the tokenizer
     */
    class TokenizerResult extends ResultSequence
    {
        private Iterator<String> tokens;

        /**
         * creates the result
         * @param info additional data
         * @param context the context
         * @param ordered whether to be ordered
         * @param args function args
         */
        public TokenizerResult(final XQueryStackTraceElementImpl info, final XQueryContext context, final boolean ordered, final ResultSequence[] args)
        {
            super(info, context);
            final Item value = args[0].computeItem();
            final ArrayList<String> stringList = new ArrayList<String>();
    
            if (value != null)
            {
                final String input = value.asString();
                final String pattern = args[1].computeItem().asString();
                String flags = "";
                // Flags are validated only when the third argument is given; with two arguments
                // the empty flag string is used.
                if (args.length == 3)
                {
                    flags = args[2].computeItem().asString();
                    MatchesFunction.checkFlags(flags, info);
                }
                // An empty input returns an empty result without building the matcher, so a bad
                // pattern is not reported in that case.
                if (!input.equals(""))
                {
                    try
                    {
                        final RegexMatcher r = new RegexMatcher(pattern, flags);
                        // This check comes before scanning because a match that ends where it
                        // begins would leave start unchanged and the loop would never advance.
                        if (r.matches(""))
                        {   //It is an error if the pattern matches a zero-length string.
                            throw new MinetraXQueryErrorException(info,"FORX0002", "fn:tokenize(): pattern matches empty string");
                        }
                        int start = 0;
                        final int length = input.length();
                        // Worked example: input "a,b,,c" with pattern "," matches at 1, 3 and 4,
                        // giving "a", "b" and "". When no further match is found, the rest "c" is
                        // added.
                        while (start != length)
                        {
                            final MatchState state = new MatchState();
                            final boolean hasMatch = r.find(input, start, length, state);
                            if (! hasMatch)
                            {
                                // With no further match, the text from start to the end becomes
                                // the last token.
                                stringList.add(input.substring(start));
                                break;
                            }
                            final int s1 = state.getBeginning(0), e = state.getEnd(0);
                            // A match beginning right at start, such as the leading comma in ",a",
                            // gives an empty token, so ",a" yields "" then "a".
                            if (s1 == start)
                            {
                                stringList.add("");
                            }
                            else
                            {
                               stringList.add(input.substring(start, s1));
                            }
                            start = e;
                            //If the input string ends with a match, there is deemed to be a zero-length 
                            // string after this final match.
                            if (start == length)
                            {
                                // For "a," the match ends the input, so the result is "a" then "".
                                // The loop then stops because start equals length.
                                stringList.add("");
                            }
                        }
    
                    }
                    catch(final PositionedException ex)
                    {
                        // A PositionedException raised while building or running the matcher is
                        // reported under the same code, with the pattern and the original message.
                        throw new MinetraXQueryErrorException(info,"FORX0002", "Regular expression " + "\"" + pattern + "\": " + ex.getMessage());
                    }
    
                }
            }
            // The iterator is created only after the list is complete, so an empty input yields an
            // iterator with nothing in it.
            this.tokens = stringList.iterator();
        }

        /**
         * gets next item
         * @return item
         */
        @Override
        public Item nextItem()
        {
            if(this.tokens.hasNext())
            {
                return new StringAtomicValue(this.tokens.next());
            }
            // Null marks the end of the sequence once all tokens have been returned.
            return null;
        }
        
        /**
         * gets the item type
         * @return zero
         */
        @Override
        public int getProperties()
        {
            return 0;
        }
    }

    public ResultSequence evaluate(final XQueryStackTraceElementImpl info, final XQueryContext context, final boolean ordered,
            final ResultSequence[] args)
    {
        return new TokenizerResult(info, context, ordered, args);
    }
    
    @Override
    public SequenceType[] getArgumentTypes(int argc)
    {
        // The same three-entry array is returned whatever argc is.
        return SIGNATURES;
    }
}
