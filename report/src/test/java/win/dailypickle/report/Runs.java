/*
 * Factory methods build test models with fixed defaults: no tags, no rule, and no doc string,
 * table or scenario attachments. The run gets a fixed time stamp and a 1234 ms duration that is
 * independent of its steps.
 */
package win.dailypickle.report;

import java.util.List;

import win.dailypickle.report.model.Attachment;
import win.dailypickle.report.model.CucumberRun;
import win.dailypickle.report.model.Feature;
import win.dailypickle.report.model.Scenario;
import win.dailypickle.report.model.Status;
import win.dailypickle.report.model.Step;
import win.dailypickle.report.model.StepError;

/** Short ways to build the model in tests. */
public final class Runs {

    private Runs() {
    }

    public static Step step(String name, Status status, long ms) {
        return new Step("Given ", name, status, ms, null, null, null, List.of());
    }

    /**
     * This creates a FAILED "Then " step taking 10 ms, whose stack trace starts with an
     * AssertionError carrying the same message. The given attachments go on the step itself.
     */
    public static Step failing(String name, String message, Attachment... attachments) {
        return new Step("Then ", name, Status.FAILED, 10, null, null,
                new StepError(message, "java.lang.AssertionError: " + message + "\n\tat Steps.java:1"),
                List.of(attachments));
    }

    public static Scenario scenario(String name, Step... steps) {
        return new Scenario(name, List.of(), null, List.of(steps), List.of());
    }

    public static Feature feature(String uri, String name, Scenario... scenarios) {
        return new Feature(uri, name, "", List.of(), List.of(scenarios));
    }

    public static CucumberRun run(Feature... features) {
        // The duration is fixed and not summed from the features, so tests should not expect it to
        // match their step times.
        return new CucumberRun("2026-12-17 10:00", 1234, List.of(features));
    }
}
