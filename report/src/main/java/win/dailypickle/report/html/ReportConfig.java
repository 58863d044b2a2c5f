package win.dailypickle.report.html;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * What a caller sets about the HTML report.
 *
 * @param title        the page title
 * @param metadata     label and value pairs shown in the nav bar, in the map's order
 * @param cssVariables overrides of the report's CSS variables, such as {@code --color-pass}
 * @param extraCss     CSS added after the report's own, or null
 * @param tagLinkUrl   the URL that hyphenated scenario tags are appended to, or null for no links
 */
public record ReportConfig(String title, Map<String, String> metadata, Map<String, String> cssVariables,
                           String extraCss, String tagLinkUrl) {

    public ReportConfig {
        metadata = Collections.unmodifiableMap(new LinkedHashMap<>(metadata));
        cssVariables = Map.copyOf(cssVariables);
    }
}
