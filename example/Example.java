/*
 * Builds a small two-feature run in memory and writes it out with both the HTML and the Markdown
 * generators. One attachment is written to disk first so that its relative path resolves from the
 * report folder. The other two attachments are inline. The failing step carries a doc string, an
 * error and all three attachments, so one scenario shows most of what a report can render. A
 * ReportConfig sets the title, ordered metadata, one CSS variable, extra CSS and a base URL for
 * tag links.
 */
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import win.dailypickle.report.html.HtmlReportGenerator;
import win.dailypickle.report.html.ReportConfig;
import win.dailypickle.report.model.Attachment;
import win.dailypickle.report.model.CucumberRun;
import win.dailypickle.report.model.DataTable;
import win.dailypickle.report.model.DocString;
import win.dailypickle.report.model.Feature;
import win.dailypickle.report.model.Scenario;
import win.dailypickle.report.model.Status;
import win.dailypickle.report.model.Step;
import win.dailypickle.report.model.StepError;
import win.dailypickle.report.text.MdReportGenerator;

/** Builds a small Cucumber run by hand and writes report.html and report.md into the folder named. */
public class Example {

    public static void main(String[] args) throws Exception {
        // With no argument the report goes to a folder named example-report under the working
        // directory.
        Path out = Path.of(args.length > 0 ? args[0] : "example-report");
        // This also creates the output folder itself, which writeString below needs to exist.
        Files.createDirectories(out.resolve("attachments"));

        // An external file beside the report, referenced by its path relative to the report's folder.
        String json = "{\"id\":42,\"items\":[\"apple\",\"pear\"],\"paid\":false}";
        // The file sits under the output folder because an external attachment's path is resolved
        // relative to the report's folder.
        Files.writeString(out.resolve("attachments/order.json"), json, StandardCharsets.UTF_8);
        // A null data and a set path make isExternal true. The recorded size is the character
        // count, which matches the UTF-8 byte count only because this JSON is all ASCII.
        Attachment orderFile = new Attachment("order response", "application/json", null,
                "attachments/order.json", json.length());

        // This attachment is inline, with Base64 data and no path, so its size is left at 0.
        Attachment log = new Attachment("server log", "text/plain",
                Base64.getEncoder().encodeToString("GET /orders/42 -> 200\nPOST /pay -> 500".getBytes(StandardCharsets.UTF_8)),
                null, 0);
        // With no name and no path, displayName falls back to the MIME type, image/png.
        Attachment screenshot = new Attachment(null, "image/png", pngBase64(), null, 0);

        // Every step here passed, so Status.worst makes every scenario and the feature PASSED. The
        // scenario durations are 555, 120 and 100 ms, so the feature's duration is 775 ms.
        Feature login = new Feature("features/login.feature", "Login", "Users sign in with a password.",
                List.of("@auth"), List.of(
                new Scenario("Valid password", List.of("@smoke"), null, List.of(
                        new Step("Given ", "a user \"alice\"", Status.PASSED, 120, null, null, null, List.of()),
                        new Step("When ", "she signs in with <password>", Status.PASSED, 340, null, null, null, List.of()),
                        new Step("Then ", "she sees her orders", Status.PASSED, 95, null, null, null, List.of())),
                        List.of()),
                new Scenario("Remember me", List.of(), null, List.of(
                        new Step("Given ", "a signed-in user", Status.PASSED, 80, null, null, null, List.of()),
                        new Step("Then ", "the session lasts 30 days", Status.PASSED, 40, null, null, null, List.of())),
                        List.of()),
                new Scenario("Wrong password", List.of(), null, List.of(
                        new Step("When ", "she signs in with \"nope\"", Status.PASSED, 60, null, null, null, List.of()),
                        new Step("Then ", "she is asked again", Status.PASSED, 40, null, null, null, List.of())),
                        List.of())));

        // Pay by card is FAILED, its worst step. Pay by voucher is UNDEFINED, since UNDEFINED
        // ranks above SKIPPED and PASSED. The feature is therefore FAILED and its duration is 2040
        // + 60 = 2100 ms.
        Feature checkout = new Feature("features/checkout.feature", "Checkout", "", List.of("@shop"), List.of(
                new Scenario("Pay by card", List.of("@PAY-101", "@slow"), "Payments need a valid card", List.of(
                        new Step("Given ", "a basket with", Status.PASSED, 210, null,
                                new DataTable(List.of(List.of("item", "qty"), List.of("apple", "2"), List.of("pear", "1"))),
                                null, List.of()),
                        new Step("When ", "the order is sent", Status.FAILED, 1830,
                                new DocString("{\"card\":\"4111-1111\",\"amount\":12.5}", "application/json"),
                                null,
                                new StepError("expected status 200 but was 500",
                                        "java.lang.AssertionError: expected status 200 but was 500\n"
                                                + "\tat shop.PaySteps.sendOrder(PaySteps.java:42)\n"
                                                + "\tat shop.Runner.run(Runner.java:7)"),
                                List.of(orderFile, log, screenshot)),
                        new Step("Then ", "the payment succeeds", Status.SKIPPED, 0, null, null, null, List.of())),
                        List.of()),
                new Scenario("Pay by voucher", List.of(), "Payments need a valid card", List.of(
                        new Step("Given ", "a voucher \"SPRING\"", Status.PASSED, 60, null, null, null, List.of()),
                        new Step("When ", "the voucher is redeemed for", Status.UNDEFINED, 0, null,
                                new DataTable(List.of(List.of("code", "value"), List.of("SPRING", "100%"))),
                                null, List.of()),
                        new Step("Then ", "the total is 0", Status.SKIPPED, 0, null, null, null, List.of())),
                        List.of())));

        // The run's 3225 ms is stored as given rather than summed; its steps add up to 775 + 2100
        // = 2875 ms.
        CucumberRun run = new CucumberRun("2026-12-17 10:30", 3225, List.of(login, checkout));

        // A LinkedHashMap keeps Branch before Build, and ReportConfig copies it in that order,
        // whereas Map.of has no defined order.
        Map<String, String> metadata = new LinkedHashMap<>();
        metadata.put("Branch", "main");
        metadata.put("Build", "#128");
        // With this base URL, the hyphenated tag @PAY-101 should become a link to the base
        // followed by PAY-101, while @slow has no hyphen and stays plain.
        ReportConfig config = new ReportConfig("Shop acceptance tests", metadata,
                Map.of("--color-pass", "#16a34a"), ".brand { letter-spacing: 1px; }",
                "https://tracker.example.com/browse/");

        // The HTML generator also reads its embed-limit and lazy settings from system properties.
        new HtmlReportGenerator(config).generate(run, out.resolve("report.html"));
        new MdReportGenerator().generate(run, out.resolve("report.md"));
        System.out.println("Wrote " + out.resolve("report.html") + " and " + out.resolve("report.md"));
    }

    /** A small PNG drawn here, as a screenshot attachment would carry it. */
    private static String pngBase64() throws Exception {
        // This is a 120 by 60 RGB image with a dark background and a red circle 40 pixels across,
        // centred at (60, 30).
        BufferedImage image = new BufferedImage(120, 60, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(new Color(0x1e293b));
        g.fillRect(0, 0, 120, 60);
        g.setColor(new Color(0xef4444));
        g.fillOval(40, 10, 40, 40);
        // The drawing context is released before the image is encoded.
        g.dispose();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // PNG bytes go into memory and come back as Base64, the inline form Attachment data
        // expects.
        ImageIO.write(image, "png", bytes);
        return Base64.getEncoder().encodeToString(bytes.toByteArray());
    }
}
