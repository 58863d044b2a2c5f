package win.dailypickle.report.html;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static win.dailypickle.report.Runs.failing;
import static win.dailypickle.report.Runs.feature;
import static win.dailypickle.report.Runs.run;
import static win.dailypickle.report.Runs.scenario;
import static win.dailypickle.report.Runs.step;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import win.dailypickle.report.model.Attachment;
import win.dailypickle.report.model.CucumberRun;
import win.dailypickle.report.model.Feature;
import win.dailypickle.report.model.Scenario;
import win.dailypickle.report.model.Status;

class HtmlReportGeneratorTest {

    @TempDir
    Path dir;

    private static final ReportConfig PLAIN = new ReportConfig("Report", Map.of(), Map.of(), null, null);

    private static CucumberRun sampleRun() {
        Scenario broken = new Scenario("broken <b>", List.of("@JIRA-12", "@smoke"), "R1",
                List.of(failing("it works", "boom")), List.of());
        Feature login = new Feature("features/login.feature", "Login <&>", "Line 1\nLine 2", List.of("@web"),
                List.of(scenario("ok", step("a", Status.PASSED, 100)),
                        scenario("slow", step("b", Status.PASSED, 1000)),
                        broken));
        Feature cart = feature("cart.feature", "Cart",
                scenario("pend", step("c", Status.PENDING, 5)),
                scenario("also broken", step("d", Status.PASSED, 1), failing("e", "boom"), failing("f", "boom")));
        return run(login, cart);
    }

    private String generate(ReportConfig config, CucumberRun run) throws IOException {
        Path out = dir.resolve("out/report.html");
        new HtmlReportGenerator(config).generate(run, out);
        return Files.readString(out);
    }

    @Test
    void reportHasEveryViewTheFailuresErrorsAndOutliers() throws IOException {
        String html = generate(PLAIN, sampleRun());

        for (String view : List.of("view-run", "view-features", "view-errors", "view-feature-0", "view-feature-1")) {
            assertTrue(html.contains("id=\"" + view + "\""), view);
        }
        assertTrue(html.contains("<div class=\"failure-link\" onclick=\"navScenario(0,2)\">"));
        assertTrue(html.contains("<div class=\"failure-link\" onclick=\"navScenario(1,0)\">"));
        assertTrue(html.contains("<span class=\"failure-feature\">login</span>"));
        assertTrue(html.contains("<h2>1 unique error</h2>"));
        assertTrue(html.contains("<span class=\"badge badge-failed\">2</span>"));
        assertTrue(html.contains("<div class=\"outlier-row\" onclick=\"navScenario(0,1)\">"));
        assertTrue(html.contains("<span class=\"gh-rule-name\">R1</span>"));
        assertTrue(html.contains("Login &lt;&amp;&gt;") && html.contains("broken &lt;b&gt;"));
        assertFalse(html.contains("broken <b>"));
        // The page shell, styles and all four scripts are inline.
        assertFalse(html.contains("{{") || html.contains("resource not found"));
        assertTrue(html.contains(".view.active") && html.contains("var REPORT_DATA = ")
                && html.contains("Chart.js v4.4.1") && html.contains("Prism.languages.json")
                && html.contains("function navScenario"));
    }

    @Test
    void reportConfigSetsTitleMetadataCssAndTagLinks() throws IOException {
        Map<String, String> metadata = new LinkedHashMap<>();
        metadata.put("Zeta", "z%s");
        metadata.put("Alpha", "<a>");
        ReportConfig config = new ReportConfig("Nightly <run>", metadata, Map.of("--color-pass", "#123456"),
                ".brand{color:red}", "https://t.example/browse/");
        String html = generate(config, sampleRun());

        assertTrue(html.contains("<title>Nightly &lt;run&gt;</title>"));
        assertTrue(html.indexOf("Zeta: <span class=\"nav-meta-val\" title=\"z%s\">z%s</span>")
                < html.indexOf("Alpha: <span class=\"nav-meta-val\" title=\"&lt;a&gt;\">&lt;a&gt;</span>"));
        assertTrue(html.contains("--color-pass:#123456;") && html.contains("--color-fail:#ef4444;"));
        assertTrue(html.indexOf(".brand{color:red}") > html.indexOf(".view.active"));
        assertTrue(html.contains("<a class=\"gh-tag\" href=\"https://t.example/browse/JIRA-12\""));
        assertTrue(html.contains("<span class=\"gh-tag\">@smoke</span>"));
    }

    private Attachment external(String path, String mime, String content) throws IOException {
        Path file = dir.resolve("out").resolve(path).normalize();
        Files.createDirectories(file.getParent());
        Files.writeString(file, content);
        return new Attachment(null, mime, null, path, content.length());
    }

    private static CucumberRun withAttachments(Attachment... attachments) {
        return run(feature("a.feature", "A", scenario("s", failing("x", "boom", attachments))));
    }

    @Test
    void attachmentsAreInlinedEmbeddedOrLinked() throws IOException {
        String bigJson = "{\"k\":\"" + "x".repeat(1024 * 1024) + "\"}";
        CucumberRun run = withAttachments(
                new Attachment("note", "text/plain",
                        Base64.getEncoder().encodeToString("inline <text>".getBytes(StandardCharsets.UTF_8)), null, 0),
                new Attachment(null, "image/png", "iVBORw0", null, 0),
                external("a/log.txt", "text/plain", "<hello>"),
                external("a/small.json", "application/json", "{\"a\":1}"),
                external("a/big.json", "application/json", bigJson),
                external("a/pic.png", "image/png", "\u0001\u0002\u0003"),
                external("a/data.bin", "application/octet-stream", "\u0001\u0002\u0003"),
                external("../outside.txt", "text/plain", "secret"));
        String html = generate(PLAIN, run);

        assertTrue(html.contains("note <span class=\"attachment-size\">text/plain</span>"));
        assertTrue(html.contains(">inline &lt;text&gt;</code>"));
        assertTrue(html.contains("<img src=\"data:image/png;base64,iVBORw0\""));
        assertTrue(html.contains("<code class=\"language-none\">&lt;hello&gt;</code>"));
        assertTrue(html.contains("<code class=\"language-none\" data-lang=\"json\">{&quot;a&quot;:1}</code>"));
        // Over 1 MiB, JSON is pretty-printed while it streams, with no highlighting left to the browser.
        assertTrue(html.contains("<code class=\"language-none\">{\n  &quot;k&quot;: &quot;xxx"));
        assertTrue(html.contains("<img src=\"data:image/png;base64,AQID\""));
        assertTrue(html.contains("download=\"data.bin\" href=\"data:application/octet-stream;base64,AQID\""));
        assertTrue(html.contains("<a class=\"attachment-link\" href=\"../outside.txt\" target=\"_blank\">"));
        assertFalse(html.contains("secret"));
    }

    @Test
    void embedLimitAndLazyModeLinkInsteadOfEmbedding() throws IOException {
        CucumberRun run = withAttachments(
                external("a/d.json", "application/json", "{\"a\":1}"),
                external("a/pic.png", "image/png", "png bytes"),
                external("a/log.txt", "text/plain", "hello world"));
        String oldLimit = System.setProperty(HtmlReportGenerator.EMBED_LIMIT_PROPERTY, "5");
        String linked;
        String lazy;
        try {
            linked = generate(PLAIN, run);
            String oldLazy = System.setProperty(HtmlReportGenerator.LAZY_PROPERTY, "true");
            try {
                lazy = generate(PLAIN, run);
            } finally {
                restore(HtmlReportGenerator.LAZY_PROPERTY, oldLazy);
            }
        } finally {
            restore(HtmlReportGenerator.EMBED_LIMIT_PROPERTY, oldLimit);
        }

        assertTrue(linked.contains("<a class=\"attachment-link\" href=\"a/d.json\""));
        assertTrue(linked.contains("<a class=\"attachment-link\" href=\"a/pic.png\""));
        assertTrue(linked.contains("<a class=\"attachment-link\" href=\"a/log.txt\""));
        assertTrue(lazy.contains("<code class=\"language-none\" data-src=\"a/d.json\" data-lang=\"json\"></code>"));
        assertTrue(lazy.contains("<code class=\"language-none\" data-src=\"a/log.txt\"></code>"));
        assertTrue(lazy.contains("<img src=\"a/pic.png\" loading=\"lazy\""));
        assertFalse(lazy.contains("hello world") || lazy.contains("base64,cG5n"));
    }

    private static void restore(String key, String old) {
        if (old == null) {
            System.clearProperty(key);
        } else {
            System.setProperty(key, old);
        }
    }
}
