/*
 * Checks how the model rolls step statuses up into scenario, feature and run results. A parent
 * takes the worst status of its parts, and feature duration is the sum of its step durations. Run
 * summaries count each level separately, and attachments choose a display name by fallback.
 */
package win.dailypickle.report.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static win.dailypickle.report.Runs.feature;
import static win.dailypickle.report.Runs.run;
import static win.dailypickle.report.Runs.scenario;
import static win.dailypickle.report.Runs.step;

import org.junit.jupiter.api.Test;

class ModelTest {

    @Test
    void statusIsTheWorstOfTheParts() {
        // A scenario with no steps counts as passed. The pairs below show SKIPPED over PASSED,
        // UNDEFINED over PENDING and FAILED over AMBIGUOUS.
        assertEquals(Status.PASSED, scenario("empty").status());
        assertEquals(Status.SKIPPED, scenario("s", step("a", Status.PASSED, 1), step("b", Status.SKIPPED, 1)).status());
        assertEquals(Status.UNDEFINED, scenario("s", step("a", Status.PENDING, 1), step("b", Status.UNDEFINED, 1)).status());
        assertEquals(Status.FAILED, scenario("s", step("a", Status.FAILED, 1), step("b", Status.AMBIGUOUS, 1)).status());
        Feature feature = feature("f.feature", "F",
                scenario("a", step("x", Status.PASSED, 5)),
                scenario("b", step("y", Status.PENDING, 7), step("z", Status.SKIPPED, 3)));
        // Scenario b is PENDING because PENDING beats SKIPPED, and that outranks a's PASSED. The
        // duration is 5 + 7 + 3 = 15.
        assertEquals(Status.PENDING, feature.status());
        assertEquals(15, feature.durationMs());
    }

    @Test
    void summariesCountFeaturesScenariosAndSteps() {
        CucumberRun run = run(
                feature("a.feature", "A", scenario("ok", step("x", Status.PASSED, 1))),
                feature("b.feature", "B",
                        scenario("bad", step("x", Status.PASSED, 1), step("y", Status.FAILED, 1),
                                step("z", Status.SKIPPED, 1)),
                        scenario("todo", step("x", Status.UNDEFINED, 1), step("y", Status.AMBIGUOUS, 1))));
        assertEquals(new CountSummary(2, 1, 1, 0, 0, 0, 0), run.featureSummary());
        assertEquals(new CountSummary(3, 1, 1, 0, 0, 1, 0), run.scenarioSummary());
        assertEquals(new CountSummary(6, 2, 1, 0, 1, 1, 1), run.stepSummary());
    }

    @Test
    void attachmentNamesFallBackToFileNameThenMimeType() {
        // A non-blank name wins. A blank name falls back to the last path segment, and with
        // neither the MIME type is used.
        assertEquals("log", new Attachment("log", "text/plain", "x", null, 0).displayName());
        assertEquals("out.json", new Attachment(" ", "application/json", null, "a/b/out.json", 3).displayName());
        assertEquals("image/png", new Attachment(null, "image/png", "x", null, 0).displayName());
    }
}
