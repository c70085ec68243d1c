/*
 * Drives the delete-account page through the same start call the main screen uses, then checks the
 * answer it hands back. The page answers true when its script reports the deletion through its
 * JavaScript bridge, and false when the user leaves with the back button. Both tests open the page
 * with open(), which launches it from a bare caller and rebuilds it from the captured intent. Both
 * tests read the outcome with answer().
 */
package com.pelnemex.lightpdf.activity;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.pelnemex.lightpdf.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/** The delete-account page as MainActivity's "deleteAccount" opens it, and the answer it gets back. */
@RunWith(RobolectricTestRunner.class)
public class DeleteAccountActivityTest {

    private DeleteAccountActivity open() {
        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        // Under Robolectric, start is recorded on the caller as a for-result launch. The captured
        // intent, carrying the token, is what builds the page below.
        DeleteAccountActivity.Companion.start(caller, "token-7", 11000);
        ShadowActivity.IntentForResult started = shadowOf(caller).getNextStartedActivityForResult();
        assertEquals(11000, started.requestCode);
        DeleteAccountActivity page = Robolectric.buildActivity(DeleteAccountActivity.class, started.intent).setup().get();
        // Idling the main looper runs posted work, so the WebView has loaded its URL before the
        // test inspects it.
        shadowOf(getMainLooper()).idle();
        return page;
    }

    private static boolean answer(DeleteAccountActivity page) {
        assertTrue(page.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(page).getResultCode());
        // Both outcomes finish with RESULT_OK. Success is told apart only by the extra_suc
        // boolean, read as false when it is absent.
        return shadowOf(page).getResultIntent().getBooleanExtra("extra_suc", false);
    }

    @Test
    public void thePageConfirmingTheDeletionAnswersTrue() throws Exception {
        DeleteAccountActivity page = open();
        WebView web = (WebView) ((ViewGroup) page.findViewById(R.id.fl_fragment)).getChildAt(0);
        assertEquals("https://account.example/settings?identity_token=token-7", shadowOf(web).getLastLoadedUrl());
        assertFalse(page.isFinishing());

        // the page's script calls the bridge, off the main thread
        Object bridge = shadowOf(web).getJavascriptInterface("AccountBridge");
        // The bridge method is invoked reflectively on its own thread, as a page script would call
        // it. After join, the looper is idled so that anything the bridge posted to the main
        // thread runs before the answer is read.
        Thread script = new Thread(() -> {
            try {
                bridge.getClass().getMethod("deleteSuccess").invoke(bridge);
            } catch (ReflectiveOperationException e) {
                throw new AssertionError(e);
            }
        });
        script.start();
        script.join();
        shadowOf(getMainLooper()).idle();
        assertTrue(answer(page));
    }

    @Test
    public void leavingByTheBackButtonAnswersFalse() {
        DeleteAccountActivity page = open();
        page.findViewById(R.id.iv_back).performClick();
        assertFalse(answer(page));
    }
}
