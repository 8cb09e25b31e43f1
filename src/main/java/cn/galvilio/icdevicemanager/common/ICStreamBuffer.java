package cn.galvilio.icdevicemanager.common;

/**
 * A byte buffer with a read/write position. Numbers are little-endian unless SetLittleEndian(false)
 * is called; ReadByte and ReadShort are unsigned.
 */
public class ICStreamBuffer {
    private final byte[] buffer;
    private int position;
    private boolean littleEndian = true;

    private ICStreamBuffer(byte[] buffer) {
        this.buffer = buffer;
    }

    public static ICStreamBuffer createWithData(byte[] data) {
        return new ICStreamBuffer(data);
    }

    public static ICStreamBuffer createWithSize(int size) {
        return new ICStreamBuffer(new byte[size]);
    }

    public void SetLittleEndian(boolean littleEndian) {
        this.littleEndian = littleEndian;
    }

    public int ReadByte() {
        return buffer[position++] & 0xff;
    }

    public int ReadShort() {
        return (int) readNumber(2);
    }

    public int ReadInt() {
        return (int) readNumber(4);
    }

    public void Read(byte[] dst, int len) {
        System.arraycopy(buffer, position, dst, 0, len);
        position += len;
    }

    public void Skip(int len) {
        position += len;
    }

    public void WriteByte(byte value) {
        buffer[position++] = value;
    }

    public void WriteInt(int value) {
        for (int i = 0; i < 4; i++) {
            int shift = littleEndian ? i * 8 : (3 - i) * 8;
            buffer[position++] = (byte) (value >> shift);
        }
    }

    public byte[] GetBuffer() {
        return buffer;
    }

    public int GetSize() {
        return buffer.length;
    }

    public int GetPosition() {
        return position;
    }

    public boolean isEOF() {
        return position >= buffer.length;
    }

    private long readNumber(int count) {
        long value = 0;
        for (int i = 0; i < count; i++) {
            int shift = littleEndian ? i * 8 : (count - 1 - i) * 8;
            value |= (long) (buffer[position++] & 0xff) << shift;
        }
        return value;
    }
}
