package win.dailypickle.report.model;

/** Why a step failed: its message and, where known, its stack trace. */
public record StepError(String message, String stackTrace) {
}
