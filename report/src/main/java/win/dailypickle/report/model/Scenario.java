package win.dailypickle.report.model;

import java.util.List;

/**
 * One scenario (or one example of a scenario outline).
 *
 * @param rule        the name of the Rule it sits in, or null outside a Rule
 * @param attachments attachments made outside any step, by hooks for example
 */
public record Scenario(String name, List<String> tags, String rule, List<Step> steps,
                       List<Attachment> attachments) {

    public Scenario {
        tags = List.copyOf(tags);
        steps = List.copyOf(steps);
        attachments = List.copyOf(attachments);
    }

    /** The most severe status of its steps. */
    public Status status() {
        return Status.worst(steps.stream().map(Step::status));
    }

    public long durationMs() {
        return steps.stream().mapToLong(Step::durationMs).sum();
    }
}
