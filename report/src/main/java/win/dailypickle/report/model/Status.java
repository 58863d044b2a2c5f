package win.dailypickle.report.model;

import java.util.stream.Stream;

/** Outcome of a step, scenario or feature, declared from least to most severe. */
public enum Status {
    PASSED,
    SKIPPED,
    PENDING,
    UNDEFINED,
    AMBIGUOUS,
    FAILED;

    /** The most severe of {@code statuses}; PASSED when there are none. */
    static Status worst(Stream<Status> statuses) {
        return statuses.max(Enum::compareTo).orElse(PASSED);
    }
}
