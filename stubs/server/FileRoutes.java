/*
 * Stand-in for the server's file downloads (see ApiServer): GET /files/<name> sends the named document's
 * bytes as they are, as a download link does (404 when there is none). The documents are those a test
 * puts into files.
 */
package server;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;

public class FileRoutes {
    private static final Map<ApiServer, FileRoutes> BY_SERVER = Collections.synchronizedMap(new WeakHashMap<>());
    /** The documents to download, by name. */
    public final Map<String, byte[]> files = new ConcurrentHashMap<>();

    static void register(ApiServer s, HttpServer http) {
        FileRoutes f = new FileRoutes();
        BY_SERVER.put(s, f);
        http.createContext("/files/", ex -> {
            byte[] file = "GET".equals(ex.getRequestMethod())
                    ? f.files.get(ex.getRequestURI().getPath().substring("/files/".length())) : null;
            ex.sendResponseHeaders(file == null ? 404 : 200, file == null ? -1 : file.length);
            try (OutputStream out = ex.getResponseBody()) {
                if (file != null) out.write(file);
            }
        });
    }

    /** The downloads of a running server. */
    public static FileRoutes of(ApiServer s) {
        return BY_SERVER.get(s);
    }
}
