/*
 * Prepares bitmaps for a 1-bit raster format. The padding helpers grow a bitmap onto a white
 * canvas. toRasterBytes thresholds each pixel to black or white and packs rows eight pixels per
 * byte after an eight-byte header from createRasterHeader. decodeBase64Image turns a Base64 string
 * into a Bitmap.
 */
package app.ui2;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.util.Base64;

public abstract class BitmapUtil {
    public static Bitmap addBottomPadding(Bitmap sourceBitmap, int b) {
        // Adds b white rows below the image; the source keeps its top-left position.
        Bitmap paddedBitmap = Bitmap.createBitmap(sourceBitmap.getWidth(), sourceBitmap.getHeight() + b, Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(paddedBitmap);

        canvas.drawColor(0xFFFFFFFF);

        canvas.drawBitmap(sourceBitmap, 0, 0, null);

        return paddedBitmap;
    }

    public static Bitmap addRightPadding(Bitmap sourceBitmap, int r) {
        Bitmap paddedBitmap = Bitmap.createBitmap(sourceBitmap.getWidth() + r, sourceBitmap.getHeight(), Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(paddedBitmap);

        canvas.drawColor(0xFFFFFFFF);

        // Drawing the source at x = r shifts it right, so the added r-pixel white strip lies along
        // the left edge.
        canvas.drawBitmap(sourceBitmap, r, 0, null);

        return paddedBitmap;
    }

    public static byte[] toRasterBytes(Bitmap bitmap) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();

        // Each row is rounded up to whole bytes: width 10 gives 2 bytes, the second holding 2
        // pixels and 6 zero padding bits.
        int byteWidth = (int)(Math.ceil((float)width / 8.0f));

        byte[] bytes = createRasterHeader(byteWidth, height);

        // Pixel data starts right after the eight header bytes.
        int count = 8;
        for (int y = 0; y < height; ++y) {
            for (int x = 0; x < width; x += 8) {
                StringBuilder binaryString = new StringBuilder();

                // Convert 8 pixels to binary
                for (int j = 0; j < 8; j++) {
                    if ((x + j) < width) {
                        // A pixel becomes a 0 bit only when all three channels exceed 160, so
                        // (200, 200, 150) becomes a 1 bit; alpha is ignored.
                        int color = bitmap.getPixel(x + j, y);
                        int red = (color >> 16) & 0xff;
                        int green = (color >> 8) & 0xff;
                        int blue = color & 0xff;

                        // Check if the pixel is black (threshold for black)
                        if (red > 160 && green > 160 && blue > 160) {
                            binaryString.append("0"); // Non-black
                        } else {
                            binaryString.append("1"); // Black
                        }
                    } else {
                        binaryString.append("0"); // Pad with 0 if no more pixels
                    }
                }
                // The first pixel becomes the most significant bit, so "10000001" yields 0x81.
                bytes[count++] = (byte) Integer.parseInt(binaryString.toString(), 2);
            }
        }

        return bytes;
    }

    public static byte[] createRasterHeader(int length, int stripLength) {
        int n2 = length / 256;
        int n3 = stripLength / 256;
        // length is bytes per row and stripLength the row count, so the buffer holds the header
        // plus every packed row.
        byte[] raster = new byte[8 + length * stripLength];
        // Each size is stored low byte then high byte: 300 rows give n3 = 1 and a low byte of 44.
        byte[] header = new byte[]{29, 118, 48, 0, (byte)(length - n2 * 256), (byte)n2, (byte)(stripLength - n3 * 256), (byte)n3};

        System.arraycopy(header, 0, raster, 0, header.length);
        return raster;
    }

    public static Bitmap decodeBase64Image(String imageBase64) {
        // Invalid Base64 makes decode throw IllegalArgumentException; bytes that are not a
        // supported image make decodeByteArray return null.
        byte[] decodedString = Base64.decode(imageBase64, Base64.DEFAULT);
        Bitmap decodedImage = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
        return decodedImage;
    }
}
