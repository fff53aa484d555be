/*
 * Finds the nodes that differ between two node lists by a greedy diagonal search, comparing nodes
 * by digest. findLcs raises the edit distance d step by step, keeps in furthest the deepest x
 * reached on each diagonal k = x - y and slides along matching nodes. recordTrace stores each move
 * as a point on a path in traces, forking a copy when a move starts mid-path. On reaching the end
 * of both lists, collectLcs replays the path ending there and adds each node passed by a
 * horizontal or vertical step, so matched nodes are left out.
 */
package xDB_9_0_1;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Greedy diff of two node lists over diagonals; collects the nodes that are only in one of the lists.
 */

public final class LcsDiff {

    private LcsDiff() {
    }

    public static boolean findLcs(final ArrayList<StoredNode> sourceNodes, final ArrayList<StoredNode> targetNodes, final ArrayList<StoredNode> sourceLCSList, final ArrayList<StoredNode> targetLCSList, final NodeDigest comparator, final int limit) {
        final int n = sourceNodes.size();
        final int m = targetNodes.size();
        // Digests are computed lazily and cached by index, so each node is digested at most once.
        final byte[][] aCache = new byte[n][]; // digest(sourceNodes[x], true)
        final byte[][] bCache = new byte[m][]; // digest(targetNodes[y], true);
        final int max = n + m;
        final int traceSize = max + 2;
        final ArrayList<long[]> traces = new ArrayList<long[]>();
        // Indexed by max + k so diagonals -max to max map to non-negative cells; the extra cell
        // covers reading k + 1 at k = max.
        final int[] furthest = new int[2 * max + 2];
        int x = 0; // x position in sourceNodes
        int y = 0; // y position in targetNodes
        // With a limit below n + m the search can stop early; it then returns false and leaves
        // both output lists unchanged.
        final int loopEnd = Math.min(max, limit);
        for (int d = 0; d <= loopEnd; ++d) {
            for (int k = -d; k <= d; k += 2) {
                // Steps right (x + 1) from diagonal k - 1 when that one reached at least as far as
                // k + 1, otherwise steps down from k + 1 keeping x; at k = -d only down is
                // possible, at k = d only right.
                if (k != -d && (k == d || furthest[max + k - 1] >= furthest[max + k + 1])) {
                    x = furthest[max + k - 1] + 1;
                    recordTrace(traces, x, x - k, furthest[max + k - 1], furthest[max + k - 1] - k + 1, traceSize);
                } else {
                    x = furthest[max + k + 1];
                    recordTrace(traces, x, x - k, furthest[max + k + 1], furthest[max + k + 1] - k - 1, traceSize);
                }
                y = x - k;
                // follow the diagonal
                while (x < n && y < m) {
                    byte[] aCode = aCache[x];
                    if (aCode == null) {
                        aCode = comparator.digest(sourceNodes.get(x), true);
                        aCache[x] = aCode;
                    }
                    byte[] bCode = bCache[y];
                    if (bCode == null) {
                        bCode = comparator.digest(targetNodes.get(y), true);
                        bCache[y] = bCode;
                    }
                    if (!Arrays.equals(aCode, bCode)) {
                        break;
                    }
                    // Each diagonal match is recorded as its own point, so collectLcs can tell it
                    // from a one-sided step.
                    recordTrace(traces, x + 1, y + 1, x, y, traceSize);
                    ++x;
                    ++y;
                }
                furthest[max + k] = x;
                // Example: source [A, B] and target [A, C] end at (2, 2) with d = 2 via (0,0),
                // (1,1), (2,1), (2,2), so B goes to sourceLCSList and C to targetLCSList.
                if (x >= n && y >= m) {
                    collectLcs(traces, sourceNodes, targetNodes, x, y, sourceLCSList, targetLCSList);
                    return true;
                }
            }
        }
        return false;
    }

    private static void recordTrace(final ArrayList<long[]> traces, final int x, final int y, final int xOud, final int yOud, final int traceSize) {
        // x,y are packed into one long
        // the last cell of each trace holds the index of its current end point
        if (traces.size() > 0) {
            // Scans traces in list order: a trace ending at (xOud, yOud) gets (x, y) appended;
            // otherwise that trace is searched backwards for the old point, and if found a copy
            // cut after it and ending in (x, y) is added. If no trace holds the old point the move
            // is not recorded.
            for (int i = 0; i < traces.size(); ++i) {
                final long[] trace = traces.get(i);
                final int pos = (int) trace[trace.length - 1];
                final int xTemp = pointX(trace[pos]);
                final int yTemp = pointY(trace[pos]);
                // extend the trace that ends in xOud,yOud
                if (xTemp == xOud && yTemp == yOud) {
                    trace[pos + 1] = packPoint(x, y);
                    trace[trace.length - 1] = pos + 1;
                    traces.set(i, trace);
                    return;
                }
                // start branch path encoding..
                for (int j = pos; j > -1; --j) {
                    final int xTemp2 = pointX(trace[j]);
                    final int yTemp2 = pointY(trace[j]);
                    if (xTemp2 == xOud && yTemp2 == yOud) {
                        final long[] traceCopy = trace.clone();
                        traceCopy[j + 1] = packPoint(x, y);
                        // clear the data after the current point,
                        // otherwise other branch cannot find the correct trace path
                        for (int k = j + 2; k < traceCopy.length - 1; ++k) {
                            traceCopy[k] = packPoint(0, 0);
                        }
                        traceCopy[traceCopy.length - 1] = j + 1;
                        traces.add(traceCopy);
                        return;
                    }
                }
            }
        } else {
            // Cells before the last hold up to traceSize points; the last cell stores the end
            // index and starts at 0.
            final long[] trace = new long[traceSize + 1];
            trace[0] = packPoint(x, y);
            final int pos = (int) trace[trace.length - 1];
            trace[pos] = 0;
            traces.add(trace);
            return;
        }
    }

    /**
     * Returns the first trace whose current end point is (x, y), or null if none ends there.
     */
    private static long[] findTrace(final ArrayList<long[]> traces, final int x, final int y) {
        for (int i = 0; i < traces.size(); ++i) {
            final long[] trace = traces.get(i);
            final int pos = (int) trace[trace.length - 1];
            final long traceElement = trace[pos];
            if (pointX(traceElement) == x && pointY(traceElement) == y) {
                return trace;
            }
        }
        return null;
    }

    private static void collectLcs(final ArrayList<long[]> traces, final ArrayList<StoredNode> sourceNodes, final ArrayList<StoredNode> targetNodes, final int x, final int y, final ArrayList<StoredNode> sourceLCSList, final ArrayList<StoredNode> targetLCSList) {
        final long[] trace = findTrace(traces, x, y);
        // Walks consecutive points up to the stored end index; a diagonal step raises both
        // coordinates and adds nothing.
        for (int i = 1; i < trace[trace.length - 1] + 1; ++i) {
            final boolean xChanged = pointX(trace[i]) - pointX(trace[i - 1]) == 1;
            final boolean yChanged = pointY(trace[i]) - pointY(trace[i - 1]) == 1;
            if (xChanged ^ yChanged) {
                // NOTE: offset only change -> left to right (insertion or del)
                if (pointX(trace[i]) - pointX(trace[i - 1]) == 1) {
                    // A step to x passes source node x - 1, present only in the source; a step to
                    // y passes target node y - 1.
                    sourceLCSList.add(sourceNodes.get(pointX(trace[i]) - 1));
                } else {
                    targetLCSList.add(targetNodes.get(pointY(trace[i]) - 1));
                }
            }
        }
    }

    /**
     * x goes in the upper 32 bits, y in the lower; for non-negative values pointX and pointY
     * return them, e.g. (2, 1) packs to 2·2^32 + 1.
     */
    private static long packPoint(final int x, final int y) {
        return (long) x << 32 | (long) y;
    }

    private static int pointX(final long tracePoint) {
        return (int) (tracePoint >> 32);
    }

    private static int pointY(final long tracePoint) {
        return (int) tracePoint;
    }
}
