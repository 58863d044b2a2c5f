package win.dailypickle.report.model;

import java.util.List;

/**
 * One Cucumber test run: what both report generators take.
 *
 * @param generated  the time stamp shown in the reports, as the caller formats it
 * @param durationMs the run's wall-clock duration
 */
public record CucumberRun(String generated, long durationMs, List<Feature> features) {

    public CucumberRun {
        features = List.copyOf(features);
    }

    public CountSummary featureSummary() {
        return CountSummary.of(features.stream().map(Feature::status).toList());
    }

    public CountSummary scenarioSummary() {
        return CountSummary.of(features.stream()
                .flatMap(feature -> feature.scenarios().stream())
                .map(Scenario::status)
                .toList());
    }

    public CountSummary stepSummary() {
        return CountSummary.of(features.stream()
                .flatMap(feature -> feature.scenarios().stream())
                .flatMap(scenario -> scenario.steps().stream())
                .map(Step::status)
                .toList());
    }
}
