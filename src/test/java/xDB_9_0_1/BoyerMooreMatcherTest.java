package xDB_9_0_1;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class BoyerMooreMatcherTest {

    @Test
    public void findsThePatternWithinTheLimitOnly() {
        BoyerMooreMatcher m = new BoyerMooreMatcher("abcab", 256, false);
        String text = "xxabcaxabcabyy";
        assertEquals(7, m.matches(text, 0, text.length()));
        assertEquals(-1, m.matches(text, 0, 11));
        assertEquals(-1, m.matches("ABCAB", 0, 5));
        assertEquals(3, new BoyerMooreMatcher("", 16, false).matches(text, 3, text.length()));
    }

    @Test
    public void ignoresCaseWhenAsked() {
        BoyerMooreMatcher m = new BoyerMooreMatcher("Straße", 7, true);
        assertEquals(4, m.matches("die STRAßE", 0, 10));
        assertEquals(16, m.matches("die STRASSE und straße", 0, 22));
    }
}
