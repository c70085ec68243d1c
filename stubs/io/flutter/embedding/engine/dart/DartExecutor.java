/*
 * Stand-in for the Flutter embedding (see io.flutter.plugin.common.BinaryMessenger). There is no Dart
 * VM here: the executor is a pair of connected messengers. The app talks through getBinaryMessenger();
 * whoever plays the Dart side (a test, the start command) talks through getDartMessenger(). Messages
 * are delivered on the main thread, as the engine does.
 */
package io.flutter.embedding.engine.dart;

import android.os.Handler;
import android.os.Looper;

import io.flutter.plugin.common.BinaryMessenger;

import java.nio.ByteBuffer;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class DartExecutor implements BinaryMessenger {
    private final End platform = new End();
    private final End dart = new End();

    public DartExecutor() {
        platform.peer = dart;
        dart.peer = platform;
    }

    public BinaryMessenger getBinaryMessenger() {
        return platform;
    }

    /** The Dart side's end of the channels. */
    public BinaryMessenger getDartMessenger() {
        return dart;
    }

    @Override
    public void send(String channel, ByteBuffer message) {
        platform.send(channel, message);
    }

    @Override
    public void send(String channel, ByteBuffer message, BinaryReply callback) {
        platform.send(channel, message, callback);
    }

    @Override
    public void setMessageHandler(String channel, BinaryMessageHandler handler) {
        platform.setMessageHandler(channel, handler);
    }

    private static class End implements BinaryMessenger {
        private final Handler main = new Handler(Looper.getMainLooper());
        private final Map<String, BinaryMessageHandler> handlers = new ConcurrentHashMap<>();
        End peer;

        @Override
        public void send(String channel, ByteBuffer message) {
            send(channel, message, null);
        }

        @Override
        public void send(String channel, ByteBuffer message, BinaryReply callback) {
            main.post(() -> {
                BinaryMessageHandler handler = peer.handlers.get(channel);
                if (handler == null) {
                    if (callback != null) callback.reply(null);
                    return;
                }
                handler.onMessage(message, reply -> {
                    if (callback != null) main.post(() -> callback.reply(reply));
                });
            });
        }

        @Override
        public void setMessageHandler(String channel, BinaryMessageHandler handler) {
            if (handler == null) handlers.remove(channel);
            else handlers.put(channel, handler);
        }
    }
}
