package xDB_9_0_1;

/**
 * Positions of the last match a RegexMatcher found: the whole match is group 0, the
 * parenthesized subexpressions follow from 1. A group that took no part in the match has the
 * positions -1.
 */
public class MatchState {
    private int[] beginnings = new int[0];
    private int[] ends = new int[0];

    public MatchState() {
    }

    void set(java.util.regex.MatchResult result) {
        int count = result.groupCount() + 1;
        beginnings = new int[count];
        ends = new int[count];
        for (int i = 0; i < count; i++) {
            beginnings[i] = result.start(i);
            ends[i] = result.end(i);
        }
    }

    public int getBeginning(int group) {
        return group < beginnings.length ? beginnings[group] : -1;
    }

    public int getEnd(int group) {
        return group < ends.length ? ends[group] : -1;
    }

    public int getGroupCount() {
        return beginnings.length - 1;
    }
}
