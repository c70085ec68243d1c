package app.log.behavior;

import static org.junit.Assert.assertTrue;

import com.google.gson.Gson;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The behaviour log as MainActivity's "BehviorLog" sends it, after the app's start has set it up. */
@RunWith(RobolectricTestRunner.class)
public class WxBehaviorManagerTest {

    @Test
    @SuppressWarnings("unchecked")
    public void anActionIsAddedToTheLogstoreTheAppStartNamed() throws Exception {
        Map<String, String> append = new HashMap<>();
        append.put("action", "convert");
        append.put("_userid", "42");
        assertTrue(WxBehaviorManager.getInstance().addFlagAndUpload("pdf_to_word", append));

        File logstore = new File(RuntimeEnvironment.getApplication().getFilesDir(), "sls/wx-user-behavior/WxBehavior.log");
        List<String> lines = Files.readAllLines(logstore.toPath());
        Map<String, String> log = new Gson().fromJson(lines.get(lines.size() - 1), Map.class);
        assertTrue(log.toString(), "1".equals(log.get("pdf_to_word")) && "convert".equals(log.get("action"))
                && "42".equals(log.get("_userid")) && "WxBehavior".equals(log.get("__tag__:tag")));
    }
}
