/*
 * Names an automatic choice and three fixed compaction modes: text, byte and numeric.
 */
package app.bitstream;

public enum Pdf417Compaction {
    AUTO,
    TEXT,
    BYTE,
    NUMERIC
}
