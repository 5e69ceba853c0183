/*
 * Keeps a fixed-length row of 0/1 cells filled left to right by a cursor, then widens it by
 * repeating cells.
 */
package app.bitstream;

final class BitRow {
    private final byte[] bits;
    private int index;

    BitRow(int length) {
        this.bits = new byte[length];
        this.index = 0;
    }

    private void setBit(int index, boolean bit) {
        this.bits[index] = (byte) (bit ? 1 : 0);
    }

    void appendBits(boolean bit, int num) {
        for (int i = 0; i < num; i++) {
            setBit(this.index++, bit);
        }
    }

    byte[] scale(int xScale) {
        byte[] row = new byte[this.bits.length * xScale];

        for (int col = 0; col < row.length; col++) {
            // Column col copies cell col / xScale, so with xScale 3 columns 0 to 2 all copy cell
            // 0.
            row[col] = this.bits[(col / xScale)];
        }
        return row;
    }
}
