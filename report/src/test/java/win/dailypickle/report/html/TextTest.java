/*
 * Exercises the text helpers used by the HTML report: JSON reindenting through both the
 * whole-string and the streaming entry point, language detection from MIME types, HTML escaping,
 * and readable durations and sizes. For valid input, both JSON paths must give identical output.
 * Text that is not exactly one complete JSON value comes back untouched, and so does any input
 * under the "none" language.
 */
package win.dailypickle.report.html;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.IOException;
import java.io.StringReader;

import org.junit.jupiter.api.Test;

class TextTest {

    private static final String JSON = "{\"a\":[1,2.50,{\"b\":null}],\"c\":\"x<y\",\"d\":true,\"e\":{}}";
    /**
     * The expected form uses a two-space indent and keeps numbers as written (2.50, not 2.5). The
     * less-than sign is left unescaped, and an empty object stays on one line.
     */
    private static final String PRETTY = """
            {
              "a": [
                1,
                2.50,
                {
                  "b": null
                }
              ],
              "c": "x<y",
              "d": true,
              "e": {}
            }""";

    private static String stream(String content, String lang) throws IOException {
        StringBuilder out = new StringBuilder();
        Text.streamPretty(new StringReader(content), out, lang);
        return out.toString();
    }

    @Test
    void validJsonIsReindentedTheSameWayWhetherStreamedOrNot() throws IOException {
        assertEquals(PRETTY, Text.prettyPrint(JSON, "json"));
        assertEquals(PRETTY, stream(JSON, "json"));
        // A lone string is a valid JSON value, and the whitespace around it is dropped.
        assertEquals("\"only a string\"", Text.prettyPrint(" \"only a string\" ", "json"));
    }

    @Test
    void textThatIsNotJsonComesBackUnchanged() throws IOException {
        // The cases are: no JSON, an unclosed object, two top-level values, empty input and
        // unquoted keys.
        for (String notJson : new String[] {"plain words", "{\"a\":1", "{\"a\":1} {\"b\":2}", "", "{a:1}"}) {
            assertEquals(notJson, Text.prettyPrint(notJson, "json"));
        }
        assertEquals(JSON, Text.prettyPrint(JSON, "none"));
        assertEquals(JSON, stream(JSON, "none"));
    }

    @Test
    void malformedJsonWhileStreamingKeepsTheRestAndDoesNotThrow() throws IOException {
        // Streaming cannot take back what it has already written. On bad input it keeps the
        // formatted prefix and copies the rest of the input as-is, and a truncated array ends
        // without a closing bracket.
        assertEquals("{\n  \"a\": 1\n \"b\" oops}", stream("{\"a\":1 \"b\" oops}", "json"));
        assertEquals("{\n\"a\": oops, \"b\": 2}", stream("{\"a\": oops, \"b\": 2}", "json"));
        assertEquals("[\n  1,\n  2\n", stream("[1, 2", "json"));
    }

    @Test
    void languagesSizesAndDurations() {
        // The "+JSON" suffix still maps to json regardless of case, while null maps to none.
        assertEquals("json", Text.mimeToLanguage("application/vnd.api+JSON"));
        assertEquals("none", Text.mimeToLanguage("text/xml"));
        assertEquals("none", Text.mimeToLanguage(null));
        assertEquals("json", Text.docStringLanguage("json"));
        assertEquals("&lt;a href=&quot;x&quot;&gt;&amp;&#39;", Text.esc("<a href=\"x\">&'"));
        assertEquals("", Text.esc(null));
        // 185000 ms is 185 s, printed as 3m 05s with the seconds padded to two digits. Sizes
        // divide by 1024, so 1536 bytes gives 1.5 KB.
        assertEquals("850ms / 12.4s / 3m 05s", String.join(" / ",
                Text.humanDuration(850), Text.humanDuration(12_400), Text.humanDuration(185_000)));
        assertEquals("512 B / 1.5 KB / 2.0 MB", String.join(" / ",
                Text.humanSize(512), Text.humanSize(1536), Text.humanSize(2 * 1024 * 1024)));
    }
}
