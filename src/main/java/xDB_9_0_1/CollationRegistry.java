package xDB_9_0_1;

import com.minetra.error.xquery.MinetraXQueryErrorException;

import java.text.Collator;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Resolves collation URIs to collations. Besides the Unicode code point collation, a URI whose
 * query part names a language ("...?lang=de", optionally with ";strength=primary",
 * "secondary", "tertiary" or "identical", parameters separated by ';' or '&amp;') gives a
 * collation that follows the rules of that language. Any other URI is not supported (FOCH0002).
 * Resolved collations are kept, so one URI always gives the same instance.
 */
public final class CollationRegistry {
    private static final Map<String, StringCollation> collations = new ConcurrentHashMap<String, StringCollation>();
    private static final Map<StringCollation, String> uris = new ConcurrentHashMap<StringCollation, String>();

    static {
        register(CodepointCollations.CODEPOINT_URI, CodepointCollations.codepointCollation());
    }

    private CollationRegistry() {
    }

    private static void register(String uri, StringCollation collation) {
        collations.put(uri, collation);
        uris.put(collation, uri);
    }

    public static StringCollation getCollation(XQueryStackTraceElementImpl info, String uri) {
        StringCollation collation = collations.get(uri);
        if (collation != null) {
            return collation;
        }
        collation = createCollation(uri);
        if (collation == null) {
            throw new MinetraXQueryErrorException(info, "FOCH0002", "Unsupported collation: " + uri);
        }
        synchronized (collations) {
            StringCollation existing = collations.get(uri);
            if (existing != null) {
                return existing;
            }
            register(uri, collation);
        }
        return collation;
    }

    /** The URI a collation was resolved from; the code point URI for an unknown instance. */
    public static String uriOf(StringCollation collation) {
        String uri = uris.get(collation);
        return uri != null ? uri : CodepointCollations.CODEPOINT_URI;
    }

    private static StringCollation createCollation(String uri) {
        int q = uri.indexOf('?');
        if (q < 0) {
            return null;
        }
        String lang = null;
        int strength = Collator.TERTIARY;
        for (String param : uri.substring(q + 1).split("[;&]")) {
            int eq = param.indexOf('=');
            if (eq < 0) {
                continue;
            }
            String key = param.substring(0, eq).trim();
            String value = param.substring(eq + 1).trim();
            if (key.equals("lang")) {
                lang = value;
            } else if (key.equals("strength")) {
                if (value.equals("primary")) {
                    strength = Collator.PRIMARY;
                } else if (value.equals("secondary")) {
                    strength = Collator.SECONDARY;
                } else if (value.equals("tertiary")) {
                    strength = Collator.TERTIARY;
                } else if (value.equals("identical")) {
                    strength = Collator.IDENTICAL;
                } else {
                    return null;
                }
            }
        }
        if (lang == null || lang.length() == 0) {
            return null;
        }
        Collator collator = Collator.getInstance(Locale.forLanguageTag(lang));
        collator.setStrength(strength);
        return new LocaleCollation(collator);
    }

    /**
     * A collation following the rules of one language. The matching operations (see
     * CodepointCollations: isLess is contains, isLessOrEqual ends-with, isGreater starts-with,
     * min substring-before, max substring-after) look for the shortest part of the string that
     * the collator holds equal to the search string.
     */
    private static final class LocaleCollation extends StringCollation {
        private final Collator collator;

        LocaleCollation(Collator collator) {
            this.collator = collator;
        }

        @Override
        public synchronized int compare(String p0, String p1) {
            return collator.compare(p0, p1);
        }

        /** The first match as {start, end}, earliest start and then shortest, or null. */
        private synchronized int[] find(String s, String search) {
            for (int i = 0; i <= s.length(); i++) {
                for (int j = i; j <= s.length(); j++) {
                    if (collator.compare(s.substring(i, j), search) == 0) {
                        return new int[] { i, j };
                    }
                }
            }
            return null;
        }

        @Override
        public boolean isLess(String p0, String p1) {
            return find(p0, p1) != null;
        }

        @Override
        public synchronized boolean isLessOrEqual(String p0, String p1) {
            for (int i = p0.length(); i >= 0; i--) {
                if (collator.compare(p0.substring(i), p1) == 0) {
                    return true;
                }
            }
            return false;
        }

        @Override
        public synchronized boolean isGreater(String p0, String p1) {
            for (int j = 0; j <= p0.length(); j++) {
                if (collator.compare(p0.substring(0, j), p1) == 0) {
                    return true;
                }
            }
            return false;
        }

        @Override
        public String min(String p0, String p1) {
            int[] match = find(p0, p1);
            return match == null ? "" : p0.substring(0, match[0]);
        }

        @Override
        public String max(String p0, String p1) {
            int[] match = find(p0, p1);
            return match == null ? "" : p0.substring(match[1]);
        }
    }
}
