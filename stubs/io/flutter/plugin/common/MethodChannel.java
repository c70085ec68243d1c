/*
 * Stand-in for the Flutter embedding (see BinaryMessenger): method calls, each answered once by
 * success, error or notImplemented, on the main thread as the engine takes them.
 */
package io.flutter.plugin.common;

import android.os.Looper;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Encodes a call as the list [method, arguments] and answers as [0, result] or [1, code, message,
 * details], unlike Flutter's method codec, which writes these values one after another without a
 * list.
 */
public class MethodChannel {
    private static final StandardMessageCodec CODEC = StandardMessageCodec.INSTANCE;
    private final BinaryMessenger messenger;
    private final String name;

    public MethodChannel(BinaryMessenger messenger, String name) {
        this.messenger = messenger;
        this.name = name;
    }

    public interface Result {
        void success(Object result);

        void error(String errorCode, String errorMessage, Object errorDetails);

        void notImplemented();
    }

    public interface MethodCallHandler {
        void onMethodCall(MethodCall call, Result result);
    }

    public void setMethodCallHandler(MethodCallHandler handler) {
        if (handler == null) {
            messenger.setMessageHandler(name, null);
            return;
        }
        messenger.setMessageHandler(name, (message, reply) -> {
            List<?> call = (List<?>) CODEC.decodeMessage(message);
            AtomicBoolean done = new AtomicBoolean();
            Result result = new Result() {
                private void submit(ByteBuffer envelope) {
                    if (done.getAndSet(true)) throw new IllegalStateException("Reply already submitted");
                    if (Looper.myLooper() != Looper.getMainLooper()) {
                        throw new IllegalStateException("A reply must be made on the main thread, not on " + Thread.currentThread().getName());
                    }
                    reply.reply(envelope);
                }

                @Override
                public void success(Object result) {
                    submit(CODEC.encodeMessage(Arrays.asList(0, result)));
                }

                @Override
                public void error(String errorCode, String errorMessage, Object errorDetails) {
                    submit(CODEC.encodeMessage(Arrays.asList(1, errorCode, errorMessage, errorDetails)));
                }

                @Override
                public void notImplemented() {
                    submit(null);
                }
            };
            // A throwing handler gets an error with null details, where Flutter puts the stack
            // trace there; no error is sent if the handler had already answered.
            try {
                handler.onMethodCall(new MethodCall((String) call.get(0), call.get(1)), result);
            } catch (RuntimeException e) {
                // a handler that throws is answered with an error, as the engine does
                if (!done.get()) result.error("error", e.getMessage(), null);
            }
        });
    }

    /** Calls the method on the other side; the callback hears its answer. */
    public void invokeMethod(String method, Object arguments, Result callback) {
        messenger.send(name, CODEC.encodeMessage(Arrays.asList(method, arguments)), reply -> {
            if (callback == null) return;
            List<?> envelope = (List<?>) CODEC.decodeMessage(reply);
            if (envelope == null) {
                callback.notImplemented();
            } else if (Integer.valueOf(0).equals(envelope.get(0))) {
                callback.success(envelope.get(1));
            } else {
                callback.error((String) envelope.get(1), (String) envelope.get(2), envelope.get(3));
            }
        });
    }
}
