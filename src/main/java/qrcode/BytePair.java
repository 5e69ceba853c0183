/*
 * Holds the two arrays it is given by reference, so later changes to either array show through its
 * getters.
 */
package qrcode;

/**
 * Holds two byte arrays.
 */
final class BytePair {

    private final byte[] first;
    private final byte[] second;

    BytePair(final byte[] first, final byte[] second) {
        this.first = first;
        this.second = second;
    }

    public byte[] getFirst() {
        return first;
    }

    public byte[] getSecond() {
        return second;
    }
}
