/*
 * Turns a parsed CucumberRun into one self-contained HTML report, streaming it through a UTF-8
 * writer rather than building the whole document in memory. The generate entry point opens the
 * file and hands off to writeHtml. writeHtml splits a classpath template at its content marker. It
 * fills the shared placeholders (title, favicon, CSS, nav, scripts) in both halves and writes the
 * Run, Features, Errors and per-feature views between them. The error map from collectErrors is
 * computed once and feeds both the Errors view and the script data. Features are identified
 * everywhere by their list index, so element ids and navigation calls across views agree. Step and
 * scenario attachments are either inlined, streamed from disk as base64 or escaped text, or
 * referenced by path, depending on the lazy and embed-limit properties read when the generator is
 * constructed.
 */
package win.dailypickle.report.html;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.OptionalDouble;
import java.util.Set;

import win.dailypickle.report.model.Attachment;
import win.dailypickle.report.model.CountSummary;
import win.dailypickle.report.model.CucumberRun;
import win.dailypickle.report.model.DataTable;
import win.dailypickle.report.model.DocString;
import win.dailypickle.report.model.Feature;
import win.dailypickle.report.model.Scenario;
import win.dailypickle.report.model.Status;
import win.dailypickle.report.model.Step;
import win.dailypickle.report.model.StepError;

/** Renders a CucumberRun as a single HTML file. */
public final class HtmlReportGenerator {

    /**
     * Name of the property looked up through ReportProperties for the largest external attachment,
     * in bytes, that is embedded rather than linked.
     */
    public static final String EMBED_LIMIT_PROPERTY = "dailypickle.attachments.embedLimit";
    /**
     * Name of the boolean property that, when set, makes every external attachment a path
     * reference loaded by the browser instead of being read from disk here.
     */
    public static final String LAZY_PROPERTY = "dailypickle.attachments.lazy";

    /** Files at or below this size are embedded; larger attachments are linked. */
    private static final long DEFAULT_EMBED_LIMIT = 250L * 1024L * 1024L;

    /** Text payloads at or below this size are syntax-highlighted in the browser;
     *  larger ones are highlighted while streaming them into the report. */
    private static final long MAX_CLIENT_BYTES = 1024L * 1024L;

    /** Pre-rendered ln-gutter div inserted into every code block. */
    private static final String GUTTER_HTML = "              <div class=\"ln-gutter\" aria-hidden=\"true\"></div>\n";

    /**
     * Supplies the title, CSS variable overrides, extra CSS, nav metadata and the tag link prefix
     * used while rendering.
     */
    private final ReportConfig config;
    /**
     * Read once per generator instance; defaults to 250 MiB (262,144,000 bytes) and is compared
     * against the attachment's declared sizeBytes, not the size found on disk.
     */
    private final long embedLimit = ReportProperties.getLong(EMBED_LIMIT_PROPERTY, DEFAULT_EMBED_LIMIT);
    /**
     * Also fixed at construction, so changing the property later only affects generators created
     * afterwards.
     */
    private final boolean lazy = ReportProperties.getBoolean(LAZY_PROPERTY);

    public HtmlReportGenerator(ReportConfig config) {
        this.config = config;
    }

    /**
     * Creates any missing parent directories before opening the file; the file is truncated or
     * created by Files.newOutputStream and closed even if rendering throws.
     */
    public void generate(CucumberRun run, Path outputPath) throws IOException {
        Path parent = outputPath.getParent();
        // A bare file name such as report.html has no parent, so attachments then resolve against
        // the empty path, i.e. the process working directory.
        Path reportDir = parent != null ? parent : Path.of("");
        if (parent != null) {
            Files.createDirectories(parent);
        }
        // A 65,536-character buffer batches the many small writes made by the view builders and
        // attachment streamers.
        try (Writer w = new BufferedWriter(
                new OutputStreamWriter(Files.newOutputStream(outputPath), StandardCharsets.UTF_8), 65_536)) {
            writeHtml(run, reportDir, w);
        }
    }

    /**
     * Streams the document to {@code w} section by section. {@code reportDir} is the
     * directory containing the report, used to resolve external attachment paths for
     * embedding.
     */
    private void writeHtml(CucumberRun run, Path reportDir, Writer w) throws IOException {
        // Feature order defines the feature indices used in element ids and in
        // navFeature/navScenario calls, so every view below iterates this same list.
        List<Feature> features = run.features();

        // Pre-compute once; passed to buildScripts.
        List<String> featureLabels = features.stream()
                .map(HtmlReportGenerator::featureShortName)
                .toList();

        // Error deduplication: error message → list of [featureIdx, scenarioIdx] pairs.
        // Collected once and shared by the Errors view and the script data.
        Map<String, List<int[]>> errors = collectErrors(features);

        // Document is assembled from template placeholders: {{TITLE}}, {{FAVICON}},
        // {{STYLES}}, {{NAV}} and {{SCRIPTS}} are filled once (single scan) while streaming.
        String template = readResource("/report-template.html");
        // Map.of rejects null values, so each builder here must return a non-null string; the
        // favicon builder returns an empty string rather than null when the icon cannot be read.
        Map<String, String> values = Map.of(
                "TITLE", Text.esc(config.title()),
                "FAVICON", buildFavicon(),
                "STYLES", buildCss(),
                "NAV", buildNav(run),
                "SCRIPTS", buildScripts(run, features, featureLabels, errors));

        // Render the body views in order, splitting the static shell around them.
        String contentMarker = "{{CONTENT}}";
        // The template must contain the content marker; indexOf would otherwise return -1 and the
        // substring calls would throw. Only the first occurrence splits the shell, and a later one
        // would be left as literal text because CONTENT has no entry in values.
        int contentAt = template.indexOf(contentMarker);
        // Both halves are rendered with the same values map, so a placeholder works whether it
        // sits before or after the content marker; the builders already ran once above, so each
        // half reuses their strings.
        w.write(renderTemplate(template.substring(0, contentAt), values));
        w.write(buildRunView(run, features));
        w.write(buildFeaturesView(features));
        w.write(buildErrorsView(features, errors));
        // Feature views are streamed one at a time, so only one feature's markup is buffered at a
        // time while large external attachments go straight to the writer.
        for (int fi = 0; fi < features.size(); fi++) {
            writeFeatureView(w, reportDir, features.get(fi), fi);
        }
        // Chart maximize overlay — hidden by default, revealed by the report script
        w.write("""
                <div id="chart-overlay" style="display:none" onclick="closeChartOverlay(event)">
                  <div class="chart-overlay-box" onclick="event.stopPropagation()">
                    <div class="chart-overlay-hdr">
                      <span id="chart-overlay-title" class="chart-overlay-title"></span>
                      <button class="chart-ctrl" onclick="closeChartOverlay()" title="Close">&#x2715;</button>
                    </div>
                    <div class="chart-overlay-body"><canvas id="chart-overlay-canvas"></canvas></div>
                  </div>
                </div>
                """);
        // The tail typically holds the script block, so the data and scripts follow all the view
        // markup they refer to.
        w.write(renderTemplate(template.substring(contentAt + contentMarker.length()), values));
    }

    /**
     * Replaces every {@code {{NAME}}} marker in {@code template} in a single scan,
     * substituting from {@code values}. Unknown markers are left as-is. Result is built
     * in one buffer to avoid large intermediate strings.
     */
    private static String renderTemplate(String template, Map<String, String> values) {
        // Pre-sizes the buffer for the worst case of every value being substituted once, so a
        // single-use template usually avoids regrowing.
        int extra = values.values().stream().mapToInt(String::length).sum();
        StringBuilder out = new StringBuilder(template.length() + extra);
        int i = 0;
        // The scan only looks at the template, never at substituted text, so a value that itself
        // contains double braces is copied literally. For example, "a{{X}}b" with X mapped to "1"
        // becomes "a1b", while an unknown "{{Y}}" is copied unchanged.
        while (i < template.length()) {
            int start = template.indexOf("{{", i);
            int end = start < 0 ? -1 : template.indexOf("}}", start + 2);
            // Either no further opening braces or an opener with no closing braces: the rest of
            // the template is copied verbatim and the scan stops.
            if (end < 0) {
                out.append(template, i, template.length());
                break;
            }
            out.append(template, i, start);
            // The key is the exact text between the braces, so surrounding spaces such as "{{
            // TITLE }}" do not match and the marker is kept as written.
            String value = values.get(template.substring(start + 2, end));
            if (value != null) {
                out.append(value);
            } else {
                out.append(template, start, end + 2);
            }
            // Resumes after the closing braces, so a value is never re-examined and markers cannot
            // nest.
            i = end + 2;
        }
        return out.toString();
    }

    // ── CSS ───────────────────────────────────────────────────────────────────

    private String buildCss() {
        // Emits a :root block of custom properties first, then the stylesheet resource, then any
        // extra CSS. Because later rules of equal specificity win in the cascade, the extra CSS
        // can override the bundled styles.
        Map<String, String> overrides = config.cssVariables();
        StringBuilder sb = new StringBuilder();
        sb.append(":root{\n");
        // Override keys must include the leading dashes; for example, an entry "--color-pass"
        // mapped to "#16a34a" replaces the default green, while a key "color-pass" is ignored.
        cssVar(sb, overrides, "--color-pass", "#22c55e");
        cssVar(sb, overrides, "--color-fail", "#ef4444");
        cssVar(sb, overrides, "--color-pending", "#f59e0b");
        cssVar(sb, overrides, "--color-undefined", "#a855f7");
        cssVar(sb, overrides, "--color-ambiguous", "#f97316");
        cssVar(sb, overrides, "--color-skipped", "#64748b");
        cssVar(sb, overrides, "--color-bg", "#1e1e1e");
        cssVar(sb, overrides, "--color-panel", "#252526");
        cssVar(sb, overrides, "--color-inset", "#2d2d2d");
        cssVar(sb, overrides, "--color-active", "#3c3c3c");
        cssVar(sb, overrides, "--color-text", "#d4d4d4");
        cssVar(sb, overrides, "--color-text-secondary", "#6b7280");
        cssVar(sb, overrides, "--color-border", "#3c3c3c");
        cssVar(sb, overrides, "--gh-keyword", "#569cd6");
        cssVar(sb, overrides, "--gh-tag", "#c586c0");
        cssVar(sb, overrides, "--gh-step-keyword", "#4ec9b0");
        cssVar(sb, overrides, "--gh-text", "#d4d4d4");
        cssVar(sb, overrides, "--gh-description", "#6a9955");
        cssVar(sb, overrides, "--gh-param", "#9cdcfe");
        cssVar(sb, overrides, "--gh-string", "#ce9178");
        cssVar(sb, overrides, "--gh-table-sep", "#569cd6");
        cssVar(sb, overrides, "--font-mono",
                "ui-monospace,'Cascadia Code','JetBrains Mono',Consolas,monospace");
        cssVar(sb, overrides, "--font-sans",
                "-apple-system,BlinkMacSystemFont,'Segoe UI',sans-serif");
        // The radius is written directly and cannot be changed through the override map, only by
        // redefining it in extra CSS.
        sb.append("  --radius:4px;\n}\n");
        sb.append(readResource("/report.css"));
        // Blank extra CSS is skipped entirely so no stray newlines are appended.
        if (config.extraCss() != null && !config.extraCss().isBlank()) {
            sb.append("\n").append(config.extraCss()).append("\n");
        }
        return sb.toString();
    }

    /**
     * Writes one declaration line, taking the override when the map has the exact name, otherwise
     * the default; override values are inserted without escaping.
     */
    private static void cssVar(StringBuilder sb, Map<String, String> overrides, String name, String def) {
        sb.append("  ").append(name).append(":").append(overrides.getOrDefault(name, def)).append(";\n");
    }

    // ── Nav ───────────────────────────────────────────────────────────────────

    private String buildNav(CucumberRun run) {
        // Static tab markup; the data-view values and navView arguments have to match the view
        // element ids written by the view builders (view-run, view-features, view-errors).
        StringBuilder sb = new StringBuilder();
        sb.append("""
                <nav class="navbar">
                  <span class="brand" onclick="navView('run')">dailypickle</span>
                  <div class="nav-tabs">
                    <button class="nav-tab active" data-view="run" onclick="navView('run')">Run</button>
                    <button class="nav-tab" data-view="features" onclick="navView('features')">Features</button>
                    <button class="nav-tab" data-view="errors" onclick="navView('errors')">Errors</button>
                  </div>
                  <div class="search-wrap" id="search-wrap">
                    <input id="search-input" class="search-input" type="search" placeholder="Search…"
                      autocomplete="off" oninput="onSearch(this.value)" onkeydown="onSearchKey(event)">
                    <div class="search-results" id="search-results"></div>
                  </div>
                """);
        // The metadata line starts with the generated timestamp and human-readable run duration,
        // separated by bullet entities.
        StringBuilder meta = new StringBuilder(Text.esc(run.generated()));
        meta.append(" &nbsp;&#8226;&nbsp; ").append(Text.humanDuration(run.durationMs()));
        // Each configured metadata entry is appended in the map's iteration order, with its
        // escaped value repeated in a title attribute so the full text is available on hover.
        for (Map.Entry<String, String> entry : config.metadata().entrySet()) {
            String value = Text.esc(entry.getValue());
            meta.append(" &nbsp;&#8226;&nbsp; ").append(Text.esc(entry.getKey()))
                .append(": <span class=\"nav-meta-val\" title=\"").append(value).append("\">")
                .append(value).append("</span>");
        }
        sb.append("  <div class=\"nav-meta\">%s</div>\n</nav>\n".formatted(meta));
        return sb.toString();
    }

    // ── Run view ──────────────────────────────────────────────────────────────

    private String buildRunView(CucumberRun run, List<Feature> features) {
        // Only this view carries the active class, so the Run view is the one visible when the
        // page loads, matching the active Run tab in the nav.
        StringBuilder sb = new StringBuilder();
        sb.append("<div id=\"view-run\" class=\"view active\">\n");
        sb.append(buildSummaryCards(run));
        sb.append("  <div class=\"two-col\">\n");
        sb.append(buildFailuresPanel(features));
        sb.append("    <div class=\"charts-col\">\n");
        // Canvases are left empty here; their ids (chart-scenarios, chart-share) are what the
        // report script uses to draw into them.
        sb.append("""
                      <div class="panel chart-panel" id="chart-panel-scenarios">
                        <div class="chart-panel-hdr">
                          <span class="chart-panel-title">Scenario status</span>
                          <div class="chart-ctrls">
                            <button class="chart-ctrl chart-ctrl-min" onclick="toggleChartMin('chart-panel-scenarios')" title="Collapse">&#8722;</button>
                            <button class="chart-ctrl" onclick="maximizeChart('scenarios')" title="Expand">&#9633;</button>
                          </div>
                        </div>
                        <div class="chart-wrap"><canvas id="chart-scenarios"></canvas></div>
                      </div>
                      <div class="panel chart-panel" id="chart-panel-share">
                        <div class="chart-panel-hdr">
                          <span class="chart-panel-title">Feature share</span>
                          <div class="chart-ctrls">
                            <button class="chart-ctrl chart-ctrl-min" onclick="toggleChartMin('chart-panel-share')" title="Collapse">&#8722;</button>
                            <button class="chart-ctrl" onclick="maximizeChart('share')" title="Expand">&#9633;</button>
                          </div>
                        </div>
                        <div class="chart-wrap"><canvas id="chart-share"></canvas></div>
                      </div>
                """);
        sb.append("    </div>\n  </div>\n</div>\n");
        return sb.toString();
    }

    /**
     * One card each for features, scenarios and steps, in that order.
     */
    private String buildSummaryCards(CucumberRun run) {
        return "  <div class=\"summary-cards\">\n"
                + summaryCard("Features", run.featureSummary())
                + summaryCard("Scenarios", run.scenarioSummary())
                + summaryCard("Steps", run.stepSummary())
                + "  </div>\n";
    }

    private String summaryCard(String label, CountSummary summary) {
        // Failures take precedence over pending, and everything else counts as pass. For example,
        // 0 failed with 2 pending gives card-pending, while undefined, ambiguous or skipped counts
        // alone still give card-pass.
        String accent = summary.failed() > 0 ? "fail" : summary.pending() > 0 ? "pending" : "pass";
        StringBuilder sb = new StringBuilder();
        sb.append(("""
                    <div class="card card-%s">
                      <div class="card-total">%d</div>
                      <div class="card-label">%s</div>
                      <div class="card-breakdown">
                """).formatted(accent, summary.total(), label));
        // Zero counts are omitted, so a card for an all-passing run shows only its passed line.
        if (summary.passed() > 0) {
            sb.append("        <span class=\"pass\">%d passed</span>\n".formatted(summary.passed()));
        }
        if (summary.failed() > 0) {
            sb.append("        <span class=\"fail\">%d failed</span>\n".formatted(summary.failed()));
        }
        if (summary.pending() > 0) {
            sb.append("        <span class=\"pending\">%d pending</span>\n".formatted(summary.pending()));
        }
        if (summary.skipped() > 0) {
            sb.append("        <span class=\"skipped\">%d skipped</span>\n".formatted(summary.skipped()));
        }
        if (summary.undefined() > 0) {
            sb.append("        <span class=\"undefined\">%d undefined</span>\n".formatted(summary.undefined()));
        }
        if (summary.ambiguous() > 0) {
            sb.append("        <span class=\"ambiguous\">%d ambiguous</span>\n".formatted(summary.ambiguous()));
        }
        sb.append("      </div>\n    </div>\n");
        return sb.toString();
    }

    /**
     * Lists only scenarios whose own status is FAILED or PENDING, in feature then scenario order;
     * undefined, ambiguous and skipped scenarios do not appear here.
     */
    private String buildFailuresPanel(List<Feature> features) {
        StringBuilder sb = new StringBuilder();
        sb.append("<div class=\"panel panel-scroll\">\n");
        sb.append("  <h2>Failures &amp; pending</h2>\n");
        boolean any = false;
        for (int fi = 0; fi < features.size(); fi++) {
            List<Scenario> scenarios = features.get(fi).scenarios();
            for (int si = 0; si < scenarios.size(); si++) {
                Scenario scenario = scenarios.get(si);
                if (scenario.status() == Status.FAILED || scenario.status() == Status.PENDING) {
                    any = true;
                    String statusCssClass = scenario.status() == Status.FAILED ? "fail" : "pending";
                    // The fi/si pair passed to navScenario is the same index pair used in the
                    // scenario-fi-si element ids written by writeGherkinScenario.
                    sb.append("""
                                  <div class="failure-link" onclick="navScenario(%d,%d)">
                                    <span class="badge badge-%s">%s</span>
                                    <div class="failure-text">
                                      <span class="failure-feature">%s</span>
                                      <span class="failure-scenario">%s</span>
                                    </div>
                                  </div>
                            """.formatted(fi, si, statusCssClass,
                            statusIcon(scenario.status()),
                            Text.esc(featureShortName(features.get(fi))),
                            Text.esc(scenario.name())));
                }
            }
        }
        // When nothing matched, a single all-passed message replaces the list.
        if (!any) {
            sb.append("      <div class=\"all-pass\">&#10003; All scenarios passed</div>\n");
        }
        sb.append("    </div>\n");
        return sb.toString();
    }

    // ── Features view ─────────────────────────────────────────────────────────

    private String buildFeaturesView(List<Feature> features) {
        // Sorted slowest first for the table only; the original list is left intact because
        // indices must still refer to the unsorted order.
        List<Feature> sorted = features.stream()
                .sorted(Comparator.comparingLong(Feature::durationMs).reversed())
                .toList();
        // Clamped to at least 1 so the bar-width division below cannot divide by zero when every
        // feature took 0 ms or the list is empty.
        long maxMs = Math.max(1, sorted.stream().mapToLong(Feature::durationMs).max().orElse(1));

        StringBuilder sb = new StringBuilder();
        sb.append("<div id=\"view-features\" class=\"view\">\n");
        sb.append("  <div class=\"panel\">\n    <table class=\"feat-table\">\n");
        sb.append("      <thead>\n        <tr>\n");
        sb.append("          <th>Features</th><th>Total</th><th>Avg&nbsp;/&nbsp;scenario</th><th></th>\n");
        sb.append("        </tr>\n      </thead>\n      <tbody>\n");
        for (Feature feature : sorted) {
            // Recovers the feature's position in the original list so navFeature opens the
            // matching view-feature element.
            int idx = features.indexOf(feature);
            // Integer average with a zero guard for features without scenarios; for example, 1000
            // ms over 3 scenarios shows 333 ms.
            long avgScenarioDurationMs = feature.scenarios().isEmpty()
                    ? 0
                    : feature.durationMs() / feature.scenarios().size();
            // Percentage of the slowest feature, truncated; for example, 300 ms against a 1200 ms
            // maximum gives width 25%, and the slowest feature always gets 100%.
            int barWidthPct = (int) (feature.durationMs() * 100 / maxMs);
            sb.append(("          <tr><td><a class=\"feat-link\" onclick=\"navFeature(%d)\">%s</a></td>"
                    + "<td class=\"num\">%dms</td><td class=\"num\">%dms</td>")
                    .formatted(idx, Text.esc(feature.name()), feature.durationMs(), avgScenarioDurationMs));
            sb.append(("<td><div class=\"bar-bg\"><div class=\"bar-fill\" style=\"width:%d%%\"></div></div></td>"
                    + "</tr>\n").formatted(barWidthPct));
        }
        sb.append("      </tbody>\n    </table>\n  </div>\n");
        sb.append(buildOutliersPanel(features));
        sb.append("""
                  <div class="panel">
                    <div class="chart-wrap"><canvas id="chart-features"></canvas></div>
                  </div>
                </div>
                """);
        return sb.toString();
    }

    /**
     * Flags scenarios that took at least twice their own feature's mean scenario duration, in
     * original feature and scenario order.
     */
    private String buildOutliersPanel(List<Feature> features) {
        StringBuilder sb = new StringBuilder();
        sb.append("<div class=\"panel\">\n  <h2>Outliers</h2>\n");
        boolean any = false;
        for (int fi = 0; fi < features.size(); fi++) {
            Feature feature = features.get(fi);
            if (!feature.scenarios().isEmpty()) {
                // The average can only be empty for an empty stream, which the enclosing emptiness
                // check already excludes.
                OptionalDouble optAvg = feature.scenarios().stream().mapToLong(Scenario::durationMs).average();
                if (!optAvg.isEmpty()) {
                    double featureAvgMs = optAvg.getAsDouble();
                    List<Scenario> scenarios = feature.scenarios();
                    for (int si = 0; si < scenarios.size(); si++) {
                        Scenario scenario = scenarios.get(si);
                        // Requiring a positive average keeps features whose scenarios all took 0
                        // ms from flagging every scenario, since 0 >= 0 * 2.
                        if (featureAvgMs > 0 && scenario.durationMs() >= featureAvgMs * 2) {
                            any = true;
                            // Rounded ratio to the average; for example, 250 ms against a 100 ms
                            // average is 2.5, which Math.round turns into 3.
                            long multiplier = Math.round(scenario.durationMs() / featureAvgMs);
                            sb.append("""
                                                  <div class="outlier-row" onclick="navScenario(%d,%d)"><span class="badge badge-pending">&#9651;</span><span class="outlier-label">%s &rsaquo; %s</span><span class="num">%dms</span><span class="muted">%d&#215; avg</span></div>
                                    """.formatted(fi, si,
                                    Text.esc(feature.name()), Text.esc(scenario.name()),
                                    scenario.durationMs(), multiplier));
                        }
                    }
                }
            }
        }
        // The message appears only when no scenario in any feature crossed the threshold.
        if (!any) {
            sb.append("    <div class=\"all-pass\">No outliers detected</div>\n");
        }
        sb.append("  </div>\n");
        return sb.toString();
    }

    // ── Feature view ──────────────────────────────────────────────────────────

    /**
     * Writes one feature to {@code w} as Gherkin with inline failure detail. External
     * attachments are streamed from disk, so memory stays bounded.
     */
    private void writeFeatureView(Writer w, Path reportDir, Feature feature, int featureIndex) throws IOException {
        // The header part (tags, name, description) is built in memory and written before the
        // scenarios are streamed, because scenarios may pull large attachments from disk.
        StringBuilder sb = new StringBuilder();
        sb.append("<div id=\"view-feature-%d\" class=\"view\">\n".formatted(featureIndex));
        sb.append("  <div class=\"gherkin-file\">\n");
        if (!feature.tags().isEmpty()) {
            sb.append("    <div class=\"gh-line\">");
            for (String tag : feature.tags()) {
                sb.append("<span class=\"gh-tag\">%s</span> ".formatted(Text.esc(tag)));
            }
            sb.append("</div>\n");
        }
        sb.append("    <div class=\"gh-line gh-feature-line\"><span class=\"gh-keyword\">Feature:</span> ");
        sb.append("<span class=\"gh-feature-name\">%s</span></div>\n".formatted(Text.esc(feature.name())));
        if (!feature.description().isBlank()) {
            // The -1 limit keeps trailing empty lines, so a description ending in a newline
            // renders a final blank line.
            for (String line : feature.description().split("\n", -1)) {
                sb.append("    <div class=\"gh-line gh-description\">  %s</div>\n".formatted(Text.esc(line)));
            }
        }
        sb.append("    <div class=\"gh-spacer gh-feature-gap\"></div>\n");
        w.write(sb.toString());

        List<Scenario> scenarios = feature.scenarios();
        // Tracks the last rule seen. A scenario without a rule does not reset it, so a sequence of
        // rule A, no rule, rule A prints the Rule header only once.
        String currentRule = null;
        for (int i = 0; i < scenarios.size(); i++) {
            Scenario scenario = scenarios.get(i);
            // Emit a Rule: header each time the rule group changes
            if (scenario.rule() != null && !scenario.rule().equals(currentRule)) {
                currentRule = scenario.rule();
                w.write("    <div class=\"gh-line gh-rule-line\">"
                        + "<span class=\"gh-keyword\">Rule:</span> "
                        + "<span class=\"gh-rule-name\">%s</span></div>\n".formatted(Text.esc(currentRule)));
            }
            // The index passed is the scenario's position within this feature, forming the
            // scenario-fi-si id that the other views navigate to.
            writeGherkinScenario(w, reportDir, scenario, featureIndex, i, scenario.rule() != null);
        }
        w.write("  </div>\n</div>\n");
    }

    /**
     * Renders a scenario tag as an anchor when a {@link ReportConfig#tagLinkUrl()
     * tag link} is configured and the tag contains a hyphen; any other tag is
     * rendered unlinked. The link appends the tag without any leading {@code @}.
     */
    private String renderScenarioTag(String tag) {
        // Only tags containing a hyphen are linked. For example, with a configured prefix,
        // "@ABC-12" links to prefix + "ABC-12", while "@smoke" stays a plain span.
        if (config.tagLinkUrl() != null && tag.indexOf('-') >= 0) {
            String ref = tag.startsWith("@") ? tag.substring(1) : tag;
            return "<a class=\"gh-tag\" href=\"" + Text.esc(config.tagLinkUrl() + ref)
                    + "\" target=\"_blank\" rel=\"noopener\">" + Text.esc(tag) + "</a> ";
        }
        return "<span class=\"gh-tag\">%s</span> ".formatted(Text.esc(tag));
    }

    private void writeGherkinScenario(Writer w, Path reportDir, Scenario scenario,
            int featureIndex, int scenarioIndex, boolean inRule) throws IOException {
        // The lower-cased enum name doubles as the badge CSS suffix, e.g. FAILED becomes
        // badge-failed.
        String statusCss = scenario.status().name().toLowerCase();
        // Anything other than PASSED counts here, so skipped, pending, undefined and ambiguous
        // scenarios also start expanded with a down chevron.
        boolean failed = scenario.status() != Status.PASSED;
        StringBuilder sb = new StringBuilder();
        sb.append(("    <div class=\"gh-scenario%s\" id=\"scenario-%d-%d\">\n")
                .formatted(inRule ? " in-rule" : "", featureIndex, scenarioIndex));
        if (!scenario.tags().isEmpty()) {
            sb.append("      <div class=\"gh-line\">");
            for (String tag : scenario.tags()) {
                sb.append(renderScenarioTag(tag));
            }
            sb.append("</div>\n");
        }
        sb.append(("""
                      <div class="gh-line gh-scenario-header" onclick="toggleScenario(this)">
                        <span class="gh-keyword">Scenario:</span>
                        <span class="gh-scenario-name">%s</span>
                        <span class="gh-status-line">
                          <span class="badge badge-%s">%s</span>
                          <span class="muted gh-dur">%dms</span>
                          <span class="gh-chevron">%s</span>
                        </span>
                      </div>
                """).formatted(Text.esc(scenario.name()), statusCss, statusIcon(scenario.status()),
                scenario.durationMs(), failed ? "&#9660;" : "&#9658;"));
        // Steps and attachments are written inside this container, and the closing text at the end
        // of the method closes it together with the scenario div.
        sb.append("      <div class=\"gh-steps%s\">\n".formatted(failed ? " expanded" : ""));
        w.write(sb.toString());

        // Scenario-level attachments are written before the first step.
        if (!scenario.attachments().isEmpty()) {
            writeAttachments(w, reportDir, scenario.attachments());
        }
        for (Step step : scenario.steps()) {
            writeGherkinStep(w, reportDir, step);
        }
        w.write("""
                      </div>
                    </div>
                    <div class="gh-spacer"></div>
                """);
    }

    /**
     * Builds the step row, table, doc string and error in memory, then streams the step's
     * attachments directly before closing the row div. The attachments therefore sit inside the
     * row after any error block.
     */
    private void writeGherkinStep(Writer w, Path reportDir, Step step) throws IOException {
        String statusCss = step.status().name().toLowerCase();
        StringBuilder sb = new StringBuilder();
        sb.append(("        <div class=\"gh-step-row\">\n"
                + "          <div class=\"gh-step-main\">\n"
                + "            <span class=\"badge badge-%s gh-step-badge\">%s</span>\n"
                + "            <span class=\"gh-step-keyword\">%s</span>"
                + "<span class=\"gh-step-text\">%s</span>"
                + "<span class=\"muted gh-dur\">%dms</span>\n"
                + "          </div>\n")
                .formatted(statusCss, statusIcon(step.status()),
                        Text.esc(step.keyword()), escGherkinStepText(step.name()),
                        step.durationMs()));
        if (step.dataTable() != null) {
            sb.append(buildGherkinTable(step.dataTable()));
        }
        if (step.docString() != null) {
            sb.append(buildGherkinDocString(step.docString()));
        }
        if (step.error() != null) {
            sb.append(buildStepError(step.error()));
        }
        w.write(sb.toString());
        if (!step.attachments().isEmpty()) {
            writeAttachments(w, reportDir, step.attachments());
        }
        w.write("        </div>\n");
    }

    /**
     * Renders a data table as pipe-separated text aligned to the widest cell in each column;
     * returns an empty string for a table without rows.
     */
    private String buildGherkinTable(DataTable table) {
        List<List<String>> rows = table.rows();
        if (rows.isEmpty()) {
            return "";
        }
        // The column count is the longest row, so ragged rows are padded with empty cells instead
        // of shifting columns.
        int cols = rows.stream().mapToInt(List::size).max().orElse(0);
        int[] widths = new int[cols];
        for (List<String> row : rows) {
            for (int col = 0; col < row.size(); col++) {
                // Widths are measured in Java chars before escaping, so padding aligns the visible
                // text rather than the entity-escaped markup.
                widths[col] = Math.max(widths[col], row.get(col).length());
            }
        }
        StringBuilder sb = new StringBuilder();
        sb.append("          <div class=\"gh-table-wrap\">\n");
        for (int rowIndex = 0; rowIndex < rows.size(); rowIndex++) {
            sb.append("            <div class=\"gh-table-row\">");
            List<String> row = rows.get(rowIndex);
            for (int col = 0; col < cols; col++) {
                // For example, rows ["a","bb"] and ["ccc"] give widths 3 and 2; the second row's
                // missing cell becomes "" padded with two spaces.
                String cell = col < row.size() ? row.get(col) : "";
                int pad = widths[col] - cell.length();
                sb.append("<span class=\"gh-table-sep\">| </span>");
                // The first row is styled as the header row.
                sb.append(("<span class=\"gh-table-cell%s\">%s%s</span>")
                        .formatted(rowIndex == 0 ? " gh-table-head" : "", Text.esc(cell), " ".repeat(pad)));
            }
            sb.append("<span class=\"gh-table-sep\"> |</span></div>\n");
        }
        sb.append("          </div>\n");
        return sb.toString();
    }

    private String buildGherkinDocString(DocString doc) {
        // The language derived from the media type sets both the Prism language class and the
        // pretty-printing applied before escaping.
        String lang = Text.docStringLanguage(doc.mediaType());
        // The media type label after the opening delimiter is shown only when one is present and
        // not blank.
        String mediaTypeSpan = doc.mediaType() != null && !doc.mediaType().isBlank()
                ? "<span class=\"gh-docstring-type\">%s</span>".formatted(Text.esc(doc.mediaType()))
                : "";
        return """
                  <div class="gh-docstring-wrap">
                    <span class="gh-docstring-delim">\"\"\"%s</span>
                    <pre class="gh-docstring language-%s"><code class="language-%s">%s</code></pre>
                    <span class="gh-docstring-delim">\"\"\"</span>
                  </div>
                """.formatted(mediaTypeSpan, lang, lang,
                Text.esc(Text.prettyPrint(doc.content(), lang)));
    }

    /**
     * Always shows the message; the collapsible stack trace block with its gutter is added only
     * for a non-blank trace.
     */
    private String buildStepError(StepError error) {
        StringBuilder sb = new StringBuilder();
        sb.append("          <div class=\"step-error\">\n");
        sb.append("            <span class=\"error-message\">%s</span>\n".formatted(Text.esc(error.message())));
        if (error.stackTrace() != null && !error.stackTrace().isBlank()) {
            sb.append("              <div class=\"stack-toggle\" onclick=\"toggleStack(this)\">&#9658; stack trace</div>\n");
            sb.append("              <div class=\"code-block\">\n");
            sb.append(GUTTER_HTML);
            sb.append("              <pre class=\"stack-trace\">%s</pre>\n".formatted(Text.esc(error.stackTrace())));
            sb.append("            </div>\n");
        }
        sb.append("          </div>\n");
        return sb.toString();
    }

    // ── Attachments ───────────────────────────────────────────────────────────

    /**
     * Renders one step's or scenario's attachments into {@code w}. The large segments
     * (embedded base64, text payloads, lazy {@code data-src} references) are emitted
     * directly; small interpolated fragments are built with {@code StringBuilder}.
     */
    private void writeAttachments(Writer w, Path reportDir,
                                  List<Attachment> attachments) throws IOException {
        // Attachments render in list order; inline ones are built as a string, while external ones
        // may stream from disk.
        w.write("          <div class=\"attachments\">\n");
        for (Attachment a : attachments) {
            if (!a.isExternal()) {
                w.write(buildInlineAttachment(a));
            } else {
                writeExternalAttachment(w, reportDir, a);
            }
        }
        w.write("          </div>\n");
    }

    /**
     * Builds the visible attachment label from {@code displayName()}. A named
     * attachment also shows its {@code mimeType}; the size is shown when known.
     */
    private static String attachmentLabel(Attachment a, String sizeText) {
        // A blank or null name counts as unnamed, in which case the MIME type is not repeated in
        // the label.
        boolean named = a.name() != null && !a.name().isBlank();
        StringBuilder meta = new StringBuilder();
        if (named) {
            meta.append(Text.esc(a.mimeType()));
        }
        // A null sizeText means no size is shown; inline attachments pass null.
        if (sizeText != null) {
            if (!meta.isEmpty()) {
                meta.append(" &#183; ");
            }
            meta.append(sizeText);
        }
        String label = Text.esc(a.displayName());
        // For example, a named JSON file with a size gives "name <span…>application/json ·
        // size</span>", while an unnamed one without a size gives only the escaped display name.
        return meta.isEmpty() ? label : label + " <span class=\"attachment-size\">" + meta + "</span>";
    }

    private String buildInlineAttachment(Attachment a) {
        StringBuilder sb = new StringBuilder();
        // The language is computed even for images but is only used in the text branch.
        String lang = Text.mimeToLanguage(a.mimeType());
        boolean isImage = isImageMime(a.mimeType());
        sb.append(("          <div class=\"attachment\">\n"
                + "            <div class=\"attachment-header\">\n"
                + "              <div class=\"attachment-toggle\" onclick=\"toggleAttachment(this)\">"
                + "<span class=\"att-arrow\">&#9658;</span> %s</div>\n")
                .formatted(attachmentLabel(a, null)));
        // The copy button is offered only for non-image content, which is shown as text.
        if (!isImage) {
            sb.append("            <button class=\"copy-btn\" onclick=\"copyAttachment(this)\"" +
                            " title=\"Copy to clipboard\">copy</button>\n");
        }
        sb.append("              </div>\n");
        if (isImage) {
            // The image payload is placed into the data URI as given, so inline image data is
            // expected to already be base64.
            sb.append(("            <div class=\"attachment-body\">\n"
                    + "              <img src=\"data:%s;base64,%s\" class=\"att-img\">\n"
                    + "            </div>\n")
                    .formatted(Text.esc(a.mimeType()), Text.esc(a.data())));
        } else {
            // Text payloads are decoded from base64 when possible; otherwise the original string
            // is shown.
            String decoded = decodeAttachment(a.data());
            sb.append("              <div class=\"code-block\">\n");
            sb.append(GUTTER_HTML);
            // The code element starts as language-none, and the optional data-lang attribute
            // carries the real language for highlighting in the browser.
            sb.append(("              <pre class=\"attachment-body language-none\">"
                    + "<code class=\"language-none\"%s>%s</code></pre>\n")
                    .formatted(dataLangAttr(lang), Text.esc(decoded)));
            sb.append("              </div>\n");
        }
        sb.append("            </div>\n");
        return sb.toString();
    }

    /**
     * Decides how to surface an external file: in lazy mode it is referenced by path;
     * otherwise an existing file under the report directory within the embed budget is
     * embedded (images and other
     * binaries as base64, text escaped, highlighted in the browser up to
     * {@link #MAX_CLIENT_BYTES} and while streaming beyond that), and anything else
     * falls back to a link.
     */
    private void writeExternalAttachment(Writer w, Path reportDir, Attachment a) throws IOException {
        if (lazy) {
            writeLazyAttachment(w, a);
            return;
        }
        // Both paths are made absolute and normalized so that "..", "." and absolute attachment
        // paths are compared on equal terms.
        Path base = reportDir.toAbsolutePath().normalize();
        Path file = base.resolve(a.path()).normalize();
        // An attachment is embedded only if it resolves inside the report directory, is an
        // existing regular file and declares a size within the limit. For example,
        // "../other/log.txt" normalizes outside the base and becomes a link instead.
        if (file.startsWith(base) && Files.isRegularFile(file) && a.sizeBytes() <= embedLimit) {
            // The image check runs before the text check, so a type such as image/svg+xml, which
            // would also match the text test via "xml", is embedded as an image.
            if (isImageMime(a.mimeType())) {
                w.write(("          <div class=\"attachment\">\n"
                        + "            <div class=\"attachment-header\">\n"
                        + "              <div class=\"attachment-toggle\" onclick=\"toggleAttachment(this)\">"
                        + "<span class=\"att-arrow\">&#9658;</span> %s</div>\n"
                        + "            </div>\n"
                        + "            <div class=\"attachment-body\">\n"
                        + "              <img src=\"data:%s;base64,")
                        .formatted(attachmentLabel(a, Text.humanSize(a.sizeBytes())), Text.esc(a.mimeType())));
                // The data URI is opened in the preceding write and closed in the next one, with
                // the base64 streamed in between so the file is never held in memory as a whole.
                writeBase64File(w, file);
                w.write("\" class=\"att-img\">\n              </div>\n            </div>\n");
            } else if (isTextMime(a.mimeType())) {
                String lang = Text.mimeToLanguage(a.mimeType());
                // A language of "none" means no highlighting at all, whatever the size.
                boolean pretty = !"none".equals(lang);
                w.write(("          <div class=\"attachment\">\n"
                        + "            <div class=\"attachment-header\">\n"
                        + "              <div class=\"attachment-toggle\" onclick=\"toggleAttachment(this)\">"
                        + "<span class=\"att-arrow\">&#9658;</span> %s</div>\n"
                        + "              <button class=\"copy-btn\" onclick=\"copyAttachment(this)\""
                        + " title=\"Copy to clipboard\">copy</button>\n"
                        + "            </div>\n"
                        + "            <div class=\"code-block\">\n")
                        .formatted(attachmentLabel(a, Text.humanSize(a.sizeBytes()))));
                // Highlightable files up to 1 MiB get a data-lang attribute and are highlighted in
                // the browser; larger highlightable files are highlighted here while streaming,
                // and then carry no data-lang so the browser does not highlight them again.
                boolean clientSide = pretty && a.sizeBytes() <= MAX_CLIENT_BYTES;
                // Gutter is a sibling of the pre, not a child.
                w.write(GUTTER_HTML);
                w.write("              <pre class=\"attachment-body language-none\">"
                        + "<code class=\"language-none\"%s>".formatted(
                                clientSide ? dataLangAttr(lang) : ""));
                if (pretty && !clientSide) {
                    writePrettyEscapedFile(w, file, lang);
                } else {
                    writeEscapedFile(w, file);
                }
                w.write("</code></pre>\n              </div>\n            </div>\n");
            } else {
                // The download name prefers the attachment's own name and falls back to the last
                // path segment.
                String downloadName = a.name() != null && !a.name().isBlank() ? a.name() : fileName(a.path());
                w.write(("          <div class=\"attachment\">\n"
                        + "            <div class=\"attachment-header\">\n"
                        + "              <a class=\"attachment-link\" download=\"%s\" href=\"data:%s;base64,")
                        .formatted(Text.esc(downloadName), Text.esc(a.mimeType())));
                writeBase64File(w, file);
                w.write("\">&#8599; %s</a>\n              </div>\n            </div>\n"
                        .formatted(attachmentLabel(a, Text.humanSize(a.sizeBytes()))));
            }
        } else {
            // Lazy mode is off here, so this covers files outside the report directory, missing or
            // non-regular files, and those over the embed limit.
            w.write(buildAttachmentLink(a));
        }
    }

    /**
     * Emits a placeholder referencing the attachment by {@code a.path()}, deferring
     * the load to the browser; text over {@link #MAX_CLIENT_BYTES} is shown plain.
     */
    private void writeLazyAttachment(Writer w, Attachment a) throws IOException {
        // The escaped path is used as given, relative to wherever the report is opened, since
        // nothing is read or resolved here.
        String path = Text.esc(a.path());
        String label = attachmentLabel(a, Text.humanSize(a.sizeBytes()));
        if (isImageMime(a.mimeType())) {
            w.write(("          <div class=\"attachment\">\n"
                    + "            <div class=\"attachment-header\">\n"
                    + "              <div class=\"attachment-toggle\" onclick=\"toggleAttachment(this)\">"
                    + "<span class=\"att-arrow\">&#9658;</span> %s</div>\n"
                    + "            </div>\n"
                    + "            <div class=\"attachment-body\">\n"
                    + "              <img src=\"%s\" loading=\"lazy\" class=\"att-img\">\n"
                    + "            </div>\n          </div>\n")
                    .formatted(label, path));
        } else if (isTextMime(a.mimeType())) {
            String lang = Text.mimeToLanguage(a.mimeType());
            // Unlike the embedded branch, oversized or unhighlightable text simply gets no
            // data-lang, because no server-side highlighting is possible without reading the file.
            boolean clientSide = !"none".equals(lang) && a.sizeBytes() <= MAX_CLIENT_BYTES;
            w.write(("          <div class=\"attachment\">\n"
                    + "            <div class=\"attachment-header\">\n"
                    + "              <div class=\"attachment-toggle\" onclick=\"toggleAttachment(this)\">"
                    + "<span class=\"att-arrow\">&#9658;</span> %s</div>\n"
                    + "              <button class=\"copy-btn\" onclick=\"copyAttachment(this)\""
                    + " title=\"Copy to clipboard\">copy</button>\n"
                    + "            </div>\n"
                    + "            <div class=\"code-block\">\n")
                    .formatted(label));
            // Gutter server-side; the code element carries data-src for the browser to load.
            w.write(GUTTER_HTML);
            w.write(("              <pre class=\"attachment-body language-none\">"
                    + "<code class=\"language-none\" data-src=\"%s\"%s></code></pre>\n")
                    .formatted(path,
                            clientSide ? " data-lang=\"" + lang + "\"" : ""));
            w.write("              </div>\n            </div>\n");
        } else {
            // Non-image, non-text attachments become a download link to the path, named like the
            // embedded download case.
            String downloadName = a.name() != null && !a.name().isBlank() ? a.name() : fileName(a.path());
            w.write(("          <div class=\"attachment\">\n"
                    + "            <div class=\"attachment-header\">\n"
                    + "              <a class=\"attachment-link\" download=\"%s\" href=\"%s\">"
                    + "&#8599; %s</a>\n"
                    + "            </div>\n"
                    + "          </div>\n")
                    .formatted(Text.esc(downloadName), path, label));
        }
    }

    /**
     * The fallback link points at the attachment path relative to the report and opens in a new
     * tab; the label still shows the declared size.
     */
    private String buildAttachmentLink(Attachment a) {
        return ("          <div class=\"attachment\">\n"
                + "            <div class=\"attachment-header\">\n"
                + "              <a class=\"attachment-link\" href=\"%s\" target=\"_blank\">"
                + "&#8599; %s</a>\n"
                + "            </div>\n"
                + "          </div>\n")
                .formatted(Text.esc(a.path()), attachmentLabel(a, Text.humanSize(a.sizeBytes())));
    }

    /**
     * Streams {@code file} as base64 into {@code w}, holding only a small fixed buffer.
     * The buffer is a multiple of 3 so no chunk but the last is padded, letting chunks
     * concatenate to the same result as one {@code encodeToString}.
     */
    private static void writeBase64File(Writer w, Path file) throws IOException {
        // A fresh encoder per call; the standard encoder emits no line breaks, so the streamed
        // output is one continuous base64 string.
        Base64.Encoder encoder = Base64.getEncoder();
        try (InputStream in = Files.newInputStream(file)) {
            // 196,608 bytes encode to exactly 262,144 characters with no padding.
            byte[] buf = new byte[3 * 64 * 1024]; // 192 KB, divisible by 3
            int n;
            // readNBytes keeps reading until the buffer is full or the stream ends, so only the
            // final chunk can be shorter. For example, a 196,609-byte file yields one full
            // unpadded chunk and then a 1-byte chunk ending in "==".
            while ((n = in.readNBytes(buf, 0, buf.length)) > 0) {
                // Full chunks are encoded straight from the buffer; only a short final chunk is
                // copied, because encodeToString encodes the whole array.
                byte[] chunk = n == buf.length ? buf : Arrays.copyOf(buf, n);
                w.write(encoder.encodeToString(chunk));
            }
        }
    }

    /**
     * Streams {@code file} as text for embedding in a {@code <pre><code>} block,
     * escaping HTML as it copies so memory stays bounded regardless of file size.
     */
    private static void writeEscapedFile(Writer w, Path file) throws IOException {
        // Reading goes through the unsynchronised buffered reader, and the loop ends when read
        // returns -1 at end of file.
        try (Reader r = newPayloadReader(file)) {
            char[] buf = new char[64 * 1024];
            // The escape buffer is reused for each chunk and cleared before use, so memory stays
            // at one chunk plus its escaped form.
            StringBuilder sb = new StringBuilder(buf.length + 64);
            int n;
            while ((n = r.read(buf)) > 0) {
                sb.setLength(0);
                for (int i = 0; i < n; i++) {
                    Text.escTo(sb, buf[i]);
                }
                w.append(sb);
            }
        }
    }

    /**
     * Syntax-highlights {@code file} while streaming via {@link Text#streamPretty},
     * HTML-escaping the text as it is emitted.
     */
    private static void writePrettyEscapedFile(Writer w, Path file, String lang) throws IOException {
        // The appendable escapes whatever streamPretty emits, so the highlighter's output text is
        // HTML-escaped on its way to the writer.
        try (Reader r = newPayloadReader(file)) {
            HtmlEscapingAppendable out = new HtmlEscapingAppendable(w);
            Text.streamPretty(r, out, lang);
            // Required: the appendable holds up to 64K characters until flushed, and without this
            // call the tail of the file would be lost. It flushes only its own buffer into the
            // writer, not the writer itself.
            out.flush();
        }
    }

    /** A buffered UTF-8 {@link Reader} over an attachment file. */
    private static Reader newPayloadReader(Path file) throws IOException {
        // Decodes as UTF-8, and the wrapper's close also closes the underlying decoder and file
        // stream.
        return new UnsyncBufferedReader(new InputStreamReader(
                Files.newInputStream(file), StandardCharsets.UTF_8));
    }

    /**
     * Unsynchronised reader with a 64 KB character buffer, avoiding the locking
     * that {@code BufferedReader} does on every single-char read.
     */
    private static final class UnsyncBufferedReader extends Reader {
        /**
         * pos is the next unread index in buf and end is the count of valid characters; pos >= end
         * means the buffer is drained.
         */
        private final Reader in;
        private final char[] buf = new char[64 * 1024];
        private int pos;
        private int end;

        UnsyncBufferedReader(Reader in) {
            this.in = in;
        }

        @Override
        public int read() throws IOException {
            if (pos >= end) {
                end = in.read(buf, 0, buf.length);
                pos = 0;
                if (end <= 0) {
                    return -1;
                }
            }
            return buf[pos++];
        }

        @Override
        public int read(char[] cbuf, int off, int len) throws IOException {
            if (pos >= end) {
                return in.read(cbuf, off, len);
            }
            int n = Math.min(len, end - pos);
            System.arraycopy(buf, pos, cbuf, off, n);
            pos += n;
            return n;
        }

        @Override
        public void close() throws IOException {
            in.close();
        }
    }

    /**
     * {@link Appendable} that HTML-escapes {@code & < > " '}, batching output through
     * a buffer that is written to the {@link Writer} whenever it fills and on
     * {@link #flush()}.
     */
    private static final class HtmlEscapingAppendable implements Appendable {
        private static final int FLUSH_AT = 64 * 1024;

        private final Writer w;
        /**
         * Sized FLUSH_AT + 8 because append only flushes after writing a character. The fill level
         * is at most FLUSH_AT - 1 before an append, and the longest entity adds 6 characters
         * ("&quot;"), so the peak is FLUSH_AT + 5. A longer entity would need more headroom.
         */
        private final char[] buf = new char[FLUSH_AT + 8]; // headroom for one entity
        private int len;

        HtmlEscapingAppendable(Writer w) {
            this.w = w;
        }

        @Override
        public Appendable append(char ch) throws IOException {
            switch (ch) {
                case '&' -> put("&amp;");
                case '<' -> put("&lt;");
                case '>' -> put("&gt;");
                case '"' -> put("&quot;");
                case '\'' -> put("&#39;");
                default -> buf[len++] = ch;
            }
            if (len >= FLUSH_AT) {
                flush();
            }
            return this;
        }

        /**
         * Writes the entity without a bounds check; the headroom on buf is what keeps this in
         * range.
         */
        private void put(String entity) {
            for (int i = 0; i < entity.length(); i++) {
                buf[len++] = entity.charAt(i);
            }
        }

        @Override
        public Appendable append(CharSequence csq) throws IOException {
            return append(csq, 0, csq.length());
        }

        @Override
        public Appendable append(CharSequence csq, int start, int end) throws IOException {
            // Each character passes through the single-char append, so escaping and flushing rules
            // apply to sequences too.
            for (int i = start; i < end; i++) {
                append(csq.charAt(i));
            }
            return this;
        }

        /**
         * Writes the buffered characters and resets the fill level; calling it on an empty buffer
         * writes nothing.
         */
        void flush() throws IOException {
            w.write(buf, 0, len);
            len = 0;
        }
    }

    /**
     * Splits on '/' only; a path without one, such as "report.png", is returned as is.
     */
    private static String fileName(String relativePath) {
        int slash = relativePath.lastIndexOf('/');
        return slash >= 0 ? relativePath.substring(slash + 1) : relativePath;
    }

    /**
     * Yields an attribute with a leading space, or an empty string for "none", so it can be
     * dropped straight into a tag.
     */
    private static String dataLangAttr(String lang) {
        return "none".equals(lang) ? "" : " data-lang=\"" + lang + "\"";
    }

    /**
     * Matches any text/ type plus types whose name contains one of the listed words, e.g.
     * application/vnd.api+json counts as text; a null type is treated as non-text.
     */
    private static boolean isTextMime(String mimeType) {
        if (mimeType == null) {
            return false;
        }
        String lower = mimeType.toLowerCase();
        return lower.startsWith("text/")
                || lower.contains("json") || lower.contains("xml")
                || lower.contains("html") || lower.contains("javascript")
                || lower.contains("yaml");
    }

    // ── Errors view ───────────────────────────────────────────────────────────

    /**
     * Groups step errors by their message string, preserving first-occurrence order.
     * Returns a map of {@code errorMessage → List<[featureIndex, scenarioIndex]>}.
     */
    private static Map<String, List<int[]>> collectErrors(List<Feature> features) {
        // Both maps keep insertion order, so messages appear in the Errors view and script data in
        // the order first encountered, scanning features, scenarios and steps.
        Map<String, List<int[]>> map = new LinkedHashMap<>();
        // Per message, the set of scenarios already recorded, so a scenario with several steps
        // failing with the same message is listed once.
        Map<String, Set<Long>> seen = new LinkedHashMap<>();

        for (int fi = 0; fi < features.size(); fi++) {
            List<Scenario> scenarios = features.get(fi).scenarios();
            for (int si = 0; si < scenarios.size(); si++) {
                for (Step step : scenarios.get(si).steps()) {
                    // Null or blank messages are left out of the grouping altogether.
                    if (step.error() != null && step.error().message() != null
                            && !step.error().message().isBlank()) {
                        String message = step.error().message();
                        // Packs the feature index into the high 32 bits and the scenario index
                        // into the low ones; for example, fi=2 and si=5 give 0x0000000200000005.
                        // Both indices are non-negative, so no sign bits leak between the halves.
                        long key = ((long) fi << 32) | si;
                        // add returns true only for a new pair, so the scenario list grows only on
                        // the first sighting of this message in that scenario.
                        if (seen.computeIfAbsent(message, ignoredKey -> new HashSet<>()).add(key)) {
                            map.computeIfAbsent(message, ignoredKey -> new ArrayList<>())
                               .add(new int[]{fi, si});
                        }
                    }
                }
            }
        }
        return map;
    }

    /**
     * Builds the Errors view: a chart at the top followed by a collapsible list of all
     * unique error messages with clickable scenario rows that navigate to the scenario
     * inside its Feature view.
     */
    private String buildErrorsView(List<Feature> features, Map<String, List<int[]>> errorMap) {
        StringBuilder sb = new StringBuilder();
        sb.append("<div id=\"view-errors\" class=\"view\">\n");

        // With no grouped errors, a single message panel is written and the view is closed here,
        // so no chart canvas exists in that case.
        if (errorMap.isEmpty()) {
            sb.append("  <div class=\"panel\"><div class=\"all-pass\">&#10003; No errors recorded</div></div>\n</div>\n");
            return sb.toString();
        }

        sb.append("  <div class=\"panel\" style=\"margin-bottom:12px\">\n");
        sb.append("    <div class=\"chart-wrap\" id=\"error-chart-wrap\"><canvas id=\"chart-errors\"></canvas></div>\n");
        sb.append("  </div>\n");

        // For example, one message reads "1 unique error" and three read "3 unique errors".
        int unique = errorMap.size();
        sb.append(("  <div class=\"panel panel-scroll\">\n"
                + "    <h2>%d unique error%s</h2>\n"
                + "    <div class=\"error-table\">\n").formatted(unique, unique == 1 ? "" : "s"));

        for (Map.Entry<String, List<int[]>> entry : errorMap.entrySet()) {
            List<int[]> scenarios = entry.getValue();
            // The escaped message appears both as the visible text and in the title attribute; the
            // badge counts distinct scenarios, not failing steps.
            sb.append(("      <div class=\"error-row\">\n"
                    + "        <div class=\"error-header\" onclick=\"toggleErrorDetail(this)\">\n"
                    + "          <span class=\"gh-chevron\">&#9658;</span>\n"
                    + "          <span class=\"error-msg\" title=\"%s\">%s</span>\n"
                    + "          <span class=\"badge badge-failed\">%d</span>\n"
                    + "        </div>\n"
                    + "        <div class=\"error-detail\">\n")
                    .formatted(Text.esc(entry.getKey()), Text.esc(entry.getKey()), scenarios.size()));
            for (int[] indexPair : scenarios) {
                int fi = indexPair[0];
                int si = indexPair[1];
                // Names are looked up again from the feature list using the stored indices, which
                // are valid because the map was built from this same list.
                sb.append("""
                                        <div class="error-scenario-row" onclick="navScenario(%d,%d)">
                                          <span class="error-feat-name">%s</span>
                                          <span class="error-scen-name">%s</span>
                                        </div>
                            """.formatted(fi, si,
                        Text.esc(features.get(fi).name()),
                        Text.esc(features.get(fi).scenarios().get(si).name())));
            }
            sb.append("          </div>\n        </div>\n");
        }

        sb.append("      </div>\n  </div>\n</div>\n");
        return sb.toString();
    }

    // ── Scripts ───────────────────────────────────────────────────────────────

    private String buildScripts(CucumberRun run, List<Feature> features, List<String> featureLabels,
            Map<String, List<int[]>> errors) {
        // Prism core has to come before its JSON language component, which registers into the
        // already loaded Prism object. The run data emitted by JsData sits between the
        // highlighting scripts and the chart and report scripts.
        return readResource("/prism.min.js") + "\n"
                + readResource("/prism-json.min.js") + "\n"
                + JsData.emit(run, features, featureLabels, errors)
                + readResource("/chart.min.js") + "\n"
                + readResource("/report.min.js");
    }

    // ── Data helpers ──────────────────────────────────────────────────────────

    private static String decodeAttachment(String base64Data) {
        // A null input also lands in the catch via trim and is returned unchanged as null.
        try {
            // Surrounding whitespace is trimmed first. Bytes that are not valid UTF-8 throw, so plain
            // text that merely looks like Base64 (a short word such as "test") is shown as is.
            byte[] bytes = Base64.getDecoder().decode(base64Data.trim());
            // newDecoder reports malformed input instead of substituting replacement characters,
            // so bytes that are not valid UTF-8 throw and fall into the catch.
            return StandardCharsets.UTF_8.newDecoder().decode(ByteBuffer.wrap(bytes)).toString();
        } catch (Exception e) {
            // Catches both the IllegalArgumentException for input that is not valid base64 and the
            // decoding exception, falling back to the original string.
            return base64Data;
        }
    }

    private static boolean isImageMime(String mimeType) {
        // Case-insensitive prefix check; a null type is not an image.
        return mimeType != null && mimeType.toLowerCase().startsWith("image/");
    }

    private static String featureShortName(Feature feature) {
        String uri = feature.uri();
        // For example, "features/login/sign_in.feature" gives "sign_in"; a URI without a slash is
        // used whole.
        int slash = uri.lastIndexOf('/');
        String file = slash >= 0 ? uri.substring(slash + 1) : uri;
        // Eight is the length of ".feature", which is stripped only when present.
        return file.endsWith(".feature") ? file.substring(0, file.length() - 8) : file;
    }

    private static String statusIcon(Status status) {
        // The switch covers every Status constant with no default, so adding a constant without a
        // case here fails compilation.
        return switch (status) {
            case PASSED -> "&#10003;";
            case FAILED -> "&#10007;";
            case PENDING -> "&#9711;";
            case SKIPPED -> "&#8212;";
            case UNDEFINED -> "?";
            case AMBIGUOUS -> "!";
        };
    }

    /**
     * Escapes a step name for display within the Gherkin view.
     * <ul>
     *   <li>Double-quoted strings  → {@code gh-string}</li>
     *   <li>Angle-bracket params   → {@code gh-param}</li>
     *   <li>All other text         → entity-escaped</li>
     * </ul>
     */
    private static String escGherkinStepText(String text) {
        // Scans left to right, wrapping a quoted span or an angle-bracket span as one unit and
        // escaping every other character individually.
        if (text == null) return "";
        StringBuilder sb = new StringBuilder();
        int i = 0;
        while (i < text.length()) {
            char ch = text.charAt(i);
            if (ch == '"') {
                // An unmatched quote finds no closing partner (-1 is not > i), so it falls through
                // and is escaped as an ordinary character.
                int end = text.indexOf('"', i + 1);
                if (end > i) {
                    sb.append("<span class=\"gh-string\">\"").append(Text.esc(text.substring(i + 1, end)))
                            .append("\"</span>");
                    i = end + 1;
                    continue;
                }
            }
            if (ch == '<') {
                int end = text.indexOf('>', i + 1);
                if (end > i) {
                    sb.append("<span class=\"gh-param\">&lt;").append(Text.esc(text.substring(i + 1, end)))
                            .append("&gt;</span>");
                    i = end + 1;
                    continue;
                }
            }
            // Characters outside recognised spans go through the same per-character escaping used
            // for streamed files.
            Text.escTo(sb, ch);
            i++;
        }
        return sb.toString();
    }

    private static String readResource(String path) {
        // Resources are looked up on this class's classpath from an absolute path.
        try (InputStream in = HtmlReportGenerator.class.getResourceAsStream(path)) {
            if (in == null) {
                // A missing resource yields a comment string rather than an exception, so the CSS
                // and script slots still render.
                return "/* resource not found: " + path + " */";
            }
            // The whole resource is read into memory and decoded as UTF-8.
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            return "/* failed to load " + path + ": " + e.getMessage() + " */";
        }
    }

    private static String buildFavicon() {
        try (InputStream in = HtmlReportGenerator.class.getResourceAsStream("/favicon.ico")) {
            // Returns an empty string when the icon is absent or unreadable, which keeps the
            // FAVICON value non-null for Map.of.
            if (in == null) return "";
            // The icon is inlined as a data URI, so the report needs no separate icon file.
            return "data:image/x-icon;base64,"
                + Base64.getEncoder().encodeToString(in.readAllBytes());
        } catch (IOException e) {
            return "";
        }
    }

}
