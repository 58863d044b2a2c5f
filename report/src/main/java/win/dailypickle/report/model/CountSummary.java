/*
 * Tallies statuses into an array indexed by each Status ordinal, then reads each count by name
 * into the record. The record's field order therefore need not match the enum's order.
 */
package win.dailypickle.report.model;

import java.util.List;

/** How many features, scenarios or steps ended in each status. */
public record CountSummary(int total, int passed, int failed, int pending,
                           int undefined, int ambiguous, int skipped) {

    static CountSummary of(List<Status> statuses) {
        int[] counts = new int[Status.values().length];
        for (Status status : statuses) {
            counts[status.ordinal()]++;
        }
        // An empty list gives all zeros. Total equals the sum of the six counts, since each Status
        // has its own field.
        return new CountSummary(statuses.size(),
                counts[Status.PASSED.ordinal()], counts[Status.FAILED.ordinal()],
                counts[Status.PENDING.ordinal()], counts[Status.UNDEFINED.ordinal()],
                counts[Status.AMBIGUOUS.ordinal()], counts[Status.SKIPPED.ordinal()]);
    }
}
