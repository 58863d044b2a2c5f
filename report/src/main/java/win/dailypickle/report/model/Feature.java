package win.dailypickle.report.model;

import java.util.List;

/**
 * One feature file.
 *
 * @param uri         the feature file's path, such as {@code features/login.feature}
 * @param description the text under the Feature line; "" when there is none
 */
public record Feature(String uri, String name, String description, List<String> tags,
                      List<Scenario> scenarios) {

    public Feature {
        description = description == null ? "" : description;
        tags = List.copyOf(tags);
        scenarios = List.copyOf(scenarios);
    }

    /** The most severe status of its scenarios. */
    public Status status() {
        return Status.worst(scenarios.stream().map(Scenario::status));
    }

    public long durationMs() {
        return scenarios.stream().mapToLong(Scenario::durationMs).sum();
    }
}
