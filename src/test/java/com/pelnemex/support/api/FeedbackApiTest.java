/*
 * Builds a feedback zip from a file in the log folder plus a separately reported log, sends it
 * with an email and text through FeedbackApi, and checks what the API server recorded. zipLogs
 * writes both files, zips the folder and the file together into the cache directory, and asserts
 * that zipping succeeded. The first test expects one server log line naming the text and both
 * files. The second sends only a space and expects a false result with nothing logged.
 */
package com.pelnemex.support.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.pelnemex.common.business.utils.AppStorageUtil;
import com.pelnemex.lightpdf.utils.StoragePaths;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

import testutil.ApiServerRule;
import zip.ZipUtils;

/** Feedback as MainActivity.submitFeedback sends it: the log folder and the reported log zipped, then posted. */
@RunWith(RobolectricTestRunner.class)
public class FeedbackApiTest {
    @Rule
    public ApiServerRule api = new ApiServerRule();

    private String zipLogs() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The log folder must already exist, because Files.write does not create parent
        // directories.
        Files.write(new File(AppStorageUtil.LOG_DIR, "app.log").toPath(), "opened a.pdf".getBytes());
        File reported = new File(context.getFilesDir(), "flutter.log");
        Files.write(reported.toPath(), "tap convert".getBytes());
        String zip = StoragePaths.cacheDir + File.separator + "feedback.zip";
        // The folder path and the single file path are zipped together into one archive.
        assertTrue(ZipUtils.zipFiles(new String[]{AppStorageUtil.LOG_DIR, reported.getPath()}, zip));
        return zip;
    }

    @Test
    public void theFeedbackReachesTheServerWithTheZippedLogs() throws Exception {
        String zip = zipLogs();
        assertTrue(new FeedbackApi(RuntimeEnvironment.getApplication())
                .submitFeedbackWithFile("ann@mail.example", "Conversion fails", zip));

        // Exactly one server log line shows the submission was posted once.
        assertEquals(1, api.server.log.size());
        String kept = api.server.log.get(0);
        String logFolder = new File(AppStorageUtil.LOG_DIR).getName();
        assertTrue(kept, kept.startsWith("feedback from ann@mail.example: Conversion fails files ["));
        // The folder's file is expected under the folder's own name while flutter.log stands
        // alone, which checks how zipFiles names its entries.
        assertTrue(kept, kept.contains(logFolder + "/app.log") && kept.contains("flutter.log"));
    }

    @Test
    public void feedbackWithoutTextIsRefused() throws Exception {
        String zip = zipLogs();
        assertFalse(new FeedbackApi(RuntimeEnvironment.getApplication())
                .submitFeedbackWithFile("ann@mail.example", " ", zip));
        assertTrue(api.server.log.isEmpty());
    }
}
