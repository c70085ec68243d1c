/*
 * Stand-in for the support server's feedback endpoint (see ApiServer): it keeps each feedback (the
 * email, the text and the names of the attached zip's entries) as a line in the server's log, and
 * refuses one without text.
 */
package server;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

final class FeedbackRoutes {
    private FeedbackRoutes() {
    }

    static void register(ApiServer s) {
        s.route("POST", "/v2/feedbacks", r -> feedback(s, r));
    }

    private static ApiServer.Reply feedback(ApiServer s, ApiServer.Request r) throws IOException {
        Map<String, String> fields = new LinkedHashMap<>(r.params);
        List<String> entries = new ArrayList<>();
        for (Map.Entry<String[], byte[]> part : multipart(r).entrySet()) {
            if (part.getKey()[1] == null) {
                fields.put(part.getKey()[0], new String(part.getValue(), StandardCharsets.UTF_8));
                continue;
            }
            try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(part.getValue()))) {
                for (ZipEntry e; (e = zip.getNextEntry()) != null; ) entries.add(e.getName());
            }
        }
        String content = fields.get("content");
        if (content == null || content.trim().isEmpty()) return ApiServer.Reply.error(422, 422, "content is required");
        s.log.add("feedback from " + fields.get("email") + ": " + content + " files " + entries);
        return ApiServer.Reply.ok(null);
    }

    /** The parts of a multipart/form-data body: {name, file name or null} to the part's bytes. */
    private static Map<String[], byte[]> multipart(ApiServer.Request r) {
        Map<String[], byte[]> parts = new LinkedHashMap<>();
        int at = r.contentType.indexOf("boundary=");
        if (!r.contentType.startsWith("multipart/") || at < 0) return parts;
        // ISO-8859-1 maps each byte to one char, so the file parts keep their bytes
        String body = new String(r.body, StandardCharsets.ISO_8859_1);
        for (String part : body.split("--" + r.contentType.substring(at + 9).replace("\"", ""))) {
            int headEnd = part.indexOf("\r\n\r\n");
            if (headEnd < 0) continue;
            String head = part.substring(0, headEnd);
            String data = part.substring(headEnd + 4, Math.max(headEnd + 4, part.length() - 2));
            parts.put(new String[]{quoted(head, "name"), quoted(head, "filename")}, data.getBytes(StandardCharsets.ISO_8859_1));
        }
        return parts;
    }

    private static String quoted(String head, String key) {
        int at = head.indexOf("; " + key + "=\"");
        if (at < 0) return null;
        int start = at + key.length() + 4;
        return head.substring(start, head.indexOf('"', start));
    }
}
