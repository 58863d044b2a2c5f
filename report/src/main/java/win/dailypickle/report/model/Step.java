package win.dailypickle.report.model;

import java.util.List;

/**
 * One step of a scenario.
 *
 * @param keyword   such as "Given "
 * @param docString null when the step has none; likewise dataTable and error
 */
public record Step(String keyword, String name, Status status, long durationMs, DocString docString,
                   DataTable dataTable, StepError error, List<Attachment> attachments) {

    public Step {
        attachments = List.copyOf(attachments);
    }
}
