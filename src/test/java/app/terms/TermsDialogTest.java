/*
 * Shows TermsDialog on a bare activity with a counting callback and checks both buttons. Agree
 * runs the callback once, closes the dialog and stores false under the show-terms key. Exit ends
 * the process with status 0 without calling back. A temporary SecurityManager catches the exit:
 * its checkExit records the status and throws, so the test JVM keeps running.
 */
package app.terms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.pelnemex.common.SpUtils;
import com.pelnemex.lightpdf.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.security.Permission;
import java.util.concurrent.atomic.AtomicInteger;

/** The terms dialog, shown with its callback: agreeing keeps the consent, exiting ends the app. */
@RunWith(RobolectricTestRunner.class)
public class TermsDialogTest {

    @Test
    public void agreeKeepsTheConsentAndExitEndsTheApp() {
        FragmentActivity screen = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        AtomicInteger agreed = new AtomicInteger();
        TermsDialog dialog = new TermsDialog(screen, agreed::incrementAndGet);
        dialog.show();
        TextView content = dialog.findViewById(R.id.tv_content);
        Spanned text = (Spanned) content.getText();
        ClickableSpan[] links = text.getSpans(0, text.length(), ClickableSpan.class);
        // The content carries exactly two links, and the first spans the full terms-of-service
        // text.
        assertEquals(2, links.length);
        assertEquals(screen.getString(R.string.terms_of_service_full),
                text.subSequence(text.getSpanStart(links[0]), text.getSpanEnd(links[0])).toString());

        dialog.findViewById(R.id.tv_agree).performClick();
        assertEquals(1, agreed.get());
        assertFalse(dialog.isShowing());
        // Reading with a default of true makes a missing key fail the check, so false proves the
        // consent was stored.
        assertFalse(SpUtils.getBoolean(screen, "key_flag_show_terms_dialog", true));

        TermsDialog second = new TermsDialog(screen, agreed::incrementAndGet);
        second.show();
        SecurityManager before = System.getSecurityManager();
        AtomicInteger status = new AtomicInteger(-1);
        System.setSecurityManager(new SecurityManager() {
            // checkPermission allows everything, so only exit is stopped. The exception thrown
            // from checkExit leaves performClick and is swallowed below.
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int code) {
                status.set(code);
                throw new SecurityException("exit");
            }
        });
        try {
            second.findViewById(R.id.tv_exit).performClick();
        } catch (SecurityException expected) {
        } finally {
            // Restored in finally, so later tests run without the exit guard.
            System.setSecurityManager(before);
        }
        assertEquals(0, status.get());
        assertEquals(1, agreed.get());
        // Exit did not run the callback again, and the dialog is still shown once the exit was
        // stopped.
        assertTrue(second.isShowing());
    }
}
