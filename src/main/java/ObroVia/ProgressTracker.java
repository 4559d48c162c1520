/*
 * Turns a count into a whole percentage of total and keeps the last value when total or count is
 * not positive.
 */
package ObroVia;

class ProgressTracker {
    long total = 0;
    private int percent = -1;

    /**
     * Total 200 with cnt 50 gives 25; before any valid call the result is -1.
     */
    int computePercent(long cnt) {
        if (this.total > 0 && cnt > 0) {
            this.percent = (int) ((100 * cnt) / this.total);
        }
        return this.percent;
    }
}
