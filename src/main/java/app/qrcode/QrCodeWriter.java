/*
 * Turns text into a QR code bitmap through ZXing. encode checks its arguments, reads the
 * error-correction and margin hints with defaults L and 4, and has ZXing's Encoder build the
 * module grid. renderMatrix then scales that grid by a whole number and centres it in the
 * requested size.
 */
package app.qrcode;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.Writer;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;
import com.google.zxing.qrcode.encoder.ByteMatrix;
import com.google.zxing.qrcode.encoder.Encoder;
import com.google.zxing.qrcode.encoder.QRCode;

import java.util.Map;

public final class QrCodeWriter implements Writer {
    private static BitMatrix renderMatrix(QRCode input, int requestWidth, int requestHeight, int quietZone) {
        ByteMatrix matrix = input.getMatrix();
        if (matrix == null) {
            throw new IllegalStateException();
        }
        int width = matrix.getWidth();
        int height = matrix.getHeight();
        int qrWidth = (quietZone << 1) + width;
        int qrHeight = (quietZone << 1) + height;
        // A request smaller than the code plus its margin is raised to that size, so each module
        // gets at least one pixel; a 0x0 request for a 21-module code with margin 4 becomes 29x29.
        int outputWidth = Math.max(requestWidth, qrWidth);
        int outputHeight = Math.max(requestHeight, qrHeight);
        // For 21 modules, margin 4 and a 200x100 request: min(200 / 29, 100 / 29) = 3, so the
        // modules span 63 pixels, with padding (200 - 63) / 2 = 68 on the left and 18 on top.
        int multiple = Math.min(outputWidth / qrWidth, outputHeight / qrHeight);
        // Padding centres only the modules, so the blank border is whatever space is left and can
        // be wider than the margin.
        int leftPadding = (outputWidth - (width * multiple)) / 2;
        int topPadding = (outputHeight - (height * multiple)) / 2;
        int y = 0;
        int outputY = topPadding;
        BitMatrix output = new BitMatrix(outputWidth, outputHeight);
        while (y < height) {
            int x = 0;
            int outputX = leftPadding;
            while (x < width) {
                if (matrix.get(x, y) == (byte) 1) {
                    output.setRegion(outputX, outputY, multiple, multiple);
                }
                x++;
                outputX += multiple;
            }
            y++;
            outputY += multiple;
        }
        return output;
    }

    @Override
    public BitMatrix encode(String contents, BarcodeFormat format, int width, int height) throws WriterException {
        return encode(contents, format, width, height, null);
    }

    @Override
    public BitMatrix encode(String contents, BarcodeFormat format, int width, int height, Map map) throws WriterException {
        int quietZone;
        if (contents.isEmpty()) {
            throw new IllegalArgumentException("Found empty contents");
        } else if (format != BarcodeFormat.QR_CODE) {
            throw new IllegalArgumentException("Can only encode QR_CODE, but got " + format);
        } else if (width < 0 || height < 0) {
            throw new IllegalArgumentException("Requested dimensions are too small: " + width + "x" + height);
        } else {
            ErrorCorrectionLevel errorCorrectionLevel = ErrorCorrectionLevel.L;
            quietZone = 4;
            if (map != null) {
                if (map.containsKey(EncodeHintType.ERROR_CORRECTION)) {
                    // Hint values go through toString, so either an enum or its name works. An
                    // unknown name makes valueOf throw IllegalArgumentException, and a non-numeric
                    // margin throws NumberFormatException.
                    errorCorrectionLevel = ErrorCorrectionLevel.valueOf(map.get(EncodeHintType.ERROR_CORRECTION).toString());
                }
                if (map.containsKey(EncodeHintType.MARGIN)) {
                    quietZone = Integer.parseInt(map.get(EncodeHintType.MARGIN).toString());
                }
            }
            return renderMatrix(Encoder.encode(contents, errorCorrectionLevel, map), width, height, quietZone);
        }
    }
}
