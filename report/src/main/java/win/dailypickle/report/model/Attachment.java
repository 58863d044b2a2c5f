package win.dailypickle.report.model;

/**
 * Something a step or a hook attached: inline when {@code path} is null, external otherwise.
 *
 * @param data      the inline content, Base64 or plain text; null for an external file
 * @param path      the external file, relative to the report's folder
 * @param sizeBytes the external file's size as recorded
 */
public record Attachment(String name, String mimeType, String data, String path, long sizeBytes) {

    public boolean isExternal() {
        return path != null;
    }

    /** The name when set, else the file name of the path, else the MIME type. */
    public String displayName() {
        if (name != null && !name.isBlank()) {
            return name;
        }
        if (path != null) {
            return path.substring(path.lastIndexOf('/') + 1);
        }
        return mimeType;
    }
}
