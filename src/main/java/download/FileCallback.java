/*
 * Streams an HTTP response body into a file during the callback's parse step and returns that file
 * as the request's result.
 */
package download;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import callback.RequestCallback;
import okhttp3.Response;

/** Saves the response body as destFileDir/destFileName (the folder is made if missing) and hands on the file. */
public abstract class FileCallback extends RequestCallback<File> {
    private final String destFileDir;
    private final String destFileName;

    public FileCallback(String destFileDir, String destFileName) {
        this.destFileDir = destFileDir;
        this.destFileName = destFileName;
    }

    @Override
    public File parseNetworkResponse(Response response, int id) throws Exception {
        File dir = new File(destFileDir);
        if (!dir.exists()) {
            // If the folder still does not exist, opening the output stream below throws, and the
            // parse fails with that exception.
            dir.mkdirs();
        }
        // An existing file of that name is overwritten.
        File file = new File(dir, destFileName);
        // try-with-resources closes both streams, even when a read or write throws.
        try (InputStream in = response.body().byteStream(); OutputStream out = new FileOutputStream(file)) {
            // Copies up to 8192 bytes at a time. read returns -1 at the end of the body, and only
            // len bytes of each chunk are written.
            byte[] buffer = new byte[8192];
            int len;
            while ((len = in.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }
        }
        return file;
    }
}
