package win.dailypickle.report.html;

import java.io.EOFException;
import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.io.Writer;
import java.util.Locale;

import win.dailypickle.report.shaded.gson.Strictness;
import win.dailypickle.report.shaded.gson.stream.JsonReader;
import win.dailypickle.report.shaded.gson.stream.JsonToken;
import win.dailypickle.report.shaded.gson.stream.JsonWriter;
import win.dailypickle.report.shaded.gson.stream.MalformedJsonException;

/** Text helpers shared by the HTML and Markdown reports. */
public final class Text {

    private Text() {
    }

    /** HTML-escapes {@code & < > " '}; null gives "". */
    public static String esc(String s) {
        if (s == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder(s.length() + 16);
        for (int i = 0; i < s.length(); i++) {
            escTo(sb, s.charAt(i));
        }
        return sb.toString();
    }

    public static void escTo(StringBuilder sb, char ch) {
        switch (ch) {
            case '&' -> sb.append("&amp;");
            case '<' -> sb.append("&lt;");
            case '>' -> sb.append("&gt;");
            case '"' -> sb.append("&quot;");
            case '\'' -> sb.append("&#39;");
            default -> sb.append(ch);
        }
    }

    /** For example 850ms, 12.4s, 3m 05s. */
    public static String humanDuration(long ms) {
        if (ms < 1000) {
            return ms + "ms";
        }
        if (ms < 60_000) {
            return String.format(Locale.ROOT, "%.1fs", ms / 1000.0);
        }
        long seconds = ms / 1000;
        return String.format(Locale.ROOT, "%dm %02ds", seconds / 60, seconds % 60);
    }

    /** For example 512 B, 1.5 KB, 2.0 MB. */
    public static String humanSize(long bytes) {
        if (bytes < 1024) {
            return bytes + " B";
        }
        String[] units = {"KB", "MB", "GB", "TB"};
        double size = bytes / 1024.0;
        int unit = 0;
        while (size >= 1024 && unit < units.length - 1) {
            size /= 1024;
            unit++;
        }
        return String.format(Locale.ROOT, "%.1f %s", size, units[unit]);
    }

    /** The highlighting language of an attachment: "json" for JSON types, else "none". */
    public static String mimeToLanguage(String mime) {
        // Only Prism's JSON grammar is loaded, so every other type is left plain.
        return mime != null && mime.toLowerCase(Locale.ROOT).contains("json") ? "json" : "none";
    }

    /** The highlighting language of a doc string's media type, such as "json" or "application/json". */
    public static String docStringLanguage(String mediaType) {
        return mimeToLanguage(mediaType);
    }

    /** JSON re-indented by two spaces; other languages, and text that is not valid JSON, unchanged. */
    public static String prettyPrint(String content, String lang) {
        if (content == null || !"json".equals(lang)) {
            return content;
        }
        StringBuilder out = new StringBuilder(content.length() + content.length() / 4);
        try {
            copyJson(new UnwrittenInput(new StringReader(content)), out);
        } catch (MalformedJsonException | EOFException | IllegalStateException e) {
            return content;
        } catch (IOException e) {
            throw new IllegalStateException(e); // a StringReader and a StringBuilder do no I/O
        }
        return out.toString();
    }

    /**
     * Writes what {@link #prettyPrint} gives, token by token, so that a large file never sits in
     * memory; other languages are copied as they are. Where the JSON turns out malformed, what is
     * re-indented so far stays, and the input from the end of the last token written follows it on
     * a new line, as it is.
     */
    public static void streamPretty(Reader in, Appendable out, String lang) throws IOException {
        if ("json".equals(lang)) {
            UnwrittenInput tracked = new UnwrittenInput(in);
            try {
                copyJson(tracked, out);
                return;
            } catch (MalformedJsonException | EOFException | IllegalStateException e) {
                out.append('\n').append(tracked.unwritten);
            }
        }
        int ch;
        while ((ch = in.read()) >= 0) {
            out.append((char) ch);
        }
    }

    /** Copies one JSON document from {@code in} to {@code out}, indented by two spaces. */
    private static void copyJson(UnwrittenInput in, Appendable out) throws IOException {
        JsonReader reader = new JsonReader(in);
        reader.setStrictness(Strictness.STRICT);
        JsonWriter writer = new JsonWriter(asWriter(out));
        writer.setIndent("  ");
        int depth = 0;
        do {
            JsonToken token = reader.peek();
            switch (token) {
                case BEGIN_ARRAY -> {
                    reader.beginArray();
                    writer.beginArray();
                    depth++;
                }
                case END_ARRAY -> {
                    reader.endArray();
                    writer.endArray();
                    depth--;
                }
                case BEGIN_OBJECT -> {
                    reader.beginObject();
                    writer.beginObject();
                    depth++;
                }
                case END_OBJECT -> {
                    reader.endObject();
                    writer.endObject();
                    depth--;
                }
                case NAME -> writer.name(reader.nextName());
                case STRING -> writer.value(reader.nextString());
                // A number keeps the digits it was written with.
                case NUMBER -> writer.jsonValue(reader.nextString());
                case BOOLEAN -> writer.value(reader.nextBoolean());
                case NULL -> {
                    reader.nextNull();
                    writer.nullValue();
                }
            }
            // The writer holds a name back until its value comes, so a name is not yet written.
            if (token != JsonToken.NAME) {
                in.written(token == JsonToken.NUMBER || token == JsonToken.BOOLEAN || token == JsonToken.NULL);
            }
        } while (depth > 0);
        // A strict reader rejects anything after the one value here.
        if (reader.peek() != JsonToken.END_DOCUMENT) {
            throw new MalformedJsonException("more than one JSON value");
        }
        writer.flush();
    }

    /**
     * Hands the parser one character at a time, so that it reads no further than a token needs,
     * and keeps the characters read since the last token that was written.
     */
    private static final class UnwrittenInput extends Reader {
        private final Reader in;
        private final StringBuilder unwritten = new StringBuilder();
        private boolean ended;

        UnwrittenInput(Reader in) {
            this.in = in;
        }

        @Override
        public int read(char[] cbuf, int off, int len) throws IOException {
            if (len == 0) {
                return 0;
            }
            int ch = in.read();
            if (ch < 0) {
                ended = true;
                return -1;
            }
            cbuf[off] = (char) ch;
            unwritten.append((char) ch);
            return 1;
        }

        /**
         * Forgets what the last token was read from. The parser finds the end of a number or a
         * literal by reading the character after it, which belongs to what comes next.
         */
        void written(boolean readPastEnd) {
            int keep = readPastEnd && !ended && !unwritten.isEmpty() ? 1 : 0;
            unwritten.delete(0, unwritten.length() - keep);
        }

        @Override
        public void close() throws IOException {
            in.close();
        }
    }

    private static Writer asWriter(Appendable out) {
        if (out instanceof Writer writer) {
            return writer;
        }
        return new Writer() {
            @Override
            public void write(char[] cbuf, int off, int len) throws IOException {
                for (int i = off; i < off + len; i++) {
                    out.append(cbuf[i]);
                }
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        };
    }
}
