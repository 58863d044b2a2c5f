package win.dailypickle.report.html;

/** Reads the report's settings from system properties. */
final class ReportProperties {

    private ReportProperties() {
    }

    /** The property as a long; {@code def} when it is unset or does not parse. */
    static long getLong(String key, long def) {
        String value = System.getProperty(key);
        if (value == null) {
            return def;
        }
        try {
            return Long.parseLong(value.trim());
        } catch (NumberFormatException e) {
            return def;
        }
    }

    /** True only when the property is set to "true", in any case. */
    static boolean getBoolean(String key) {
        return Boolean.parseBoolean(System.getProperty(key));
    }
}
