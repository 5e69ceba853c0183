/*
 * Holds equal-sized BitRow blocks and a cursor for writing into them, and renders them as a byte
 * matrix in which each block is repeated vertically and the first block lands at the bottom.
 */
package app.bitstream;

import java.lang.reflect.Array;

public final class BlockBuffer {
    private final BitRow[] blocks;
    private final int blockBytes;
    private final int blockCount;
    private int current;

    BlockBuffer(int blockCount, int dataBitsPerRow) {
        this.blocks = new BitRow[blockCount];
        for (int i = 0, len = blocks.length; i < len; i++) {
            this.blocks[i] = new BitRow((dataBitsPerRow + 4) * 17 + 1);
        }
        this.blockBytes = dataBitsPerRow * 17;
        this.blockCount = blockCount;
        // The cursor starts before the first block, so advance must run before currentBlock, which
        // would otherwise index -1 and throw.
        this.current = -1;
    }

    BitRow currentBlock() {
        return this.blocks[this.current];
    }

    /**
     * Renders the internal grid into a 2D byte matrix
     *
     * @param scaleX      horizontal scale factor
     * @param blockHeight block height
     * @return 2D bit matrix
     */
    public byte[][] toByteMatrix(int scaleX, int blockHeight) {
        byte[][] matrix = (byte[][]) Array.newInstance(byte.class, blockCount * blockHeight, blockBytes * scaleX);

        for (int i = 0, len = blockCount * blockHeight; i < len; i++) {
            // With blockHeight 2 and 3 blocks, rows 5 and 4 come from block 0 and rows 1 and 0
            // come from block 2.
            matrix[len - i - 1] = blocks[i / blockHeight].scale(scaleX);
        }
        return matrix;
    }

    void advance() {
        this.current++;
    }
}
