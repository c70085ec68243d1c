/*
 * Checks two things GlobalApplication sets up at start. The first is that login and VIP data saved
 * through their managers reach disk unreadable as text, are reloaded by a fresh application start,
 * and stay gone once cleared. The second is that an uncaught exception is written to crash.log and
 * still passed to the handler installed before. restart() simulates a second launch by attaching a
 * new GlobalApplication to the running app's base context and calling onCreate.
 */
package com.pelnemex.lightpdf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.ContextWrapper;

import com.dratalor.commondata.LoginDataManager;
import com.dratalor.commondata.VipDataManager;
import com.dratalor.commondata.bean.BaseUserInfo;
import com.google.gson.Gson;
import com.pelnemex.lightpdf.utils.StoragePaths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicReference;

import account.VipInfo;
import testutil.Await;

@RunWith(RobolectricTestRunner.class)
public class GlobalApplicationTest {

    /** A second start of the app, as after a restart: a new GlobalApplication on the same storage. */
    private static void restart() throws Exception {
        // attachBaseContext is protected on ContextWrapper, hence the reflective call. It must
        // come before onCreate, which reads the stored files.
        GlobalApplication app = new GlobalApplication();
        Method attach = ContextWrapper.class.getDeclaredMethod("attachBaseContext", Context.class);
        attach.setAccessible(true);
        attach.invoke(app, RuntimeEnvironment.getApplication().getBaseContext());
        app.onCreate();
    }

    @Test
    public void loginAndVipDataSurviveARestartEncryptedAndAreCleared() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        BaseUserInfo user = new Gson().fromJson(
                "{\"user_id\":\"42\",\"api_token\":\"token-secret-1\",\"nickname\":\"Ann\"}", BaseUserInfo.class);
        VipInfo vip = new Gson().fromJson("{\"expired_at\":1999,\"period_type\":\"year\"}", VipInfo.class);
        LoginDataManager.INSTANCE.saveDataInfo(user);
        VipDataManager.INSTANCE.saveDataInfo(vip);
        File loginFile = new File(context.getFilesDir(), "loginData");
        File vipFile = new File(context.getFilesDir(), "vipData");
        // The files are written after the saves return, not necessarily at once, hence the wait.
        Await.until("the data on disk", () -> loginFile.exists() && vipFile.exists());
        String stored = new String(Files.readAllBytes(loginFile.toPath()));
        assertFalse(stored.isEmpty());
        // Neither the token nor the nickname may appear in the file read as text.
        assertFalse("stored as plain text", stored.contains("token-secret-1") || stored.contains("Ann"));

        restart();
        // The loaded objects must differ from the saved ones, so the values shown come from disk,
        // not from memory.
        Await.until("the reload", () -> LoginDataManager.INSTANCE.getUserInfo() != null
                && LoginDataManager.INSTANCE.getUserInfo() != user
                && VipDataManager.INSTANCE.getVipInfo() != null && VipDataManager.INSTANCE.getVipInfo() != vip);
        BaseUserInfo loaded = LoginDataManager.INSTANCE.getUserInfo();
        assertNotSame(user, loaded);
        assertEquals("token-secret-1", loaded.getApi_token());
        assertEquals("42", loaded.getUser_id());
        // expired_at was saved as 1999 and comes back from getExpiredAt as a long.
        assertEquals(1999L, VipDataManager.INSTANCE.getVipInfo().getExpiredAt());

        LoginDataManager.INSTANCE.clearDataInfo();
        VipDataManager.INSTANCE.clearDataInfo();
        Await.until("the files removed", () -> !loginFile.exists() && !vipFile.exists());
        restart();
        // A fixed pause, since nothing is expected to appear: with the files gone, the restart
        // must load no data.
        Thread.sleep(300);
        assertNull(LoginDataManager.INSTANCE.getUserInfo());
        assertNull(VipDataManager.INSTANCE.getVipInfo());
    }

    @Test
    public void anUncaughtExceptionIsWrittenToTheLogFolder() throws Exception {
        AtomicReference<Throwable> handedOn = new AtomicReference<>();
        // Installed before onCreate so the app's crash handler finds it and passes exceptions on
        // to it.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> handedOn.set(e));
        // the app's start sets the crash handler up, in front of the one already there
        RuntimeEnvironment.getApplication().onCreate();

        Thread worker = new Thread(() -> {
            throw new IllegalStateException("boom in worker");
        });
        worker.start();
        // join returns after the worker has died and the uncaught-exception handlers have run.
        worker.join();

        // The file name checked here lies under the logDir of StoragePaths.
        File log = new File(StoragePaths.logDir, "crash.log");
        assertTrue(log.exists());
        String text = new String(Files.readAllBytes(log.toPath()));
        assertTrue(text, text.contains("IllegalStateException") && text.contains("boom in worker"));
        // After writing the log, the exception still reaches the handler that was set before.
        assertTrue(handedOn.get() instanceof IllegalStateException);
    }
}
