package cn.galvilio.icbleprotocol;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the station maker's packet codec, which can't be had here. It is this project's own
 * frame format, not the stations' real one: a frame is 0xA5, the code, a 2-byte little-endian body
 * length, the body and a 1-byte sum of code, length and body. The body is a map of named values,
 * each tagged: 'i' a 4-byte int, 's' a 2-byte length and UTF-8 text, 'l' a 2-byte count and that
 * many values, 'm' a 2-byte count and that many named values. Frames travel in packets of at most
 * 20 bytes.
 */
public class ICBleProtocol {
    private static final int MAGIC = 0xA5;
    private static final int PACKET_SIZE = 20;

    /** Bytes received so far, one buffer per param nodeId. */
    private final Map<Object, ByteArrayOutputStream> buffers = new HashMap<>();

    public enum ICBleProtocolVer {
        ICBleProtocolVerJumpRopeSt,
        ICBleProtocolVerJumpRopeStHW
    }

    /** Every version shares the one frame format of this stand-in. */
    public static ICBleProtocol create(ICBleProtocolVer ver) {
        return new ICBleProtocol();
    }

    /** Encodes the map as one frame with the code and splits it into packets. */
    public List<byte[]> encodeData(Map<String, Object> data, int code) {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        writeEntries(body, data);
        ByteArrayOutputStream frame = new ByteArrayOutputStream();
        frame.write(MAGIC);
        frame.write(code);
        writeShort(frame, body.size());
        frame.writeBytes(body.toByteArray());
        byte[] bytes = frame.toByteArray();
        frame.write(sum(bytes, bytes.length));

        bytes = frame.toByteArray();
        List<byte[]> packets = new ArrayList<>();
        for (int i = 0; i < bytes.length; i += PACKET_SIZE) {
            byte[] packet = new byte[Math.min(PACKET_SIZE, bytes.length - i)];
            System.arraycopy(bytes, i, packet, 0, packet.length);
            packets.add(packet);
        }
        return packets;
    }

    /**
     * Adds a packet to the buffer of param's nodeId. Answers Perfect with the whole frame once it is
     * complete, Incomplete while bytes are missing, and Corrupt when the bytes are no frame or the
     * sum does not match; the buffer starts again after Perfect or Corrupt.
     */
    public ICBleProtocolPacketData addData(byte[] packet, Map<String, Object> param) {
        Object key = param.get("nodeId");
        ByteArrayOutputStream buffer = buffers.computeIfAbsent(key, k -> new ByteArrayOutputStream());
        buffer.writeBytes(packet);
        byte[] bytes = buffer.toByteArray();

        ICBleProtocolPacketData result = new ICBleProtocolPacketData();
        if (bytes.length > 0 && (bytes[0] & 0xff) != MAGIC) {
            result.status = ICBleProtocolPacketData.ICBlePacketStatus.ICBlePacketStatusCorrupt;
        } else if (bytes.length < 4 || bytes.length < frameLength(bytes, 0)) {
            result.status = ICBleProtocolPacketData.ICBlePacketStatus.ICBlePacketStatusIncomplete;
            return result;
        } else if (bytes.length > frameLength(bytes, 0) || sum(bytes, bytes.length - 1) != (bytes[bytes.length - 1] & 0xff)) {
            result.status = ICBleProtocolPacketData.ICBlePacketStatus.ICBlePacketStatusCorrupt;
        } else {
            result.status = ICBleProtocolPacketData.ICBlePacketStatus.ICBlePacketStatusPerfect;
            result.data = bytes;
        }
        buffers.remove(key);
        return result;
    }

    /**
     * Decodes the frames from offset on: one map each, its entries plus "opcode" = its code, unless
     * the entries carry an "opcode" of their own (as an acknowledgement does).
     */
    public List<Map<String, Object>> decodeData(byte[] data, int offset) {
        List<Map<String, Object>> result = new ArrayList<>();
        while (offset + 4 <= data.length && (data[offset] & 0xff) == MAGIC && offset + frameLength(data, offset) <= data.length) {
            Map<String, Object> map = readEntries(new Reader(data, offset + 4));
            map.putIfAbsent("opcode", data[offset + 1] & 0xff);
            result.add(map);
            offset += frameLength(data, offset);
        }
        return result;
    }

    private static int frameLength(byte[] bytes, int offset) {
        return 5 + ((bytes[offset + 2] & 0xff) | (bytes[offset + 3] & 0xff) << 8);
    }

    /** The sum of the bytes after the magic byte, up to end. */
    private static int sum(byte[] bytes, int end) {
        int sum = 0;
        for (int i = 1; i < end; i++) {
            sum += bytes[i] & 0xff;
        }
        return sum & 0xff;
    }

    private static void writeShort(ByteArrayOutputStream out, int value) {
        out.write(value);
        out.write(value >> 8);
    }

    private static void writeEntries(ByteArrayOutputStream out, Map<?, ?> map) {
        writeShort(out, map.size());
        for (Map.Entry<?, ?> entry : map.entrySet()) {
            byte[] key = entry.getKey().toString().getBytes(StandardCharsets.UTF_8);
            out.write(key.length);
            out.writeBytes(key);
            writeValue(out, entry.getValue());
        }
    }

    private static void writeValue(ByteArrayOutputStream out, Object value) {
        if (value instanceof Integer) {
            int v = (Integer) value;
            out.write('i');
            writeShort(out, v);
            writeShort(out, v >> 16);
        } else if (value instanceof String) {
            byte[] text = ((String) value).getBytes(StandardCharsets.UTF_8);
            out.write('s');
            writeShort(out, text.length);
            out.writeBytes(text);
        } else if (value instanceof List) {
            List<?> list = (List<?>) value;
            out.write('l');
            writeShort(out, list.size());
            for (Object item : list) {
                writeValue(out, item);
            }
        } else if (value instanceof Map) {
            out.write('m');
            writeEntries(out, (Map<?, ?>) value);
        } else {
            throw new IllegalArgumentException("cannot encode " + value);
        }
    }

    private static Map<String, Object> readEntries(Reader in) {
        Map<String, Object> map = new HashMap<>();
        int count = in.readShort();
        for (int i = 0; i < count; i++) {
            int keyLength = in.data[in.position++] & 0xff;
            String key = new String(in.data, in.position, keyLength, StandardCharsets.UTF_8);
            in.position += keyLength;
            map.put(key, readValue(in));
        }
        return map;
    }

    private static Object readValue(Reader in) {
        int tag = in.data[in.position++];
        if (tag == 'i') {
            return in.readShort() | in.readShort() << 16;
        } else if (tag == 's') {
            int length = in.readShort();
            String text = new String(in.data, in.position, length, StandardCharsets.UTF_8);
            in.position += length;
            return text;
        } else if (tag == 'l') {
            int count = in.readShort();
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < count; i++) {
                list.add(readValue(in));
            }
            return list;
        }
        return readEntries(in);
    }

    private static class Reader {
        final byte[] data;
        int position;

        Reader(byte[] data, int position) {
            this.data = data;
            this.position = position;
        }

        int readShort() {
            int value = (data[position] & 0xff) | (data[position + 1] & 0xff) << 8;
            position += 2;
            return value;
        }
    }
}
