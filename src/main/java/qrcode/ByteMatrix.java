/*
 * Stores a grid row by row as bytes[y][x], while every accessor takes x before y. getMatrix
 * returns the backing array itself, and MaskPenalty reads it directly, so writes made through
 * either side are shared.
 */
package qrcode;

/**
 * Small byte matrix indexed by x (width) and y (height).
 */
public final class ByteMatrix {
    private final byte[][] bytes;
    private final int width;
    private final int height;

    public ByteMatrix(final int width, final int height) {
        // A new matrix starts as all 0 until fill or set changes it.
        bytes = new byte[height][width];
        this.width = width;
        this.height = height;
    }

    public void fill(final byte value) {
        for (int y = 0; y < height; ++y) {
            for (int x = 0; x < width; ++x) {
                bytes[y][x] = value;
            }
        }
    }

    public byte get(final int x, final int y) {
        return bytes[y][x];
    }

    public byte[][] getMatrix() {
        return bytes;
    }

    public int getHeight() {
        return height;
    }

    public int getWidth() {
        return width;
    }

    public void set(final int x, final int y, final int value) {
        // The int is narrowed to a byte, keeping its low 8 bits, e.g. 257 stores 1.
        bytes[y][x] = (byte) value;
    }

    public void setBoolean(final int x, final int y, final boolean value) {
        bytes[y][x] = value ? (byte) 1 : (byte) 0;
    }

    @Override
    public String toString() {
        final StringBuilder buffer = new StringBuilder(width * 2 * height + 2);
        for (int y = 0, height = this.height; y < height; ++y) {
            for (int x = 0, width = this.width; x < width; ++x) {
                // Only 0 and 1 print as digits; any other value prints as two spaces so the
                // columns stay aligned.
                switch (bytes[y][x]) {
                    case 0:
                        buffer.append(" 0");
                        break;
                    case 1:
                        buffer.append(" 1");
                        break;
                    default:
                        buffer.append("  ");
                        break;
                }
            }
            buffer.append('\n');
        }
        return buffer.toString();
    }
}
