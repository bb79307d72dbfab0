// Stand-in for the Flutter embedding: method calls and their reply envelopes on top of
// StandardMessageCodec. A call is [method, arguments]; a reply is ["ok", value] or
// ["error", code, message, details]; no reply at all means "not implemented".
package io.flutter.plugin.common;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.List;

public final class StandardMethodCodec {
    public static final StandardMethodCodec INSTANCE = new StandardMethodCodec();

    public ByteBuffer encodeMethodCall(MethodCall call) {
        return StandardMessageCodec.INSTANCE.encodeMessage(Arrays.asList(call.method, call.arguments));
    }

    public MethodCall decodeMethodCall(ByteBuffer message) {
        List<?> call = (List<?>) StandardMessageCodec.INSTANCE.decodeMessage(message);
        return new MethodCall((String) call.get(0), call.get(1));
    }

    /**
     * Flutter marks an envelope with a leading 0 or 1 byte rather than a tagged list, and it
     * writes a call as two bare values.
     */
    public ByteBuffer encodeSuccessEnvelope(Object result) {
        return StandardMessageCodec.INSTANCE.encodeMessage(Arrays.asList("ok", result));
    }

    public ByteBuffer encodeErrorEnvelope(String code, String message, Object details) {
        return StandardMessageCodec.INSTANCE.encodeMessage(Arrays.asList("error", code, message, details));
    }

    /** The decoded envelope as a list, or null for "not implemented". */
    public List<?> decodeEnvelope(ByteBuffer envelope) {
        return (List<?>) StandardMessageCodec.INSTANCE.decodeMessage(envelope);
    }
}
