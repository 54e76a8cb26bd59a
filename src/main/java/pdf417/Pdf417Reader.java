/*
 * Implements ZXing's Reader for PDF417. It detects barcodes in a bitmap, decodes each detected
 * symbol with PDF417ScanningDecoder, and wraps the text, raw bytes, points and metadata in a
 * Result. The public decode methods run detection in single mode and return the first result or
 * throw NotFoundException. The width helpers turn horizontal distances between the detector's
 * points into the minimum and maximum codeword widths passed to the decoder.
 */
package pdf417;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.ChecksumException;
import com.google.zxing.FormatException;
import com.google.zxing.NotFoundException;
import com.google.zxing.Reader;
import com.google.zxing.Result;
import com.google.zxing.ResultMetadataType;
import com.google.zxing.ResultPoint;
import com.google.zxing.common.DecoderResult;
import com.google.zxing.pdf417.PDF417ResultMetadata;
import com.google.zxing.pdf417.decoder.PDF417ScanningDecoder;
import com.google.zxing.pdf417.detector.Detector;
import com.google.zxing.pdf417.detector.PDF417DetectorResult;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public final class Pdf417Reader implements Reader {
  private static Result[] decodeRows(BinaryBitmap image, Map hints, boolean multi) throws FormatException, ChecksumException, NotFoundException {
    List results = new ArrayList();
    // decode passes multi as false, but the loop below handles however many point sets the
    // detector returns.
    PDF417DetectorResult detectorResult = Detector.detect(image, hints, multi);

    for(ResultPoint[] points : (List<ResultPoint[]>) detectorResult.getPoints()) {
      // Points 4 to 7 go to the decoder as its four point arguments, together with the width
      // bounds worked out from all eight points.
      DecoderResult decoderResult = PDF417ScanningDecoder.decode(detectorResult.getBits(), points[4], points[5], points[6], points[7], minWidth(points), maxWidth(points));
      Result result = new Result(decoderResult.getText(), decoderResult.getRawBytes(), points, BarcodeFormat.PDF_417);
      result.putMetadata(ResultMetadataType.ERROR_CORRECTION_LEVEL, decoderResult.getECLevel());
      // getOther is cast to PDF417ResultMetadata, and the extra metadata is attached only when it
      // is present.
      PDF417ResultMetadata pdf417ResultMetadata = (PDF417ResultMetadata)decoderResult.getOther();
      if(pdf417ResultMetadata != null) {
        result.putMetadata(ResultMetadataType.PDF417_EXTRA_METADATA, pdf417ResultMetadata);
      }

      results.add(result);
    }

    return (Result[])results.toArray(new Result[results.size()]);
  }

  private static int maxWidth(ResultPoint[] points) {
    // Each term is a horizontal distance, and the 6–2 and 7–3 pairs are scaled by 17/18 with
    // integer division. For example, distances 170, 180, 160 and 90 give max(170, 170, 160, 85) =
    // 170.
    return Math.max(Math.max(pairDistance(points[0], points[4]), pairDistance(points[6], points[2]) * 17 / 18), Math.max(pairDistance(points[1], points[5]), pairDistance(points[7], points[3]) * 17 / 18));
  }

  private static int pairDistance(ResultPoint point1, ResultPoint point2) {
    // A missing point gives 0, so it cannot win the max unless every pair is missing. The cast
    // truncates fractional pixels.
    return point1 != null && point2 != null?(int)Math.abs(point1.getX() - point2.getX()):0;
  }

  /**
   * This mirrors maxWidth but takes the smallest of the four terms, using minDistance for each
   * pair.
   */
  private static int minWidth(ResultPoint[] points) {
    return Math.min(Math.min(minDistance(points[0], points[4]), minDistance(points[6], points[2]) * 17 / 18), Math.min(minDistance(points[1], points[5]), minDistance(points[7], points[3]) * 17 / 18));
  }

  /**
   * A missing point gives Integer.MAX_VALUE instead of 0.
   */
  private static int minDistance(ResultPoint point1, ResultPoint point2) {
    return point1 != null && point2 != null?(int)Math.abs(point1.getX() - point2.getX()):Integer.MAX_VALUE;
  }

  @Override
  public Result decode(BinaryBitmap image) throws FormatException, ChecksumException, NotFoundException {
    return decode(image, null);
  }

  @Override
  public Result decode(BinaryBitmap image, Map hints) throws FormatException, ChecksumException, NotFoundException {
    Result[] result = decodeRows(image, hints, false);
    // The first element is used only when the array is non-empty and that element is not null;
    // otherwise NotFoundException is thrown.
    if(result != null && result.length != 0 && result[0] != null) {
      return result[0];
    } else {
      throw NotFoundException.getNotFoundInstance();
    }
  }

  /**
   * The reader keeps no fields, so reset has no state to clear.
   */
  @Override
  public void reset() {
  }
}
