/*
 * Plays the Flutter side of MainActivity from a test. The constructor launches the activity,
 * collects every message the app pushes on the "pdf_convet_message" channel, and opens the
 * "pdf_convert" method channel. send records the answer to a call, call waits for that answer, and
 * push waits for a pushed map with a given key and removes it. Both lists are synchronized because
 * answers and pushes can arrive from the app's worker threads while the test thread polls.
 */
package testutil;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.pelnemex.lightpdf.activity.MainActivity;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import io.flutter.plugin.common.BasicMessageChannel;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.StandardMessageCodec;

/** Plays the Dart side against MainActivity, launched as the start command launches it. */
public class Dart {
    public final ActivityController<MainActivity> screen;
    public final MainActivity activity;
    public final List<Object> pushes = Collections.synchronizedList(new ArrayList<>());
    private final MethodChannel channel;

    public Dart(Intent intent) {
        // setup runs the activity up to resume, so its Flutter engine exists before the channels
        // are made.
        screen = Robolectric.buildActivity(MainActivity.class, intent).setup();
        activity = screen.get();
        BinaryMessenger dart = activity.getFlutterEngine().getDartExecutor().getDartMessenger();
        new BasicMessageChannel<>(dart, "pdf_convet_message", StandardMessageCodec.INSTANCE)
                .setMessageHandler((message, reply) -> pushes.add(message));
        channel = new MethodChannel(dart, "pdf_convert");
    }

    /** Sends a call; the list gets its answer: the value, or ["error", code, message]. */
    public List<Object> send(String method, Object arguments) {
        List<Object> answer = Collections.synchronizedList(new ArrayList<>());
        // Each outcome adds exactly one element, so a list that is not empty means the call was
        // answered.
        channel.invokeMethod(method, arguments, new MethodChannel.Result() {
            @Override
            public void success(Object result) {
                answer.add(result);
            }

            @Override
            public void error(String code, String message, Object details) {
                answer.add(Arrays.asList("error", code, message));
            }

            @Override
            public void notImplemented() {
                answer.add("not implemented");
            }
        });
        // Runs the main looper's tasks, so a handler that answers at once on the main thread has
        // filled the list before send returns.
        shadowOf(getMainLooper()).idle();
        return answer;
    }

    /** Sends a call and waits for its answer. */
    public Object call(String method, Object arguments) {
        List<Object> answer = send(method, arguments);
        // Answers posted later from worker threads are picked up here, for at most the ten seconds
        // Await allows.
        Await.until("the answer to " + method, () -> !answer.isEmpty());
        return answer.get(0);
    }

    /** Waits for the next push that holds the key, the main looper's clock moving on meanwhile, and takes it. */
    public Map<?, ?> push(String key) {
        Await.until("a push with " + key, () -> {
            // idleFor moves the looper's clock 100 ms each round, so delayed posts also fire;
            // Await's plain idle runs only the tasks already due.
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
            return pushes.stream().anyMatch(p -> ((Map<?, ?>) p).containsKey(key));
        });
        // Every push is cast to a Map, so a push of any other type makes this throw
        // ClassCastException.
        Map<?, ?> push = (Map<?, ?>) pushes.stream().filter(p -> ((Map<?, ?>) p).containsKey(key)).findFirst().get();
        // Only the first match is removed; later pushes with the same key stay for the next push
        // call.
        pushes.remove(push);
        return push;
    }
}
