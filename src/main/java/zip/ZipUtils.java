/*
 * Computes a CRC32 over a zip file's central directory. findEndOfCentralDirectory scans backwards
 * for the end record and reads the directory's size and offset from it. computeCrc then checksums
 * exactly that byte range, and zipCrc opens the file read-only, chains the two calls and closes
 * the file in finally.
 */
package zip;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.zip.CRC32;
import java.util.zip.ZipException;

/**
 * Предоставляет статические методы для расчета CRC zip-файла
 */
abstract class ZipUtils {

    private static final int BLOCK_SIZE = 16 * 1024;
    private static final int SIGNATURE_SIZE = 4;
    private static final int END_OF_CENTRAL_DIR_SIZE = 22;
    private static final int SIGNATURE_END_OF_CENTRAL_DIR = 0x06054b50;

    static class CentralDirectory {

        long offset;
        long size;
    }

    /**
     * Расчет контрольной суммы центрального каталога zip-файла
     *
     * @param in               raf для этого zip-файла
     * @param centralDirectory центральный каталог
     * @return контрольная сумма центрального каталога
     */
    static long computeCrc(RandomAccessFile in, CentralDirectory centralDirectory) throws IOException {
        CRC32 crc = new CRC32();
        long size = centralDirectory.size;
        in.seek(centralDirectory.offset);
        byte[] buffer = new byte[BLOCK_SIZE];
        // Each read takes at most BLOCK_SIZE bytes and never goes past the directory. A 40000-byte
        // directory is read as 16384, 16384 and 7232 bytes, and an early end of file stops the
        // loop.
        int b = in.read(buffer, 0, (int) Math.min(BLOCK_SIZE, size));
        while (b != -1) {
            crc.update(buffer, 0, b);
            size -= b;
            if (size == 0) break;
            b = in.read(buffer, 0, (int) Math.min(BLOCK_SIZE, size));
        }
        return crc.getValue();
    }

    /**
     * Найти запись конца центрального каталога.
     * Именно там записаны размер и смещение центрального каталога.
     *
     * @param in raf для этого zip-файла
     * @return центральный каталог
     */
    static CentralDirectory findEndOfCentralDirectory(RandomAccessFile in) throws IOException {
        long endOfZipFile = in.length();
        // The scan begins where the last 22-byte record could start and steps back one byte at a
        // time, stopping 65558 bytes before the end or at offset zero.
        long position = endOfZipFile - END_OF_CENTRAL_DIR_SIZE;
        if (position < 0) throw new ZipException("File too short to be a zip file: " + in.length());
        long stopPosition = endOfZipFile - 65558;
        if (stopPosition < 0) stopPosition = 0;
        // readInt is big-endian while zip fields are little-endian, so the signature is
        // byte-reversed once instead of reversing every value read.
        final int endOfCentralDirMagic = Integer.reverseBytes(SIGNATURE_END_OF_CENTRAL_DIR);
        do {
            in.seek(position);
            if (in.readInt() == endOfCentralDirMagic) {
                break;
            }
            position--;
        } while (position >= stopPosition);

        // On a match the file pointer sits just past the four signature bytes, which the skip
        // below depends on.
        if (position < stopPosition) throw new ZipException("End Of Central Directory signature not found");

        // пропуск номеров дисков и количества записей
        in.skipBytes(SIGNATURE_SIZE / 2 + SIGNATURE_SIZE / 2 + SIGNATURE_SIZE / 2
                + SIGNATURE_SIZE / 2);

        CentralDirectory centralDirectory = new CentralDirectory();

        // The bytes are reversed to little-endian order and masked as unsigned, so a value read as
        // -1 becomes 4294967295 instead of a negative size.
        centralDirectory.size = Integer.reverseBytes(in.readInt()) & 0xffffffffL;
        centralDirectory.offset = Integer.reverseBytes(in.readInt()) & 0xffffffffL;
        return centralDirectory;
    }

    static long zipCrc(File file) throws IOException {
        RandomAccessFile in = new RandomAccessFile(file, "r");
        try {
            return computeCrc(in, findEndOfCentralDirectory(in));
        } finally {
            in.close();
        }
    }

}
