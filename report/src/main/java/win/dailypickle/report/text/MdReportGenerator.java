/*
 * Builds the whole Markdown document in one StringBuilder, then writes it to disk in a single
 * call. buildMd walks features, then scenarios, then steps, skipping passed entries, and hands
 * each piece to a static helper that appends summaries, docstrings, tables or attachments.
 * Attachments pass a MIME filter, are decoded from inline Base64 or read from a file beside the
 * report, and then appear either as an indented fenced block or as a one-line bracket note. There
 * is no instance state; the helpers share only the two constants.
 */
package win.dailypickle.report.text;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.List;
import java.util.Set;

import win.dailypickle.report.html.Text;
import win.dailypickle.report.model.Attachment;
import win.dailypickle.report.model.CountSummary;
import win.dailypickle.report.model.CucumberRun;
import win.dailypickle.report.model.DataTable;
import win.dailypickle.report.model.DocString;
import win.dailypickle.report.model.Feature;
import win.dailypickle.report.model.Scenario;
import win.dailypickle.report.model.Status;
import win.dailypickle.report.model.Step;

/// Renders a [CucumberRun] as Markdown focused on debugging failures.
///
/// All-pass: a single title line, nothing else.
/// With failures: summary lines + failing scenarios with steps, docstrings,
/// data tables, errors, rule, and text/structured attachments.
///
/// Attachments that are not text-readable are left out. Readable attachments
/// whose content can't be loaded (e.g. external files above 64 KB) produce only
/// a compact note instead of their content.
public final class MdReportGenerator {

    /**
     * Non-"text/" MIME types that still count as readable; matching is exact, so a value carrying
     * parameters such as "; charset=utf-8" is not found here.
     */
    private static final Set<String> EXTRA_TEXT_TYPES = Set.of(
            "application/json",
            "application/xml",
            "application/yaml"
    );

    /**
     * 65536 bytes, compared with the attachment's declared size rather than the file's real size,
     * and applied only to external attachments.
     */
    private static final long MAX_EXTERNAL_INLINE_BYTES = 64 * 1024;

    /**
     * getParent is null for a bare file name; then no directory is created and external attachment
     * paths resolve against the working directory. Files.writeString creates or truncates the
     * target.
     */
    public void generate(CucumberRun run, Path outputPath) throws IOException {
        Path baseDir = outputPath.getParent();
        if (baseDir != null) {
            Files.createDirectories(baseDir);
        }
        String content = buildMd(run, baseDir);
        Files.writeString(outputPath, content, StandardCharsets.UTF_8);
    }

    private String buildMd(CucumberRun run, Path baseDir) {
        CountSummary scenarios = run.scenarioSummary();
        CountSummary steps = run.stepSummary();
        StringBuilder sb = new StringBuilder();

        // Skipped scenarios do not count against a clean run, so a run of only passed and skipped
        // scenarios yields just the title line.
        boolean clean = scenarios.failed() == 0
                && scenarios.pending() == 0
                && scenarios.undefined() == 0
                && scenarios.ambiguous() == 0;

        if (clean) {
            sb.append("# dailypickle — all passed · ")
                    .append(run.generated()).append("\n");
            return sb.toString();
        }

        // Example: 2 failed and 1 undefined scenario give "# dailypickle — 2 FAILED, 1 undefined ·
        // " followed by the generated value.
        sb.append("# dailypickle — ").append(failureLabel(scenarios))
                .append(" · ").append(run.generated()).append("\n\n");

        appendSummary(sb, "scenarios", scenarios);
        appendSummary(sb, "steps", steps);

        // Only PASSED features and scenarios are dropped; any other status, skipped included, is
        // listed.
        for (Feature feature : run.features()) {
            if (feature.status() == Status.PASSED) continue;
            sb.append("\n## ").append(feature.name()).append("\n");

            for (Scenario scenario : feature.scenarios()) {
                if (scenario.status() == Status.PASSED) continue;
                sb.append("\n### ").append(scenario.status())
                        .append(": ").append(scenario.name()).append("\n");

                if (scenario.rule() != null) {
                    sb.append("\n**Rule:** ").append(scenario.rule()).append("\n");
                }

                // Scenario-level attachments come before the step list so they are not mistaken
                // for output of the last step.
                appendAttachments(sb, scenario.attachments(), baseDir);

                for (Step step : scenario.steps()) {
                    // Failed steps get no status suffix because their error follows; other shown
                    // steps get a suffix such as " → pending".
                    if (step.status() == Status.PASSED || step.status() == Status.SKIPPED) {
                        continue;
                    }
                    sb.append("\n- ").append(step.keyword()).append(" ").append(step.name());
                    if (step.status() != Status.FAILED) {
                        sb.append(" → ").append(step.status().name().toLowerCase());
                    }
                    sb.append("\n");

                    if (step.docString() != null) {
                        appendDocString(sb, step.docString());
                    }

                    if (step.dataTable() != null) {
                        appendDataTable(sb, step.dataTable());
                    }

                    if (step.error() != null) {
                        // Two-space indentation keeps the error and its fenced trace inside the
                        // preceding list item.
                        sb.append("  ").append(step.error().message()).append("\n");
                        String trace = step.error().stackTrace();
                        if (trace != null && !trace.isBlank()) {
                            sb.append("  ```\n");
                            // A limit of -1 keeps trailing empty strings, so a trace ending in a
                            // newline adds one blank indented line before the closing fence.
                            for (String line : trace.split("\n", -1)) {
                                sb.append("  ").append(line).append("\n");
                            }
                            sb.append("  ```\n");
                        }
                    }

                    appendAttachments(sb, step.attachments(), baseDir);
                }
            }
        }

        return sb.toString();
    }

    /**
     * The total is always printed and zero counts are left out, e.g. total 5, passed 3, failed 2
     * gives "scenarios: 5 total · 3 passed · 2 FAILED".
     */
    private static void appendSummary(StringBuilder sb, String label, CountSummary s) {
        sb.append(label).append(": ").append(s.total()).append(" total");
        if (s.passed() > 0) sb.append(" · ").append(s.passed()).append(" passed");
        if (s.failed() > 0) sb.append(" · ").append(s.failed()).append(" FAILED");
        if (s.pending() > 0) sb.append(" · ").append(s.pending()).append(" pending");
        if (s.undefined() > 0) sb.append(" · ").append(s.undefined()).append(" undefined");
        if (s.ambiguous() > 0) sb.append(" · ").append(s.ambiguous()).append(" ambiguous");
        if (s.skipped() > 0) sb.append(" · ").append(s.skipped()).append(" skipped");
        sb.append("\n");
    }

    /**
     * buildMd calls this only after the clean check fails, so at least one of these four counts is
     * not zero.
     */
    private static String failureLabel(CountSummary s) {
        StringBuilder sb = new StringBuilder();
        if (s.failed() > 0) append(sb, s.failed() + " FAILED");
        if (s.pending() > 0) append(sb, s.pending() + " pending");
        if (s.undefined() > 0) append(sb, s.undefined() + " undefined");
        if (s.ambiguous() > 0) append(sb, s.ambiguous() + " ambiguous");
        return sb.toString();
    }

    /**
     * Puts ", " before every part except the first.
     */
    private static void append(StringBuilder sb, String part) {
        if (!sb.isEmpty()) sb.append(", ");
        sb.append(part);
    }

    private static void appendAttachments(StringBuilder sb, List<Attachment> attachments, Path baseDir) {
        for (Attachment att : attachments) {
            if (!isLlmReadable(att.mimeType())) {
                continue;
            }

            // External content is loaded from disk relative to the report directory; inline
            // content is decoded from the attachment's data.
            String decoded = att.isExternal()
                    ? readExternal(att, baseDir)
                    : decodeInline(att);

            if (decoded != null) {
                decoded = Text.prettyPrint(decoded, Text.mimeToLanguage(att.mimeType()));
            }

            // A blank name is treated the same as a missing one.
            boolean named = att.name() != null && !att.name().isBlank();

            if (decoded == null) {
                // Produces, for example, "  [log, text/plain attachment: logs/a.txt, 120000
                // bytes]" when the content could not be loaded.
                sb.append("  [");
                if (named) {
                    sb.append(att.name()).append(", ");
                }
                sb.append(att.mimeType()).append(" attachment: ")
                        .append(att.path()).append(", ")
                        .append(att.sizeBytes()).append(" bytes]\n");
                continue;
            }

            if (named) {
                sb.append("  ").append(att.name())
                        .append(" (").append(att.mimeType()).append("):\n");
            }
            // langFor yields an empty string for unlisted types, which leaves a bare fence.
            sb.append("  ```").append(langFor(att.mimeType())).append("\n");
            for (String line : decoded.split("\n", -1)) {
                sb.append("  ").append(line).append("\n");
            }
            sb.append("  ```\n");
        }
    }

    /**
     * Base64.getDecoder is the basic decoder, which rejects line breaks, so line-wrapped Base64
     * ends up in the plain-text branch. The UTF-8 decoder from newDecoder reports malformed input
     * instead of replacing it.
     */
    private static String decodeInline(Attachment att) {
        try {
            // Decoded bytes that are not valid UTF-8 throw, so plain text that merely looks like Base64
            // (a short word such as "test") is not turned into garbage.
            return StandardCharsets.UTF_8.newDecoder()
                    .decode(ByteBuffer.wrap(Base64.getDecoder().decode(att.data()))).toString();
        } catch (IllegalArgumentException | CharacterCodingException e) {
            // Data that is not valid Base64, or not UTF-8 text once decoded, is assumed to be plain
            // text and is shown as is.
            return att.data();
        }
    }

    /**
     * Returns null for a declared size over the limit (65536 itself is still read) or for any
     * failure while reading, such as a missing file or bytes that are not UTF-8. The caller then
     * writes the bracket note.
     */
    private static String readExternal(Attachment att, Path baseDir) {
        if (att.sizeBytes() > MAX_EXTERNAL_INLINE_BYTES) {
            return null;
        }
        try {
            // Path.resolve returns an absolute att.path() unchanged, so only relative paths are
            // anchored at the report directory.
            Path file = baseDir != null ? baseDir.resolve(att.path()) : Path.of(att.path());
            return Files.readString(file, StandardCharsets.UTF_8);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * A missing media type gives a plain fence; each content line is indented two spaces like the
     * other blocks.
     */
    private static void appendDocString(StringBuilder sb, DocString ds) {
        String lang = ds.mediaType() != null ? langFor(ds.mediaType()) : "";
        sb.append("  ```").append(lang).append("\n");
        for (String line : ds.content().split("\n", -1)) {
            sb.append("  ").append(line).append("\n");
        }
        sb.append("  ```\n");
    }

    /**
     * The first row is treated as the header, and the separator gets one cell per header cell. For
     * example, rows [a,b],[1,2] give "| a | b |", "| --- | --- |", "| 1 | 2 |". An empty table
     * writes nothing.
     */
    private static void appendDataTable(StringBuilder sb, DataTable table) {
        List<List<String>> rows = table.rows();
        if (rows.isEmpty()) return;
        for (int i = 0; i < rows.size(); i++) {
            sb.append("  | ").append(String.join(" | ", rows.get(i))).append(" |\n");
            if (i == 0) {
                sb.append("  |");
                sb.repeat(" --- |", rows.getFirst().size());
                sb.append("\n");
            }
        }
    }

    /**
     * Any "text/" type passes except exactly "text/html"; because that test is exact, "text/html;
     * charset=utf-8" passes through the prefix check. A null type is never readable.
     */
    private static boolean isLlmReadable(String mimeType) {
        if (mimeType == null) return false;
        if (mimeType.startsWith("text/") && !mimeType.equals("text/html")) return true;
        return EXTRA_TEXT_TYPES.contains(mimeType);
    }

    /**
     * Maps only exact MIME values to fence language tags; null or any other value gives "".
     */
    private static String langFor(String mimeType) {
        if (mimeType == null) return "";
        return switch (mimeType) {
            case "application/json", "text/json" -> "json";
            case "application/xml", "text/xml" -> "xml";
            case "text/csv" -> "csv";
            case "text/yaml", "application/yaml" -> "yaml";
            default -> "";
        };
    }
}
