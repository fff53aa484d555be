package xDB_9_0_1;

import java.util.Comparator;

/**
 * Abstract string ordering that can be used as a Comparator. It adds boolean comparison helpers
 * and min/max selection, all of which subclasses implement.
 */
public abstract class StringCollation implements Comparator<String> {
    public abstract int compare(final String p0, final String p1);

    public abstract boolean isLess(final String p0, final String p1);

    public abstract boolean isLessOrEqual(final String p0, final String p1);

    public abstract boolean isGreater(final String p0, final String p1);

    public abstract String min(final String p0, final String p1);

    public abstract String max(final String p0, final String p1);
}
