/*
 * Implements an XQuery function that takes a sequence of integer codepoints and returns them
 * joined as one string. evaluate returns a SingleItemSequence whose computeItem builds the string.
 * Each codepoint is checked against XML character validity, and a negative or invalid one raises
 * FOCH0001.
 */
package xDB_9_0_1;

import com.minetra.error.xquery.MinetraXQueryErrorException;

import org.apache.xerces.util.XMLChar;

public class CodepointsToString extends TypedFunction
{

    private static final SequenceType[] argumentTypes = { SequenceType.ofSchemaTypeCardinality((short) 305, (short) 1)  };

    @Override
    public ResultSequence evaluate( final XQueryStackTraceElementImpl info, final XQueryContext context, boolean ordered, ResultSequence[] args )
    {     
        // The argument sequence is only read when computeItem runs; an empty sequence yields the
        // empty string.
        final ResultSequence result = args[0]; 
        return new SingleItemSequence(info, context) {
            @Override
            public Item computeItem() {
                StringBuilder s = new StringBuilder();
                Item value;
                while ((value = result.nextItem()) != null) {
                                        
                    int i = value.asInteger().intValue();
                    if ((i < 0) || (!XMLChar.isValid(i))) {
                        throw new MinetraXQueryErrorException(getInfo(), "FOCH0001",
                            "codepoints-to-string: Unicode codepoint #" + i + " not legal");
                    }
                    s.appendCodePoint(i);            
                }
                return new StringAtomicValue(s.toString());
                
            }
        };
    }

    /**
     * Exactly one argument is accepted.
     */
    public boolean acceptsArgCount(int argc){
        return argc==1;
    }

    public SequenceType getSignature() {
        return SequenceType.ofSchemaType((short) 318);
    }

    @Override
    public SequenceType[] getArgumentTypes( int argc )
    {
        return argumentTypes;
    }
    
    
}
