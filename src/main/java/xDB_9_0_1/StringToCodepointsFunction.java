/*
 * Turns a string into a sequence of integer code points: evaluate reads the first item of its
 * argument, walks the string one code point at a time and wraps the values in an ItemListSequence.
 */
package xDB_9_0_1;

import java.util.ArrayList;
import java.util.List;

/**
 * fn:string-to-codepoints: the code points of the characters of a string, in order; the empty
 * sequence or the empty string gives the empty sequence.
 */
public class StringToCodepointsFunction extends TypedFunction {
    private static final SequenceType[] ARG_TYPES = { SequenceType.ofSchemaTypeCardinality((short) 318, (short) 3) };

    public boolean acceptsArgCount(int nargs) {
        return nargs == 1;
    }

    @Override
    public ResultSequence evaluate(XQueryStackTraceElementImpl info, XQueryContext context, boolean ordered, ResultSequence[] args) {
        // Only one item is read; a null item stands for the empty sequence and leaves the list
        // empty.
        Item arg = args[0].nextItem();
        List<Item> codes = new ArrayList<Item>();
        if (arg != null) {
            String s = arg.asString();
            // The index moves by Character.charCount, so a surrogate pair gives one value: a
            // string of one supplementary character has length 2 but adds one code point.
            for (int i = 0; i < s.length();) {
                int cp = s.codePointAt(i);
                codes.add(new IntegerValue(cp));
                i += Character.charCount(cp);
            }
        }
        return new ItemListSequence(info, context, codes);
    }

    public SequenceType getSignature() {
        return SequenceType.ofSchemaTypeCardinality((short) 305, (short) 1);
    }

    @Override
    public SequenceType[] getArgumentTypes(int argc) {
        return ARG_TYPES;
    }
}
