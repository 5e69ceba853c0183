/*
 * Round-trips PDF417 codes through Pdf417Writer and ZXing's PDF417Reader, reusing the QR test's
 * rendering helper; the second test pins the column count through the dimensions hint.
 */
package barcode.pdf417.writer;

import static org.junit.Assert.assertEquals;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.pdf417.PDF417Reader;
import com.google.zxing.pdf417.encoder.Dimensions;
import java.util.HashMap;
import java.util.Map;
import org.junit.Test;

import static app.qrcode.QrCodeWriterTest.picture;

public class Pdf417WriterTest {

    @Test
    public void writtenCodeReadsBack() throws Exception {
        BitMatrix m = new Pdf417Writer().encode("camera 42", BarcodeFormat.PDF_417, 400, 200);
        assertEquals("camera 42", new PDF417Reader().decode(picture(m)).getText());
    }

    @Test
    public void dimensionsHintSetsTheColumns() throws Exception {
        Map<EncodeHintType, Object> hints = new HashMap<>();
        // ZXing's Dimensions takes min and max columns, then min and max rows, so 5 and 5 force
        // exactly five data columns.
        hints.put(EncodeHintType.PDF417_DIMENSIONS, new Dimensions(5, 5, 3, 30));
        hints.put(EncodeHintType.MARGIN, 10);
        BitMatrix m = new Pdf417Writer().encode("camera 42", BarcodeFormat.PDF_417, 0, 0, hints);
        // start, left and right row indicators, 5 data columns of 17 modules, stop of 18
        assertEquals(2 * 10 + 17 * (5 + 4) + 1, m.getWidth());
        assertEquals("camera 42", new PDF417Reader().decode(picture(m)).getText());
    }
}
