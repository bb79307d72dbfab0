// Stand-in for the Flutter embedding: the engine's messenger. Platform-side handlers are kept by
// channel name; messages toward Dart go to the Dart side's listener (the calls runner in stubs/).
package io.flutter.embedding.engine.dart;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;

import io.flutter.plugin.common.BinaryMessenger;

public class DartExecutor implements BinaryMessenger {
    private final Map<String, BinaryMessageHandler> handlers = new HashMap<>();
    private DartListener dartListener;

    /** What the Dart side receives from the platform side. */
    public interface DartListener {
        void onMessage(String channel, ByteBuffer message);
    }

    public void setDartListener(DartListener listener) {
        dartListener = listener;
    }

    @Override
    public void send(String channel, ByteBuffer message) {
        // With no listener set, the message is dropped silently, where the real executor hands it
        // to the running Dart isolate.
        if (dartListener != null) {
            dartListener.onMessage(channel, message);
        }
    }

    @Override
    public synchronized void setMessageHandler(String channel, BinaryMessageHandler handler) {
        if (handler == null) {
            handlers.remove(channel);
        } else {
            handlers.put(channel, handler);
        }
    }

    /** A message from the Dart side; false when no platform handler listens on the channel. */
    public boolean dispatchFromDart(String channel, ByteBuffer message, BinaryReply reply) {
        BinaryMessageHandler handler;
        synchronized (this) {
            handler = handlers.get(channel);
        }
        if (handler == null) {
            return false;
        }
        handler.onMessage(message, reply);
        return true;
    }
}
