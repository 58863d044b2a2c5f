/*
 * Checks the JavaScript data block that JsData.emit builds from a run. The block is a single var
 * assignment whose JSON body must parse back to the original text. It carries scenario counts,
 * per-feature durations, error groups and search entries. It must hold no literal close-script
 * tag, even when feature, scenario or error names contain one in either case.
 */
package win.dailypickle.report.html;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static win.dailypickle.report.Runs.failing;
import static win.dailypickle.report.Runs.feature;
import static win.dailypickle.report.Runs.run;
import static win.dailypickle.report.Runs.scenario;
import static win.dailypickle.report.Runs.step;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import win.dailypickle.report.model.CucumberRun;
import win.dailypickle.report.model.Status;
import win.dailypickle.report.shaded.gson.JsonObject;
import win.dailypickle.report.shaded.gson.JsonParser;

class JsDataTest {

    @Test
    void emitsParseableDataThatCannotCloseTheScript() {
        CucumberRun run = run(
                feature("a/login.feature", "</script><b>Login", scenario("ok", step("x", Status.PASSED, 30))),
                feature("cart.feature", "Cart",
                        scenario("s1", failing("y", "second")),
                        scenario("</SCRIPT> s2", failing("z", "first"))));
        // Messages map to lists of int pairs, and the emitted count for a message is asserted to
        // equal the number of pairs listed under it, 2 for the second entry. LinkedHashMap keeps
        // insertion order, which is why that entry is expected at errors index 1.
        Map<String, List<int[]>> errors = new LinkedHashMap<>();
        errors.put("second", List.of(new int[] {1, 0}));
        errors.put("first </script>", List.of(new int[] {1, 1}, new int[] {1, 0}));

        String js = JsData.emit(run, run.features(), List.of("login", "cart"), errors);

        // Lowercasing also catches the upper-case tag in the scenario name. A literal close tag
        // would end an inline script element early.
        assertFalse(js.toLowerCase().contains("</script"));
        assertTrue(js.startsWith("var REPORT_DATA = ") && js.endsWith(";\n"));
        // The first '=' follows the asserted prefix and the last ';' is the terminator, so the
        // slice between them is the bare JSON.
        JsonObject data = JsonParser.parseString(js.substring(js.indexOf('=') + 1, js.lastIndexOf(';')))
                .getAsJsonObject();
        assertEquals(1, data.getAsJsonObject("scenarioStatus").get("passed").getAsInt());
        assertEquals(2, data.getAsJsonObject("scenarioStatus").get("failed").getAsInt());
        assertEquals("[\"login\",\"cart\"]", data.getAsJsonObject("featureShare").get("labels").toString());
        // Durations follow the order of the labels, and login's 30 comes from its single step.
        assertEquals("[30,20]", data.getAsJsonObject("featureShare").get("durations").toString());
        assertEquals(2, data.getAsJsonArray("features").get(1).getAsJsonObject()
                .getAsJsonObject("scenarios").get("failed").getAsInt());
        assertEquals("first </script>", data.getAsJsonArray("errors").get(1).getAsJsonObject().get("message").getAsString());
        assertEquals(2, data.getAsJsonArray("errors").get(1).getAsJsonObject().get("count").getAsInt());
        // Index 4 is asserted to be the last scenario, with f and s as zero-based positions:
        // second feature, second scenario.
        JsonObject lastHit = data.getAsJsonArray("search").get(4).getAsJsonObject();
        assertEquals("</SCRIPT> s2 1 1", lastHit.get("name").getAsString() + " "
                + lastHit.get("f").getAsInt() + " " + lastHit.get("s").getAsInt());
    }
}
