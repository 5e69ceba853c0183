/*
 * Turns text into a PDF417 bit matrix sized for a requested width and height, using ZXing's PDF417
 * encoder. encode checks the format and reads optional hints into the encoder, the margin and the
 * error-correction level. buildMatrix then generates the code, turns it to match the target's
 * orientation and picks a whole-number scale. toBitMatrix adds the quiet margin. rotate90 is
 * applied both to the first 1x4 matrix and again to the rescaled one, so both keep the same
 * orientation.
 */
package barcode.pdf417.writer;

import com.google.zxing.common.BitMatrix;

import com.google.zxing.pdf417.encoder.Compaction;
import com.google.zxing.pdf417.encoder.Dimensions;
import com.google.zxing.pdf417.encoder.PDF417;

import java.lang.reflect.Array;
import java.nio.charset.Charset;
import java.util.Map;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.Writer;
import com.google.zxing.WriterException;

public final class Pdf417Writer implements Writer {
   private static BitMatrix buildMatrix(PDF417 encoder, String contents, int errorCorrectionLevel, int width, int height, int margin) throws WriterException {
      encoder.generateBarcodeLogic(contents, errorCorrectionLevel);
      // Modules are first taken at 1 by 4; this rendering is used only to decide the orientation
      // and the scale.
      byte[][] code = encoder.getBarcodeMatrix().getScaledMatrix(1, 4);
      boolean rotated = false;
      boolean codeIsTall;
      if(code[0].length >= code.length) {
         codeIsTall = false;
      } else {
         codeIsTall = true;
      }

      boolean targetIsTall;
      if(height > width) {
         targetIsTall = true;
      } else {
         targetIsTall = false;
      }

      // Rotate when the code's orientation differs from the requested area's
      if(codeIsTall ^ targetIsTall) {
         code = rotate90(code);
         rotated = true;
      }

      // Scale is the smaller whole ratio, so the code fits both ways: a 100x40 code in a 300x200
      // area gives 3 and 5, so 3. A scale of zero or one keeps the 1x4 matrix.
      int scaleX = width / code[0].length;
      int scale = height / code.length;
      if(scaleX < scale) {
         scale = scaleX;
      }

      if(scale > 1) {
         // Rows stay four times taller than columns are wide, matching the first 1x4 rendering:
         // scale 3 gives getScaledMatrix(3, 12).
         byte[][] scaledCode = encoder.getBarcodeMatrix().getScaledMatrix(scale, scale << 2);
         if(rotated) {
            scaledCode = rotate90(scaledCode);
         }

         code = scaledCode;
      }

      return toBitMatrix(code, margin);
   }

   private static BitMatrix toBitMatrix(byte[][] input, int margin) {
      int doubleMargin = margin * 2;
      // The margin is added on all four sides: with margin 30 and a 300x120 code, the matrix is
      // 360x180.
      BitMatrix output = new BitMatrix(doubleMargin + input[0].length, doubleMargin + input.length);
      output.clear();
      // Rows are written from the bottom of the matrix upwards
      int outputY = output.getHeight() - margin - 1;

      // outputY steps down once per input row, so in that example row 0 lands on y 149 and row 119
      // on y 30.
      for(int row = 0; row < input.length; --outputY) {
         for(int column = 0; column < input[0].length; ++column) {
            if(input[row][column] == 1) {
               output.set(column + margin, outputY);
            }
         }

         ++row;
      }

      return output;
   }

   private static byte[][] rotate90(byte[][] input) {
      int width = input[0].length;
      int height = input.length;
      byte[][] rotated = (byte[][])Array.newInstance(Byte.TYPE, new int[]{width, height});

      for(int row = 0; row < input.length; ++row) {
         int inverseRow = input.length - row - 1;

         for(int column = 0; column < input[0].length; ++column) {
            // Cell (row, column) moves to (column, height-1-row): a 2x3 input becomes 3x2, and its
            // top-left cell goes to row 0, column 1.
            rotated[column][inverseRow] = input[row][column];
         }
      }

      return rotated;
   }

   @Override
   public BitMatrix encode(String contents, BarcodeFormat format, int width, int height) throws WriterException {
      // Passing null hints leaves margin 30 and error-correction level 2.
      return encode(contents, format, width, height, null);
   }

   @Override
   public BitMatrix encode(String contents, BarcodeFormat format, int width, int height, Map hints) throws WriterException {
      if(format != BarcodeFormat.PDF_417) {
         throw new IllegalArgumentException("Can only encode PDF_417, but got " + format);
      } else {
         PDF417 encoder = new PDF417();
         int margin = 30;
         int errorCorrectionLevel = 2;
         if(hints != null) {
            EncodeHintType compactHint = EncodeHintType.PDF417_COMPACT;
            if(hints.containsKey(compactHint)) {
               // The hint is read through toString, so any text other than true, in any letter
               // case, turns compact mode off.
               encoder.setCompact(Boolean.valueOf(hints.get(compactHint).toString()));
            }

            EncodeHintType compactionHint = EncodeHintType.PDF417_COMPACTION;
            if(hints.containsKey(compactionHint)) {
               // Compaction.valueOf needs an exact constant name and throws
               // IllegalArgumentException otherwise.
               encoder.setCompaction(Compaction.valueOf(hints.get(compactionHint).toString()));
            }

            EncodeHintType dimensionsHint = EncodeHintType.PDF417_DIMENSIONS;
            if(hints.containsKey(dimensionsHint)) {
               Dimensions dimensions = (Dimensions) hints.get(dimensionsHint);
               encoder.setDimensions(dimensions.getMaxCols(), dimensions.getMinCols(), dimensions.getMaxRows(), dimensions.getMinRows());
            }

            EncodeHintType marginHint = EncodeHintType.MARGIN;
            if(hints.containsKey(marginHint)) {
               // A margin that is not an integer makes parseInt throw NumberFormatException.
               margin = Integer.parseInt(hints.get(marginHint).toString());
            }

            EncodeHintType errorCorrectionHint = EncodeHintType.ERROR_CORRECTION;
            if(hints.containsKey(errorCorrectionHint)) {
               errorCorrectionLevel = Integer.parseInt(hints.get(errorCorrectionHint).toString());
            }

            EncodeHintType charsetHint = EncodeHintType.CHARACTER_SET;
            if(hints.containsKey(charsetHint)) {
               encoder.setEncoding(Charset.forName(hints.get(charsetHint).toString()));
            }
         }

         return buildMatrix(encoder, contents, errorCorrectionLevel, width, height, margin);
      }
   }
}
