package com.pelnemex.lightpdf;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.pelnemex.lightpdf.activity.MainActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.InputStreamReader;
import java.time.Duration;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicBoolean;

import io.flutter.plugin.common.BasicMessageChannel;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.StandardMessageCodec;
import testutil.ApiServerRule;

/**
 * The start command (not a test): the app on Robolectric, GlobalApplication from the manifest and then the
 * main screen (MainActivity), with the API server stand-in running, while this plays the Dart side. Each line of the file
 * named by -Dcalls (tools/calls.txt if none; "-": standard input, which reaches only a run in Maven's own JVM) is a
 * method name and its JSON arguments; each call goes out on "pdf_convert" and its reply is printed, and so is
 * every message the app pushes on "pdf_convet_message".
 */
@RunWith(RobolectricTestRunner.class)
public class DartSide {
    /** JSON numbers as the Dart codec sends them: int when they fit, else long, else double. */
    private static final Gson GSON = new GsonBuilder().serializeNulls().setObjectToNumberStrategy(in -> {
        String number = in.nextString();
        try {
            long value = Long.parseLong(number);
            if (value == (int) value) return (int) value;
            return value;
        } catch (NumberFormatException e) {
            return Double.parseDouble(number);
        }
    }).create();

    @Rule
    public ApiServerRule api = new ApiServerRule();

    @Test
    public void play() throws Exception {
        ShadowEnvironment.addExternalDir("emulated"); // the device's shared storage
        MainActivity host = Robolectric.buildActivity(MainActivity.class).setup().get();
        BinaryMessenger dart = host.getFlutterEngine().getDartExecutor().getDartMessenger();
        new BasicMessageChannel<>(dart, "pdf_convet_message", StandardMessageCodec.INSTANCE)
                .setMessageHandler((message, reply) -> System.out.println("message: " + GSON.toJson(message)));
        MethodChannel channel = new MethodChannel(dart, "pdf_convert");
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(3));

        String calls = System.getProperty("calls", "tools/calls.txt");
        try (BufferedReader in = new BufferedReader(
                "-".equals(calls) ? new InputStreamReader(System.in) : new FileReader(calls))) {
            for (String line; (line = in.readLine()) != null; ) {
                String[] call = line.trim().split("\\s+", 2);
                if (call[0].isEmpty()) continue;
                AtomicBoolean answered = new AtomicBoolean();
                channel.invokeMethod(call[0], call.length > 1 ? GSON.fromJson(call[1], Object.class) : null,
                        new MethodChannel.Result() {
                            @Override
                            public void success(Object result) {
                                answer(call[0] + ": " + GSON.toJson(result));
                            }

                            @Override
                            public void error(String code, String message, Object details) {
                                answer(call[0] + ": error " + GSON.toJson(Arrays.asList(code, message, details)));
                            }

                            @Override
                            public void notImplemented() {
                                answer(call[0] + ": not implemented");
                            }

                            private void answer(String text) {
                                System.out.println(text);
                                answered.set(true);
                            }
                        });
                // the app's own threads and the server run in real time; the main looper's clock follows
                for (int waited = 0; !answered.get() && waited < 5000; waited += 20) {
                    Thread.sleep(20);
                    shadowOf(getMainLooper()).idleFor(Duration.ofMillis(20));
                }
                if (!answered.get()) System.out.println(call[0] + ": no reply");
            }
        }
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(3));
    }
}
