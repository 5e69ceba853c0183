/*
 * Round-trips a QR code: QrCodeWriter's matrix is rendered to pixels and decoded with ZXing's
 * QRCodeReader. The rendering helper is public and static so the other barcode test reuses it.
 */
package app.qrcode;

import static org.junit.Assert.assertEquals;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import org.junit.Test;

public class QrCodeWriterTest {

    /** Turns a written matrix into the picture a scanner would see. */
    public static BinaryBitmap picture(BitMatrix m) {
        int[] pixels = new int[m.getWidth() * m.getHeight()];
        for (int y = 0; y < m.getHeight(); y++)
            for (int x = 0; x < m.getWidth(); x++)
                pixels[y * m.getWidth() + x] = m.get(x, y) ? 0xFF000000 : 0xFFFFFFFF;
        return new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(m.getWidth(), m.getHeight(), pixels)));
    }

    @Test
    public void writtenCodeReadsBack() throws Exception {
        BitMatrix m = new QrCodeWriter().encode("ssid=cam;pw=1234", BarcodeFormat.QR_CODE, 200, 200);
        // The matrix is sized to the requested 200 px width.
        assertEquals(200, m.getWidth());
        assertEquals("ssid=cam;pw=1234", new QRCodeReader().decode(picture(m)).getText());
    }
}
