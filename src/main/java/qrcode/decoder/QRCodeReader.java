package qrcode.decoder;

import e7.c_2;
import e7.f_2;
import e7.j_2;
import e7.l_2;
import e7.n_2;
import e7.o_2;
import e7.p_2;

import i7.b_2;
import i7.g_2;

import java.util.List;
import java.util.Map;

import z7.e_2;
import z7.i_2;

/**
 * This implementation can detect and decode QR Codes in an image.
 */
public class QRCodeReader implements l_2 {

    /**
     * Shared empty array, returned as the points when no positions are located.
     */
    private static final p_2[] NO_POINTS = new p_2[0];

    private final e_2 decoder = new e_2();

    /**
     * Locates and decodes a QR code in an image.
     *
     * @return the decoded result together with its metadata
     */
    @Override
    public final n_2 a(c_2 image, Map hints)
            throws f_2, j_2 {
        i7.e_2 decoderResult;
        p_2[] points;
        // Only the presence of the key matters; any value, even false, takes the pure-image path.
        if (hints != null && hints.containsKey(e7.e_2.PURE_BARCODE)) {
            b_2 bits = extractPureBarcode(image.a());
            decoderResult = decoder.b(bits, hints);
            // The pure path finds no positions, so the result carries an empty points array rather
            // than null.
            points = NO_POINTS;
        } else {
            a8.c_2 detector = new a8.c_2(image.a());
            g_2 detectorResult = detector.e(hints);
            decoderResult = decoder.b(detectorResult.a(), hints);
            points = detectorResult.b();
        }

        // Let the decoder's extra metadata adjust the result points
        if (decoderResult.d() instanceof i_2) {
            ((i_2) decoderResult.d()).a(points);
        }

        // Optional metadata is attached only when present, so consumers must handle each key being
        // absent.
        n_2 result = new n_2(decoderResult.h(), decoderResult.e(), points, e7.a_2.QR_CODE);
        List byteSegments = decoderResult.a();
        if (byteSegments != null) {
            result.h(o_2.BYTE_SEGMENTS, byteSegments);
        }
        String ecLevel = decoderResult.b();
        if (ecLevel != null) {
            result.h(o_2.ERROR_CORRECTION_LEVEL, ecLevel);
        }
        // Sequence and parity are added together and only when the flag reports structured append.
        if (decoderResult.i()) {
            result.h(o_2.STRUCTURED_APPEND_SEQUENCE, decoderResult.g());
            result.h(o_2.STRUCTURED_APPEND_PARITY, decoderResult.f());
        }
        return result;
    }

    @Override
    public void reset() {
        // do nothing
    }

    /**
     * This method detects a code in a "pure" image -- that is, pure monochrome image
     * which contains only an unrotated, unskewed, image of a code, with some white border
     * around it.
     */
    private static b_2 extractPureBarcode(b_2 image) throws j_2 {
        int[] leftTopBlack = image.k();
        int[] rightBottomBlack = image.g();
        if (leftTopBlack == null || rightBottomBlack == null) {
            throw j_2.a();
        }

        float moduleSize = computeModuleSize(leftTopBlack, image);

        int top = leftTopBlack[1];
        int bottom = rightBottomBlack[1];
        int left = leftTopBlack[0];
        int right = rightBottomBlack[0];

        // An empty or inverted bounding box cannot hold a code.
        if (left >= right || top >= bottom) {
            throw j_2.a();
        }
        // The code is square, so a wider box is trimmed to the height. Trimming keeps left fixed
        // and only moves right.
        if (bottom - top != right - left) {
            // Assume it's a square, so use height as the width
            right = left + (bottom - top);
            if (right >= image.l()) {
                // Abort if that would not make sense -- off image
                throw j_2.a();
            }
        }

        // Example: a 84-pixel-wide box at 4.0 pixels per module gives 84 / 4 = 21 modules.
        int matrixWidth = Math.round((right - left + 1) / moduleSize);
        int matrixHeight = Math.round((bottom - top + 1) / moduleSize);
        if (matrixWidth <= 0 || matrixHeight <= 0) {
            throw j_2.a();
        }
        if (matrixHeight != matrixWidth) {
            // Only possibly decode square regions
            throw j_2.a();
        }

        // Push in the "border" by half the module width so that we start
        // sampling in the middle of the module.
        int nudge = (int) (moduleSize / 2.0f);
        // Example: 4.0-pixel modules give a nudge of 2, so each sample lands mid-module.
        top += nudge;
        left += nudge;

        // But careful that this does not sample off the edge
        // This is positive by how much the inner x loop below would be too large
        int nudgedTooFarRight = left + (int) ((matrixWidth - 1) * moduleSize) - right;
        if (nudgedTooFarRight > 0) {
            if (nudgedTooFarRight > nudge) {
                // Neither way fits; abort
                throw j_2.a();
            }
            left -= nudgedTooFarRight;
        }
        // See logic above
        int nudgedTooFarDown = top + (int) ((matrixHeight - 1) * moduleSize) - bottom;
        if (nudgedTooFarDown > 0) {
            if (nudgedTooFarDown > nudge) {
                // Neither way fits; abort
                throw j_2.a();
            }
            top -= nudgedTooFarDown;
        }

        // Now just read off the bits
        b_2 bits = new b_2(matrixWidth, matrixHeight);
        for (int y = 0; y < matrixHeight; y++) {
            // The row offset is computed once per row. Casting each product, not a running sum,
            // keeps rounding from accumulating.
            int iOffset = top + (int) (y * moduleSize);
            for (int x = 0; x < matrixWidth; x++) {
                if (image.f(left + (int) (x * moduleSize), iOffset)) {
                    bits.n(x, y);
                }
            }
        }
        return bits;
    }

    private static float computeModuleSize(int[] leftTopBlack, b_2 image) throws j_2 {
        // Walk diagonally from the top-left corner until five color transitions are seen
        int height = image.i();
        int width = image.l();
        int x = leftTopBlack[0];
        int y = leftTopBlack[1];
        boolean inBlack = true;
        int transitions = 0;
        while (x < width && y < height) {
            if (inBlack != image.f(x, y)) {
                if (++transitions == 5) {
                    break;
                }
                inBlack = !inBlack;
            }
            x++;
            y++;
        }
        // Running off the image before the fifth change leaves no usable size.
        if (x == width || y == height) {
            throw j_2.a();
        }

        // The diagonal run spans the 7-module finder pattern. Example: 28 pixels gives 4.0 per
        // module.
        return (x - leftTopBlack[0]) / 7.0f;
    }

}
