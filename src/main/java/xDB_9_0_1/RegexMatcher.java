package xDB_9_0_1;

import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

/**
 * A regular expression in the syntax of XML Schema as extended by XQuery (anchors, reluctant
 * quantifiers, back-references), with the flags s, m, i and x. The expression is translated
 * into a java.util.regex pattern: character class subtraction "[a-z-[aeiou]]" becomes an
 * intersection with the complement, the name escapes \i \I \c \C become classes of name
 * characters, block escapes \p{IsX} become \p{InX}, and with the x flag whitespace outside
 * character classes is removed. A malformed expression or flag raises a PositionedException.
 */
public class RegexMatcher {
    private static final String NAME_START = "A-Z_a-z\\u00C0-\\u00D6\\u00D8-\\u00F6\\u00F8-\\u02FF\\u0370-\\u037D"
            + "\\u037F-\\u1FFF\\u200C-\\u200D\\u2070-\\u218F\\u2C00-\\u2FEF\\u3001-\\uD7FF\\uF900-\\uFDCF\\uFDF0-\\uFFFD:";
    private static final String NAME_CHAR = NAME_START + "\\-.0-9\\u00B7\\u0300-\\u036F\\u203F-\\u2040";

    private final Pattern pattern;

    public RegexMatcher(String regex, String flags) {
        int javaFlags = 0;
        boolean extended = false;
        for (int i = 0; i < flags.length(); i++) {
            switch (flags.charAt(i)) {
                case 's':
                    javaFlags |= Pattern.DOTALL;
                    break;
                case 'm':
                    javaFlags |= Pattern.MULTILINE;
                    break;
                case 'i':
                    javaFlags |= Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE;
                    break;
                case 'x':
                    extended = true;
                    break;
                default:
                    throw new PositionedException("Invalid regular expression flag: " + flags.charAt(i), i);
            }
        }
        try {
            this.pattern = Pattern.compile(translate(regex, extended), javaFlags);
        } catch (PatternSyntaxException e) {
            throw new PositionedException(e.getDescription(), Math.max(e.getIndex(), 0));
        }
    }

    /** Whether the whole string matches the expression. */
    public boolean matches(String s) {
        return pattern.matcher(s).matches();
    }

    /**
     * Looks for the first match within s between start and end; on success its positions are
     * stored in the state.
     */
    public boolean find(String s, int start, int end, MatchState state) {
        Matcher m = pattern.matcher(s);
        m.region(start, end);
        m.useTransparentBounds(true);
        m.useAnchoringBounds(false);
        if (!m.find()) {
            return false;
        }
        state.set(m.toMatchResult());
        return true;
    }

    /** Whether the expression matches some part of s. */
    public boolean containsMatch(String s) {
        return pattern.matcher(s).find();
    }

    /**
     * Replaces every match in s by the replacement, in which $N stands for the N-th group and
     * \$ and \\ for the characters themselves.
     */
    public String replaceAll(String s, String replacement) {
        Matcher m = pattern.matcher(s);
        StringBuffer sb = new StringBuffer();
        while (m.find()) {
            if (m.end() == m.start()) {
                throw new PositionedException("pattern matches the empty string", 0);
            }
            m.appendReplacement(sb, Matcher.quoteReplacement(expand(replacement, m)));
        }
        m.appendTail(sb);
        return sb.toString();
    }

    private static String expand(String replacement, Matcher m) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < replacement.length(); i++) {
            char c = replacement.charAt(i);
            if (c == '\\') {
                if (i + 1 < replacement.length() && (replacement.charAt(i + 1) == '\\' || replacement.charAt(i + 1) == '$')) {
                    sb.append(replacement.charAt(++i));
                } else {
                    throw new PositionedException("invalid escape in replacement string", i);
                }
            } else if (c == '$') {
                int j = i + 1;
                if (j >= replacement.length() || !Character.isDigit(replacement.charAt(j))) {
                    throw new PositionedException("'$' in replacement string must be followed by a digit", i);
                }
                // The longest group number that exists is taken; $10 with nine groups is $1
                // followed by "0".
                int group = replacement.charAt(j) - '0';
                j++;
                while (j < replacement.length() && Character.isDigit(replacement.charAt(j))
                        && group * 10 + (replacement.charAt(j) - '0') <= m.groupCount()) {
                    group = group * 10 + (replacement.charAt(j) - '0');
                    j++;
                }
                if (group <= m.groupCount() && m.group(group) != null) {
                    sb.append(m.group(group));
                }
                i = j - 1;
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    /** Translates an XML Schema / XQuery expression into java.util.regex syntax. */
    static String translate(String regex, boolean extended) {
        StringBuilder out = new StringBuilder(regex.length() + 16);
        int depth = 0; // nesting of character classes
        for (int i = 0; i < regex.length(); i++) {
            char c = regex.charAt(i);
            if (c == '\\') {
                if (i + 1 >= regex.length()) {
                    throw new PositionedException("expression ends with a backslash", i);
                }
                char e = regex.charAt(++i);
                switch (e) {
                    case 'i':
                        out.append(depth > 0 ? NAME_START : "[" + NAME_START + "]");
                        break;
                    case 'I':
                        out.append("[^" + NAME_START + "]");
                        break;
                    case 'c':
                        out.append(depth > 0 ? NAME_CHAR : "[" + NAME_CHAR + "]");
                        break;
                    case 'C':
                        out.append("[^" + NAME_CHAR + "]");
                        break;
                    case 'p':
                    case 'P': {
                        int close = regex.indexOf('}', i);
                        if (i + 1 >= regex.length() || regex.charAt(i + 1) != '{' || close < 0) {
                            throw new PositionedException("malformed category escape", i);
                        }
                        String name = regex.substring(i + 2, close);
                        if (name.startsWith("Is")) {
                            name = "In" + name.substring(2);
                        }
                        out.append('\\').append(e).append('{').append(name).append('}');
                        i = close;
                        break;
                    }
                    default:
                        out.append('\\').append(e);
                        break;
                }
            } else if (c == '[') {
                depth++;
                out.append('[');
                if (i + 1 < regex.length() && regex.charAt(i + 1) == '^') {
                    out.append('^');
                    i++;
                }
            } else if (c == '-' && depth > 0 && i + 1 < regex.length() && regex.charAt(i + 1) == '[') {
                // Subtraction: the rest of this class must not match the subtracted class.
                out.append("&&[^");
                depth++;
                i++;
                if (i + 1 < regex.length() && regex.charAt(i + 1) == '^') {
                    // Subtracting a negated class keeps what it names.
                    out.setLength(out.length() - 2);
                    out.append("[");
                    i++;
                }
            } else if (c == ']' && depth > 0) {
                depth--;
                out.append(']');
            } else if (extended && depth == 0 && (c == ' ' || c == '\t' || c == '\n' || c == '\r')) {
                // dropped with the x flag
            } else if (depth > 0 && (c == '&' || c == '~')) {
                out.append('\\').append(c);
            } else {
                out.append(c);
            }
        }
        return out.toString();
    }
}
