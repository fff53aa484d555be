/*
 * compute receives the arguments already as single items. It checks any flags, compiles the
 * pattern and rejects a pattern that matches the empty string. RegexMatcher then does the
 * substitution, and each failure is turned into its own XQuery error code.
 */
package xDB_9_0_1;

import com.minetra.error.xquery.MinetraXQueryErrorException;

/**
 * fn:replace($input, $pattern, $replacement, $flags?): the input with every non-overlapping
 * match of the regular expression replaced. In the replacement, $N stands for the N-th
 * parenthesized subexpression, and \$ and \\ for the characters themselves.
 */
public class ReplaceFunction extends FunctionCallExpr {
    private static final SequenceType[] ARG_TYPES = { SequenceType.ofSchemaTypeCardinality((short) 318, (short) 3),
            SequenceType.ATOMIC_ONE, SequenceType.ATOMIC_ONE, SequenceType.ATOMIC_ONE };

    public boolean acceptsArgCount(int nargs) {
        return nargs == 3 || nargs == 4;
    }

    @Override
    public Item compute(XQueryStackTraceElementImpl info, XQueryContext context, Item[] args) {
        // An absent input counts as the empty string, so the result is an empty string rather than
        // an empty sequence.
        String input = args[0] == null ? "" : args[0].asString();
        String pattern = args[1].asString();
        String replacement = args[2].asString();
        String flags = "";
        // The flags are checked by the same routine MatchesFunction uses, before compiling, so a
        // bad flag is reported ahead of any pattern error.
        if (args.length == 4) {
            flags = args[3].asString();
            MatchesFunction.checkFlags(flags, info);
        }
        RegexMatcher matcher;
        try {
            matcher = new RegexMatcher(pattern, flags);
        } catch (PositionedException ex) {
            throw new MinetraXQueryErrorException(info, "FORX0002", "Regular expression \"" + pattern + "\": " + ex.getMessage());
        }
        // A pattern such as "a*" would match with zero length at every position of the input. It
        // is rejected before the input is looked at, so the error is raised even when the input is
        // empty.
        if (matcher.matches("")) {
            throw new MinetraXQueryErrorException(info, "FORX0003", "fn:replace(): pattern matches empty string");
        }
        // replaceAll reports a malformed replacement string, such as a stray backslash, as a
        // PositionedException. That exception is mapped to FORX0004 here, apart from FORX0002 for
        // pattern errors.
        try {
            return new StringAtomicValue(matcher.replaceAll(input, replacement));
        } catch (PositionedException ex) {
            throw new MinetraXQueryErrorException(info, "FORX0004", "Invalid replacement string \"" + replacement + "\": " + ex.getMessage());
        }
    }

    @Override
    public boolean acceptsNullArgs() {
        return false;
    }

    public SequenceType getSignature() {
        return SequenceType.ofSchemaType((short) 318);
    }

    @Override
    public SequenceType[] getArgumentTypes(int argc) {
        return ARG_TYPES;
    }
}
