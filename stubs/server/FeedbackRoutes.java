/*
 * Stand-in for the support server's feedback and upload endpoints (see ApiServer), and for the OSS
 * bucket the uploads go to. A feedback (the email, the text and the names of the attached zip's
 * entries) is kept as a line in the server's log; one without text is refused. authorizations/oss
 * gives a logged-in user STS credentials for a folder of its own; the bucket (PUT /docs-oss/<key>,
 * as the OSS SDK sends it) takes objects with those credentials into a folder on this machine, makes
 * the upload's callback and answers what the callback answers; the callback makes the resource.
 */
package server;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

final class FeedbackRoutes {
    private FeedbackRoutes() {
    }

    private static final String BUCKET = "docs-oss";

    static void register(ApiServer s) throws IOException {
        s.route("POST", "/v2/feedbacks", r -> feedback(s, r));
        Map<String, String[]> grants = new ConcurrentHashMap<>(); // security token -> {key id, folder}
        Map<String, Path> objects = new ConcurrentHashMap<>();
        Path bucket = Files.createTempDirectory(BUCKET);
        AtomicInteger resourceIds = new AtomicInteger(5000);
        s.route("POST", "(/[\\w/]+)?/authorizations/oss", r -> authorize(s, grants, r));
        s.route("PUT", "/" + BUCKET + "/(.+)", r -> putObject(s, grants, objects, bucket, r));
        s.route("POST", "/oss/callback", r -> {
            Path stored = objects.get(String.valueOf(r.param("object")));
            if (stored == null) return ApiServer.Reply.error(400, 400, "no such object");
            Map<String, Object> resource = new LinkedHashMap<>();
            resource.put("resource_id", String.valueOf(resourceIds.incrementAndGet()));
            resource.put("filename", stored.getFileName().toString());
            resource.put("size", Long.parseLong(r.param("size")));
            resource.put("url", s.url() + "/" + BUCKET + "/" + r.param("object"));
            s.log.add("oss resource " + resource.get("resource_id") + " for product " + r.param("x:product_id"));
            return ApiServer.Reply.ok(resource);
        });
    }

    /** STS credentials for one upload of a logged-in user: a folder of its own in the bucket. */
    private static ApiServer.Reply authorize(ApiServer s, Map<String, String[]> grants, ApiServer.Request r) {
        ApiServer.User user = s.userByToken(r.bearer());
        if (user == null) return ApiServer.Reply.unauthorized();
        String names = r.param("filenames");
        if (names == null || JsonParser.parseString(names).getAsJsonArray().isEmpty()) {
            return ApiServer.Reply.error(422, 422, "filenames are required");
        }
        String token = UUID.randomUUID().toString();
        String keyId = "STS." + UUID.randomUUID().toString().replace("-", "");
        String folder = "uploads/" + user.id + "/" + UUID.randomUUID() + "/";
        grants.put(token, new String[]{keyId, folder});
        Map<String, Object> auth = new LinkedHashMap<>();
        auth.put("access_key_id", keyId);
        auth.put("access_key_secret", UUID.randomUUID().toString());
        auth.put("security_token", token);
        auth.put("endpoint", s.url());
        auth.put("bucket", BUCKET);
        auth.put("path", folder);
        auth.put("callback_url", s.url() + "/oss/callback");
        auth.put("callback_body", "bucket=${bucket}&object=${object}&size=${size}&mimeType=${mimeType}");
        auth.put("callback_body_type", "application/x-www-form-urlencoded");
        return ApiServer.Reply.ok(auth);
    }

    /**
     * OSS's put with a callback: the credentials must be ones authorize gave, for this folder. The
     * object is stored, then the callback body (its ${...} filled in) is posted to the callback url,
     * and the callback's answer is the answer.
     */
    private static ApiServer.Reply putObject(ApiServer s, Map<String, String[]> grants, Map<String, Path> objects,
                                             Path bucket, ApiServer.Request r) throws IOException {
        String key = r.groups.get(0);
        String[] grant = grants.get(String.valueOf(r.header("x-oss-security-token")));
        String auth = String.valueOf(r.header("Authorization"));
        if (grant == null || !auth.startsWith("OSS " + grant[0] + ":") || !key.startsWith(grant[1])) {
            return ApiServer.Reply.error(403, 403, "AccessDenied");
        }
        Path file = bucket.resolve(key);
        Files.createDirectories(file.getParent());
        Files.write(file, r.body);
        objects.put(key, file);
        s.log.add("oss object " + key + " stored in " + file);
        JsonObject callback = JsonParser.parseString(new String(Base64.getDecoder().decode(
                String.valueOf(r.header("x-oss-callback"))), StandardCharsets.UTF_8)).getAsJsonObject();
        String body = callback.get("callbackBody").getAsString().replace("${bucket}", BUCKET).replace("${object}", key)
                .replace("${size}", String.valueOf(r.body.length)).replace("${mimeType}", r.contentType);
        HttpURLConnection post = (HttpURLConnection) new URL(callback.get("callbackUrl").getAsString()).openConnection();
        post.setDoOutput(true);
        post.setRequestProperty("Content-Type", callback.get("callbackBodyType").getAsString());
        try (OutputStream out = post.getOutputStream()) {
            out.write(body.getBytes(StandardCharsets.UTF_8));
        }
        int code = post.getResponseCode();
        try (InputStream in = code < 400 ? post.getInputStream() : post.getErrorStream()) {
            JsonObject answer = JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
            return new ApiServer.Reply(code == 200 ? 200 : 203, answer.get("status").getAsInt(),
                    answer.get("message").getAsString(), answer.get("data"));
        }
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
