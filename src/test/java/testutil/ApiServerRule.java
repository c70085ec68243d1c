package testutil;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.rules.ExternalResource;

import server.ApiServer;

/** Starts the API server stand-in for a test and points the app at it. */
public class ApiServerRule extends ExternalResource {
    public ApiServer server;

    @Override
    protected void before() throws Throwable {
        server = ApiServer.start();
        System.setProperty("app.endpoint", server.url());
    }

    @Override
    protected void after() {
        // The app's workers may still be finishing what the test started. Their last posts run here: Robolectric
        // empties the main looper between tests, and a LiveData whose post is dropped holds back every later one.
        settle();
        System.clearProperty("app.endpoint");
        server.stop();
    }

    /** Runs the main looper until the app's workers have posted nothing to it for 300 ms (3 s at most). */
    public void settle() {
        for (int round = 0, quiet = 0; quiet < 3 && round < 30; round++) {
            quiet = shadowOf(Looper.getMainLooper()).isIdle() ? quiet + 1 : 0;
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
