/*
 * Scores a module matrix with four penalty rules and tells whether a mask pattern selects a given
 * cell; callers add the rule scores themselves. The rules read the ByteMatrix backing rows
 * directly. Rules 1 and 2 compare raw byte values, while rules 3 and 4 treat 1 as dark. Rules 1
 * and 3 scan both rows and columns, rule 2 checks every 2x2 window, and rule 4 looks at the whole
 * grid.
 */
package qrcode;

/**
 * Mask penalty and mask pattern helpers for a module matrix.
 */
abstract class MaskPenalty {
    /**
     * Row/column consecutive-run penalty. Penalty is 3 + (run length - 5) for
     * each run of five or more same-color modules.
     */
    static int penaltyRule1(final ByteMatrix matrix) {
        return runPenalty(matrix, true) + runPenalty(matrix, false);
    }

    /**
     * alongWidth true walks each row across x; false swaps the loop bounds and walks each column
     * down y through image[j][i].
     */
    private static int runPenalty(final ByteMatrix matrix, final boolean alongWidth) {
        final int rowCount = alongWidth ? matrix.getHeight() : matrix.getWidth();
        final int columnCount = alongWidth ? matrix.getWidth() : matrix.getHeight();
        final byte[][] image = matrix.getMatrix();
        int penalty = 0;
        for (int i = 0; i < rowCount; ++i) {
            // -1 never matches a 0 or 1 cell, so each line's first such cell starts a new run.
            byte lastValue = -1;
            int runLength = 0;
            for (int j = 0; j < columnCount; ++j) {
                final byte value = alongWidth ? image[i][j] : image[j][i];
                if (value == lastValue) {
                    ++runLength;
                    continue;
                }
                // A run is scored when a different value ends it, e.g. seven equal cells then a
                // change add 3 + 2 = 5.
                if (runLength >= 5) {
                    penalty += 3 + (runLength - 5);
                }
                lastValue = value;
                runLength = 1;
            }
            // Scores a run that reaches the end of the line, which no change closes.
            if (runLength >= 5) {
                penalty += 3 + (runLength - 5);
            }
        }
        return penalty;
    }

    /**
     * 2x2 same-color block penalty.
     */
    static int penaltyRule2(final ByteMatrix matrix) {
        // Windows overlap and each uniform one counts once, e.g. a 3x3 block of one value holds
        // four windows and scores 12.
        final byte[][] bytes = matrix.getMatrix();
        final int width = matrix.getWidth();
        final int height = matrix.getHeight();
        int penalty = 0;
        for (int y = 0, heightMinus1 = height - 1; y < heightMinus1; ++y) {
            for (int x = 0, widthMinus1 = width - 1; x < widthMinus1; ++x) {
                final int value = bytes[y][x];
                if (value == bytes[y][x + 1] && value == bytes[y + 1][x] && value == bytes[y + 1][x + 1]) {
                    ++penalty;
                }
            }
        }
        return 3 * penalty;
    }

    /**
     * Finder-like 1:1:3:1:1 pattern with 4 cells of light margin.
     */
    static int penaltyRule3(final ByteMatrix matrix) {
        final byte[][] bytes = matrix.getMatrix();
        final int width = matrix.getWidth();
        final int height = matrix.getHeight();
        int penalty = 0;
        for (int y = 0; y < height; ++y) {
            for (int x = 0; x < width; ++x) {
                final byte[] row = bytes[y];
                // A pattern counts when the four cells before x or the four after x + 6 hold no 1,
                // with cells past the edge treated as clear, so a match starting at x = 0 always
                // counts.
                if (x + 6 < width
                        && row[x] == 1
                        && row[x + 1] == 0
                        && row[x + 2] == 1
                        && row[x + 3] == 1
                        && row[x + 4] == 1
                        && row[x + 5] == 0
                        && row[x + 6] == 1
                        && (isClearRange(row, x - 4, x) || isClearRange(row, x + 7, x + 11))) {
                    ++penalty;
                }
                // Same test down column x, so one spot can score both across and down; each match
                // costs 40.
                if (y + 6 < height
                        && bytes[y][x] == 1
                        && bytes[y + 1][x] == 0
                        && bytes[y + 2][x] == 1
                        && bytes[y + 3][x] == 1
                        && bytes[y + 4][x] == 1
                        && bytes[y + 5][x] == 0
                        && bytes[y + 6][x] == 1
                        && (isClearColumnRange(bytes, x, y - 4, y) || isClearColumnRange(bytes, x, y + 7, y + 11))) {
                    ++penalty;
                }
            }
        }
        return penalty * 40;
    }

    /**
     * Dark/light proportion penalty.
     */
    static int penaltyRule4(final ByteMatrix matrix) {
        final byte[][] bytes = matrix.getMatrix();
        final int width = matrix.getWidth();
        final int height = matrix.getHeight();
        int dark = 0;
        for (int y = 0; y < height; ++y) {
            final byte[] row = bytes[y];
            for (int x = 0; x < width; ++x) {
                dark += row[x] == 1 ? 1 : 0;
            }
        }
        final int total = matrix.getHeight() * matrix.getWidth();
        // num is twice the distance of dark from half of total, floored to steps of 10 by integer
        // division. Example: 100 cells with 63 dark gives 26, then 260 / 100 = 2, a penalty of 20.
        // An empty matrix makes total 0 and the division throws ArithmeticException.
        final int num = Math.abs((dark << 1) - total);
        return 10 * ((num * 10) / total);
    }

    /**
     * True where the pattern's expression is 0, e.g. pattern 0 at (1, 1) is true and at (1, 2)
     * false; patterns outside 0..7 throw.
     */
    static boolean isMaskedCell(final int maskPattern, final int x, final int y) {
        int intermediate;
        int temp;
        switch (maskPattern) {
            case 0:
                // + binds tighter than &, so this is (x + y) & 1.
                intermediate = x + y & 1;
                break;
            case 1:
                intermediate = y & 1;
                break;
            case 2:
                intermediate = x % 3;
                break;
            case 3:
                intermediate = (x + y) % 3;
                break;
            case 4:
                // Parsed as (x / 3 + y / 2) & 1 with integer division, e.g. (4, 3) gives (1 + 1) &
                // 1 = 0.
                intermediate = (x / 3 + y / 2 & 1);
                break;
            case 5:
                temp = x * y;
                // Zero only when x * y is even and divisible by 3, e.g. (2, 3) is true and (1, 3)
                // false.
                intermediate = (temp & 1) + (x * y) % 3;
                break;
            case 6:
                temp = x * y;
                intermediate = (((temp & 1) + (x * y) % 3) % 2);
                break;
            case 7:
                temp = x * y;
                intermediate = (((temp % 3) + ((x + y) & 1)) % 2);
                break;
            default:
                throw new IllegalArgumentException("Invalid mask pattern: " + maskPattern);
        }
        return intermediate == 0;
    }

    /**
     * Checks the half-open range [from, to) clipped to the row, so a range wholly outside the row
     * counts as clear.
     */
    private static boolean isClearRange(final byte[] row, final int from, final int to) {
        for (int i = Math.max(from, 0), end = Math.min(to, row.length); i < end; ++i) {
            if (row[i] == 1) {
                return false;
            }
        }
        return true;
    }

    /**
     * Same half-open, clipped check down column x.
     */
    private static boolean isClearColumnRange(final byte[][] image, final int x, final int from, final int to) {
        for (int y = Math.max(from, 0), end = Math.min(to, image.length); y < end; ++y) {
            if (image[y][x] == 1) {
                return false;
            }
        }
        return true;
    }
}
