/*
 * Part of the stand-in for the cloud drive service and its sign-in, written for tests and runs,
 * not the real service: finds the uploaded file in a multipart/form-data body as Apache httpmime
 * writes it (boundary from the Content-Type, part headers, raw bytes up to CRLF--boundary).
 */
package cloudstub;

import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class Multipart {

    private static final Pattern BOUNDARY = Pattern.compile("(?i)boundary=(?:\"([^\"]*)\"|([^;\\s]+))");
    private static final Pattern NAME = Pattern.compile("(?i)(?:^|;)\\s*name=\"([^\"]*)\"");
    private static final Pattern FILENAME = Pattern.compile("(?i)(?:^|;)\\s*filename=\"([^\"]*)\"");

    /** The file part: its filename and its byte range in the body. */
    final String filename;
    final int start;
    final int end;

    private Multipart(String filename, int start, int end) {
        this.filename = filename;
        this.start = start;
        this.end = end;
    }

    /** The part named "file", else the first part with a filename; null when there is none. */
    static Multipart filePart(byte[] body, String contentType) {
        String type = contentType == null ? "" : contentType;
        Matcher bm = BOUNDARY.matcher(type);
        if (!type.regionMatches(true, 0, "multipart/", 0, 10) || !bm.find()) {
            return null;
        }
        String boundary = bm.group(1) != null ? bm.group(1) : bm.group(2);
        byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] next = ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        Multipart first = null;
        for (int pos = indexOf(body, delim, 0); pos >= 0; ) {
            int h = pos + delim.length;
            int headersEnd = indexOf(body, new byte[] {'\r', '\n', '\r', '\n'}, h);
            int end = headersEnd < 0 ? -1 : indexOf(body, next, headersEnd + 4);
            if (end < 0 || body[h] == '-' && body[h + 1] == '-') {
                break; // the closing delimiter, or a cut body
            }
            String name = null;
            String filename = null;
            for (String line : new String(body, h, headersEnd - h, StandardCharsets.UTF_8).split("\r\n")) {
                if (line.regionMatches(true, 0, "Content-Disposition:", 0, 20)) {
                    Matcher m = NAME.matcher(line.substring(20));
                    name = m.find() ? m.group(1) : null;
                    m = FILENAME.matcher(line.substring(20));
                    filename = m.find() ? m.group(1) : null;
                }
            }
            if (filename != null) {
                Multipart part = new Multipart(filename, headersEnd + 4, end);
                if ("file".equals(name)) {
                    return part;
                }
                first = first == null ? part : first;
            }
            pos = end + 2;
        }
        return first;
    }

    private static int indexOf(byte[] hay, byte[] needle, int from) {
        outer:
        for (int i = from; i <= hay.length - needle.length; i++) {
            for (int k = 0; k < needle.length; k++) {
                if (hay[i + k] != needle[k]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }
}
