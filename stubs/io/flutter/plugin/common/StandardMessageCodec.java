// Stand-in for the Flutter embedding: the codec that carries null, booleans, numbers, strings,
// typed arrays, lists and maps between the two sides; any other value is refused as Flutter does.
package io.flutter.plugin.common;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class StandardMessageCodec implements MessageCodec<Object> {
    public static final StandardMessageCodec INSTANCE = new StandardMessageCodec();

    @Override
    public ByteBuffer encodeMessage(Object message) {
        if (message == null) {
            return null;
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try {
            writeValue(new DataOutputStream(bytes), message);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        ByteBuffer buffer = ByteBuffer.allocateDirect(bytes.size());
        buffer.put(bytes.toByteArray());
        return buffer;
    }

    @Override
    public Object decodeMessage(ByteBuffer message) {
        if (message == null) {
            return null;
        }
        message.rewind();
        // There is no check that the whole buffer was read; Flutter throws on trailing bytes.
        return readValue(message);
    }

    /**
     * Writes big-endian values with four-byte lengths and no padding. Flutter writes in native
     * byte order, uses variable-size lengths and pads numbers and arrays to their alignment, so
     * these bytes differ from Flutter's.
     */
    private static void writeValue(DataOutputStream out, Object value) throws IOException {
        if (value == null) {
            out.writeByte(0);
        } else if (value instanceof Boolean) {
            out.writeByte((Boolean) value ? 1 : 2);
        } else if (value instanceof Integer || value instanceof Short || value instanceof Byte) {
            out.writeByte(3);
            out.writeInt(((Number) value).intValue());
        } else if (value instanceof Long) {
            out.writeByte(4);
            out.writeLong((Long) value);
        } else if (value instanceof Double || value instanceof Float) {
            out.writeByte(5);
            out.writeDouble(((Number) value).doubleValue());
        } else if (value instanceof String) {
            byte[] utf8 = ((String) value).getBytes(StandardCharsets.UTF_8);
            out.writeByte(6);
            out.writeInt(utf8.length);
            out.write(utf8);
        } else if (value instanceof byte[]) {
            out.writeByte(7);
            out.writeInt(((byte[]) value).length);
            out.write((byte[]) value);
        } else if (value instanceof int[]) {
            out.writeByte(8);
            out.writeInt(((int[]) value).length);
            for (int i : (int[]) value) out.writeInt(i);
        } else if (value instanceof long[]) {
            out.writeByte(9);
            out.writeInt(((long[]) value).length);
            for (long l : (long[]) value) out.writeLong(l);
        } else if (value instanceof double[]) {
            out.writeByte(10);
            out.writeInt(((double[]) value).length);
            for (double d : (double[]) value) out.writeDouble(d);
        } else if (value instanceof List) {
            out.writeByte(11);
            out.writeInt(((List<?>) value).size());
            for (Object o : (List<?>) value) writeValue(out, o);
        } else if (value instanceof Map) {
            out.writeByte(12);
            out.writeInt(((Map<?, ?>) value).size());
            for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
                writeValue(out, e.getKey());
                writeValue(out, e.getValue());
            }
        } else {
            throw new IllegalArgumentException("Unsupported value: '" + value + "' of type '" + value.getClass() + "'");
        }
    }

    private static Object readValue(ByteBuffer in) {
        byte type = in.get();
        switch (type) {
            case 0: return null;
            case 1: return true;
            case 2: return false;
            case 3: return in.getInt();
            case 4: return in.getLong();
            case 5: return in.getDouble();
            case 6: {
                byte[] utf8 = new byte[in.getInt()];
                in.get(utf8);
                return new String(utf8, StandardCharsets.UTF_8);
            }
            case 7: {
                byte[] bytes = new byte[in.getInt()];
                in.get(bytes);
                return bytes;
            }
            case 8: {
                int[] ints = new int[in.getInt()];
                for (int i = 0; i < ints.length; i++) ints[i] = in.getInt();
                return ints;
            }
            case 9: {
                long[] longs = new long[in.getInt()];
                for (int i = 0; i < longs.length; i++) longs[i] = in.getLong();
                return longs;
            }
            case 10: {
                double[] doubles = new double[in.getInt()];
                for (int i = 0; i < doubles.length; i++) doubles[i] = in.getDouble();
                return doubles;
            }
            case 11: {
                int size = in.getInt();
                List<Object> list = new ArrayList<>(size);
                for (int i = 0; i < size; i++) list.add(readValue(in));
                return list;
            }
            case 12: {
                int size = in.getInt();
                Map<Object, Object> map = new HashMap<>();
                for (int i = 0; i < size; i++) map.put(readValue(in), readValue(in));
                return map;
            }
            default:
                throw new IllegalArgumentException("Message corrupted, type " + type);
        }
    }
}
