/*
 * Wraps an index, a size and a ByteBuffer as read-only values, and converts bytes to uppercase hex
 * at two characters per byte.
 */
package app.camera;

import java.nio.ByteBuffer;

public class HexUtils {
    private int index;
    private int size;
    private ByteBuffer buffer;

    public HexUtils(int index, int bufferSize, ByteBuffer buffer) {
        this.index = index;
        this.size = bufferSize;
        this.buffer = buffer;
    }

    public static String toHex(byte[] value) {
        char[] hexChars = "0123456789ABCDEF".toCharArray();
        char[] result = new char[value.length * 2];
        for (int i = 0; i < value.length; i++) {
            // Masking gives 0 to 255, so a negative byte still indexes the table: -1 becomes 255,
            // and its high and low four bits both pick F.
            int v = value[i] & 0xFF;
            result[i * 2] = hexChars[v >>> 4];
            result[(i * 2) + 1] = hexChars[v & 15];
        }
        return new String(result);
    }

    public ByteBuffer getBuffer() {
        return this.buffer;
    }

    public int getIndex() {
        return this.index;
    }

    public int getSize() {
        return this.size;
    }
}
