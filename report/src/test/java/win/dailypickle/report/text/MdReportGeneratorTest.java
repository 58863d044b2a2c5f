/*
 * Renders small runs to Markdown with MdReportGenerator and compares the whole file text. A run
 * with no failing scenario shrinks to a single title line. Otherwise the report gives counts, then
 * leaves out passing features and scenarios and shows each remaining scenario's offending step
 * with its doc string, table, error and attachments. The md folder is not created beforehand in
 * the first two tests, so generate has to make parent directories itself.
 */
package win.dailypickle.report.text;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static win.dailypickle.report.Runs.feature;
import static win.dailypickle.report.Runs.run;
import static win.dailypickle.report.Runs.scenario;
import static win.dailypickle.report.Runs.step;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import win.dailypickle.report.model.Attachment;
import win.dailypickle.report.model.CucumberRun;
import win.dailypickle.report.model.DataTable;
import win.dailypickle.report.model.DocString;
import win.dailypickle.report.model.Scenario;
import win.dailypickle.report.model.Status;
import win.dailypickle.report.model.Step;
import win.dailypickle.report.model.StepError;

class MdReportGeneratorTest {

    @TempDir
    Path dir;

    private String generate(CucumberRun run) throws IOException {
        Path out = dir.resolve("md/report.md");
        new MdReportGenerator().generate(run, out);
        return Files.readString(out);
    }

    @Test
    void aRunWithoutFailuresIsOneTitleLine() throws IOException {
        // A skipped scenario does not count against the all-passed title.
        CucumberRun run = run(feature("a.feature", "A",
                scenario("ok", step("x", Status.PASSED, 1)), scenario("skip", step("y", Status.SKIPPED, 1))));
        assertEquals("# dailypickle — all passed · 2026-12-17 10:00\n", generate(run));
    }

    @Test
    void failuresAreListedWithRuleStepsAndDetails() throws IOException {
        Attachment log = new Attachment("log", "text/plain",
                Base64.getEncoder().encodeToString("line 1\nline 2".getBytes(StandardCharsets.UTF_8)), null, 0);
        // Only the failing step is printed in the body; the passed step before it and the skipped
        // step after it are left out. All three still count in the steps line.
        Scenario failed = new Scenario("Pay", List.of(), "Cards", List.of(
                step("ok", Status.PASSED, 1),
                new Step("When ", "I send", Status.FAILED, 2, new DocString("{\"a\":1}", "application/json"),
                        new DataTable(List.of(List.of("k", "v"), List.of("a", "1"))),
                        new StepError("boom", "Error: boom\n\tat X.java:1"), List.of(log)),
                step("later", Status.SKIPPED, 0)), List.of());
        CucumberRun run = run(feature("ok.feature", "Fine", scenario("ok", step("x", Status.PASSED, 1))),
                feature("pay.feature", "Payments", failed, scenario("Todo", step("soon", Status.UNDEFINED, 0))));

        // Zero counts are omitted from the summary lines, and the step keyword already ends in a
        // space, hence the double space. Details are indented two spaces under the list item, and
        // the inline JSON doc string is kept as written. The table's first row becomes the header,
        // and the Base64 log appears decoded inside a fence.
        assertEquals("""
                # dailypickle — 1 FAILED, 1 undefined · 2026-12-17 10:00

                scenarios: 3 total · 1 passed · 1 FAILED · 1 undefined
                steps: 5 total · 2 passed · 1 FAILED · 1 undefined · 1 skipped

                ## Payments

                ### FAILED: Pay

                **Rule:** Cards

                - When  I send
                  ```json
                  {"a":1}
                  ```
                  | k | v |
                  | --- | --- |
                  | a | 1 |
                  boom
                  ```
                  Error: boom
                  \tat X.java:1
                  ```
                  log (text/plain):
                  ```
                  line 1
                  line 2
                  ```

                ### UNDEFINED: Todo

                - Given  soon → undefined
                """, generate(run));
    }

    @Test
    void externalFilesOver64KbOrUnreadableBecomeANoteAndBinaryOnesAreLeftOut() throws IOException {
        // External paths resolve against the report's own folder, md.
        Files.createDirectories(dir.resolve("md/files"));
        Files.writeString(dir.resolve("md/files/small.json"), "{\"id\":7}");
        Files.writeString(dir.resolve("md/files/big.txt"), "x".repeat(70_000));
        // The sizes here are declared values, which the notes print even when the file is missing.
        Step step = new Step("Then ", "it fails", Status.FAILED, 1, null, null, null, List.of(
                new Attachment(null, "application/json", null, "files/small.json", 8),
                new Attachment("big", "text/plain", null, "files/big.txt", 70_000),
                new Attachment(null, "text/plain", null, "files/missing.txt", 10),
                new Attachment("shot", "image/png", "iVBORw0", null, 0),
                new Attachment("page", "text/html", "<p>", null, 0)));
        String md = generate(run(feature("f.feature", "F", scenario("S", step))));

        // small.json is read and reindented. big.txt is over 64 KB and missing.txt cannot be read,
        // so each becomes a note, with the unnamed one shown without a name. The PNG and HTML
        // attachments produce no output.
        assertEquals("""
                - Then  it fails
                  ```json
                  {
                    "id": 7
                  }
                  ```
                  [big, text/plain attachment: files/big.txt, 70000 bytes]
                  [text/plain attachment: files/missing.txt, 10 bytes]
                """, md.substring(md.indexOf("- Then")));
    }
}
