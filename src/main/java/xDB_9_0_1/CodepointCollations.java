package xDB_9_0_1;

/**
 * The Unicode code point collation: strings are ordered by the numeric values of their
 * characters' code points. Unlike String.compareTo, characters outside the Basic Multilingual
 * Plane sort after all others, as their code points do.
 */
public final class CodepointCollations {
    public static final String CODEPOINT_URI = "http://www.w3.org/2005/xpath-functions/collation/codepoint";

    private static final StringCollation CODEPOINT = new CodepointCollation();

    private CodepointCollations() {
    }

    public static StringCollation codepointCollation() {
        return CODEPOINT;
    }

    /** Compares two strings code point by code point. */
    static int compareCodepoints(String a, String b) {
        int i = 0;
        int j = 0;
        while (i < a.length() && j < b.length()) {
            int ca = a.codePointAt(i);
            int cb = b.codePointAt(j);
            if (ca != cb) {
                return ca < cb ? -1 : 1;
            }
            i += Character.charCount(ca);
            j += Character.charCount(cb);
        }
        if (i < a.length()) {
            return 1;
        }
        return j < b.length() ? -1 : 0;
    }

    /**
     * Code point collation. Besides the ordering it answers the matching questions that the
     * string functions ask of a collation: isLess is contains, isLessOrEqual is ends-with,
     * isGreater is starts-with, min is substring-before and max is substring-after. Under this
     * collation, matching is plain character matching.
     */
    private static final class CodepointCollation extends StringCollation {
        @Override
        public int compare(String p0, String p1) {
            return compareCodepoints(p0, p1);
        }

        @Override
        public boolean isLess(String p0, String p1) {
            return p0.indexOf(p1) >= 0;
        }

        @Override
        public boolean isLessOrEqual(String p0, String p1) {
            return p0.endsWith(p1);
        }

        @Override
        public boolean isGreater(String p0, String p1) {
            return p0.startsWith(p1);
        }

        @Override
        public String min(String p0, String p1) {
            int index = p0.indexOf(p1);
            return index < 0 ? "" : p0.substring(0, index);
        }

        @Override
        public String max(String p0, String p1) {
            int index = p0.indexOf(p1);
            return index < 0 ? "" : p0.substring(index + p1.length());
        }
    }
}
