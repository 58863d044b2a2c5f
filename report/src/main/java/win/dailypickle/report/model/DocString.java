package win.dailypickle.report.model;

/** A step's doc string; mediaType is what follows the opening delimiter, or null. */
public record DocString(String content, String mediaType) {
}
