package win.dailypickle.report.html;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import win.dailypickle.report.model.CountSummary;
import win.dailypickle.report.model.CucumberRun;
import win.dailypickle.report.model.Feature;
import win.dailypickle.report.model.Scenario;
import win.dailypickle.report.shaded.gson.Gson;

/**
 * The data that report.min.js reads, as one JS constant {@code REPORT_DATA}. Gson escapes
 * {@code < > & = '} in every string, so no name or message can close the script element.
 */
final class JsData {

    private static final Gson GSON = new Gson();

    private JsData() {
    }

    static String emit(CucumberRun run, List<Feature> features, List<String> featureLabels,
                       Map<String, List<int[]>> errors) {
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("scenarioStatus", counts(run.scenarioSummary()));

        List<Long> durations = features.stream().map(Feature::durationMs).toList();
        data.put("featureShare", Map.of("labels", featureLabels, "durations", durations));

        List<Map<String, Object>> perFeature = new ArrayList<>();
        // f and s are the indices that navFeature and navScenario take.
        List<Map<String, Object>> search = new ArrayList<>();
        for (int fi = 0; fi < features.size(); fi++) {
            Feature feature = features.get(fi);
            Map<String, Object> row = new LinkedHashMap<>();
            row.put("label", featureLabels.get(fi));
            row.put("scenarios", counts(new CucumberRun("", 0, List.of(feature)).scenarioSummary()));
            perFeature.add(row);
            search.add(Map.of("kind", "feature", "name", feature.name(), "f", fi));
            List<Scenario> scenarios = feature.scenarios();
            for (int si = 0; si < scenarios.size(); si++) {
                search.add(Map.of("kind", "scenario", "name", scenarios.get(si).name(),
                        "feature", feature.name(), "f", fi, "s", si));
            }
        }
        data.put("features", perFeature);

        // In the map's order, which is the order of the Errors view's rows.
        List<Map<String, Object>> errorRows = new ArrayList<>();
        errors.forEach((message, scenarios) ->
                errorRows.add(Map.of("message", message, "count", scenarios.size())));
        data.put("errors", errorRows);
        data.put("search", search);

        return "var REPORT_DATA = " + GSON.toJson(data) + ";\n";
    }

    /** Counts by status, from least to most severe, as the charts draw them. */
    private static Map<String, Integer> counts(CountSummary s) {
        Map<String, Integer> counts = new LinkedHashMap<>();
        counts.put("passed", s.passed());
        counts.put("skipped", s.skipped());
        counts.put("pending", s.pending());
        counts.put("undefined", s.undefined());
        counts.put("ambiguous", s.ambiguous());
        counts.put("failed", s.failed());
        return counts;
    }
}
