/*
 * Checks that an upload through WxBehaviorManager lands as a JSON line in the behaviour log file
 * under the temporary directory. The line must hold the flag, the appended fields and the tag.
 */
package app.log.behavior;

import static org.junit.Assert.assertTrue;

import com.google.gson.Gson;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/** The behaviour log as MainActivity's "BehviorLog" sends it, after the app's start has set it up. */
@RunWith(RobolectricTestRunner.class)
public class WxBehaviorManagerTest {

    @Test
    @SuppressWarnings("unchecked")
    public void anActionIsAddedToTheLogstoreTheAppStartNamed() throws Exception {
        // A random action makes this run's line findable among lines that earlier runs left in the
        // same file.
        String action = "convert " + UUID.randomUUID();
        Map<String, String> append = new HashMap<>();
        append.put("action", action);
        append.put("_userid", "42");
        assertTrue(WxBehaviorManager.getInstance().addFlagAndUpload("pdf_to_word", append));

        File logstore = new File(System.getProperty("java.io.tmpdir"), "sls/wx-user-behavior/WxBehavior.log");
        // orElseThrow fails the test when no line holds the action.
        String line = Files.readAllLines(logstore.toPath()).stream().filter(l -> l.contains(action)).findFirst().orElseThrow();
        Map<String, String> log = new Gson().fromJson(line, Map.class);
        // The flag name becomes a key with the value "1", stored beside the appended fields and
        // the WxBehavior tag.
        assertTrue(log.toString(), "1".equals(log.get("pdf_to_word")) && action.equals(log.get("action"))
                && "42".equals(log.get("_userid")) && "WxBehavior".equals(log.get("__tag__:tag")));
    }
}
