/*
 * Stand-in for the Flutter embedding, which no registry serves and which needs the Flutter engine: only
 * the members the app calls, over an in-process pair of messengers (see DartExecutor), so that whoever
 * plays the Dart side can call the app's channels and hear what it pushes.
 */
package io.flutter.plugin.common;

import java.nio.ByteBuffer;

public interface BinaryMessenger {
    void send(String channel, ByteBuffer message);

    void send(String channel, ByteBuffer message, BinaryReply callback);

    void setMessageHandler(String channel, BinaryMessageHandler handler);

    interface BinaryReply {
        void reply(ByteBuffer reply);
    }

    interface BinaryMessageHandler {
        void onMessage(ByteBuffer message, BinaryReply reply);
    }
}
