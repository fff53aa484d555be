package xDB_9_0_1;

/**
 * Timing of the parts of a query execution. A query registers its timers under a label; the time
 * of each is read after (or during) the execution.
 */
public final class Profiler {

    private Profiler() {
    }

    /**
     * Accumulates the time spent between start and stop, over any number of runs.
     */
    public static final class Timer {
        private long total;
        private long started = -1;

        public void start() {
            if (started < 0) {
                started = System.nanoTime();
            }
        }

        public void stop() {
            if (started >= 0) {
                total += System.nanoTime() - started;
                started = -1;
            }
        }

        /**
         * The time spent so far in milliseconds; a running timer counts up to now.
         */
        public Long getTime() {
            long nanos = total;
            if (started >= 0) {
                nanos += System.nanoTime() - started;
            }
            return Long.valueOf(nanos / 1000000L);
        }
    }
}
