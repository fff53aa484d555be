/*
 * Evaluates a regex test for an XQuery call: compute reads the input, the pattern and the optional
 * flags, checks the flags, then asks a RegexMatcher whether any part of the input matches and
 * wraps the answer as a boolean.
 */
package xDB_9_0_1;

import com.minetra.error.xquery.MinetraXQueryErrorException;

/**
 * fn:matches($input, $pattern, $flags?): whether some part of the input matches the regular
 * expression. The empty sequence as input is taken as "".
 */
public class MatchesFunction extends FunctionCallExpr {
    private static final SequenceType[] ARG_TYPES = { SequenceType.ofSchemaTypeCardinality((short) 318, (short) 3),
            SequenceType.ATOMIC_ONE, SequenceType.ATOMIC_ONE };

    public boolean acceptsArgCount(int nargs) {
        return nargs == 2 || nargs == 3;
    }

    /** Raises FORX0001 unless every flag is one of s, m, i and x. */
    public static void checkFlags(String flags, XQueryStackTraceElementImpl info) {
        // An empty flags string raises nothing, and a repeated flag such as "ii" passes too, since
        // each character is checked on its own.
        for (int i = 0; i < flags.length(); i++) {
            if ("smix".indexOf(flags.charAt(i)) < 0) {
                throw new MinetraXQueryErrorException(info, "FORX0001", "Invalid regular expression flags: \"" + flags + "\"");
            }
        }
    }

    @Override
    public Item compute(XQueryStackTraceElementImpl info, XQueryContext context, Item[] args) {
        String input = args[0] == null ? "" : args[0].asString();
        String pattern = args[1].asString();
        String flags = "";
        // With two arguments the flags stay "" and checkFlags is skipped.
        if (args.length == 3) {
            flags = args[2].asString();
            checkFlags(flags, info);
        }
        try {
            // A PositionedException from building or running the matcher becomes FORX0002; bad
            // flags have already raised FORX0001 before this point.
            return BooleanValue.of(new RegexMatcher(pattern, flags).containsMatch(input));
        } catch (PositionedException ex) {
            throw new MinetraXQueryErrorException(info, "FORX0002", "Regular expression \"" + pattern + "\": " + ex.getMessage());
        }
    }

    @Override
    public boolean acceptsNullArgs() {
        return false;
    }

    public SequenceType getSignature() {
        return SequenceType.BOOLEAN_ONE;
    }

    @Override
    public SequenceType[] getArgumentTypes(int argc) {
        return ARG_TYPES;
    }
}
