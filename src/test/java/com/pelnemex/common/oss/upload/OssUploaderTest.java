/*
 * Runs an upload through OssUploader's builder, as a user logged in on the local server, and
 * checks what the callbacks report. The ProgressHandler callbacks fill the progress list and the
 * result or failure fields, possibly from other threads. The test thread polls them with
 * Await.until. Success is checked against the server's log, where the stored object and the
 * registered resource appear.
 */
package com.pelnemex.common.oss.upload;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.pelnemex.common.oss.data.ResultData;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;

import server.ApiServer;
import testutil.ApiServerRule;
import testutil.Await;

/** An upload as MainActivity's "uploadFileToOSS" starts it, for a logged-in user. */
@RunWith(RobolectricTestRunner.class)
public class OssUploaderTest {
    @Rule
    public ApiServerRule api = new ApiServerRule();

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Copy-on-write, so progress can be appended while the test thread reads the list.
     */
    private final List<long[]> progress = new CopyOnWriteArrayList<>();
    /**
     * Volatile, so writes from a callback are seen by the polling thread.
     */
    private volatile ResultData result;
    private volatile String failure;

    /**
     * Each call creates and logs in its own user. The token goes both to the authorization setting
     * and to the auth header params.
     */
    private void upload(String path) {
        ApiServer.User user = api.server.createUser("ann@mail.example", null, "secret1");
        String token = api.server.login(user);
        OssUploader.getFileBuilder(path)
                .setGatewayServicePath("/app/docs/v2")
                .setAuthorizationToken(token)
                .addCallbackParam("x:product_id", "263")
                .addCallbackParam("x:upload_document_app", "0")
                .addAuthHeaderParam("api_token", token)
                .build()
                .start(context, new ProgressHandler() {
                    @Override
                    public void onProgress(int index, long currentSize, long totalSize) {
                        progress.add(new long[]{currentSize, totalSize});
                    }

                    @Override
                    public void onSuccess(int index, ResultData data) {
                        result = data;
                    }

                    @Override
                    public void onFailure(int errorCode, String errMsg) {
                        failure = errorCode + " " + errMsg;
                    }
                });
        // Ends once either callback has run. Only one of the two fields is expected to be set.
        Await.until("the upload's end", () -> result != null || failure != null);
    }

    @Test
    public void theFileIsStoredAndComesBackAsAResource() throws Exception {
        // 300,000 random bytes from a fixed seed, so every run writes the same file.
        byte[] bytes = new byte[300_000];
        new Random(7).nextBytes(bytes);
        File doc = new File(context.getFilesDir(), "report.pdf");
        Files.write(doc.toPath(), bytes);

        upload(doc.getPath());

        assertNull(failure);
        assertEquals("report.pdf", result.getFilename());
        assertTrue(result.getResourceId(), Integer.parseInt(result.getResourceId()) > 0);
        assertTrue(result.getUrl(), result.getUrl().startsWith(api.server.url() + "/docs-oss/uploads/")
                && result.getUrl().endsWith("/report.pdf"));
        // The last progress report covers the whole file, with both current and total at 300000.
        long[] last = progress.get(progress.size() - 1);
        assertEquals(bytes.length, last[0]);
        assertEquals(bytes.length, last[1]);
        // The server logs where it kept the object. The text after " stored in " (11 characters)
        // is a path, read back and compared byte for byte.
        String stored = api.server.log.stream().filter(l -> l.startsWith("oss object ")).findFirst().orElseThrow();
        assertArrayEquals(bytes, Files.readAllBytes(Paths.get(stored.substring(stored.indexOf(" stored in ") + 11))));
        // The callback param x:product_id reached the server, which registered the resource for
        // product 263.
        assertTrue(api.server.log.toString(), api.server.log.contains("oss resource " + result.getResourceId() + " for product 263"));
    }

    @Test
    public void aFileThatDoesNotExistIsNotUploaded() {
        // No file is written, so the upload must fail with UPLOAD_EXCEPTION and never report
        // success.
        upload(new File(context.getFilesDir(), "gone.pdf").getPath());
        assertNull(result);
        assertTrue(failure, failure.startsWith(OssErrorCode.UPLOAD_EXCEPTION + " "));
    }
}
