/*
 * Tests ShareActivity, which is opened from an /in-app/share link whose base64img parameter
 * carries an image. Native graphics mode makes Bitmap compress, decode and getPixel handle real
 * pixel data. The first test builds a small PNG and expects a chooser wrapping an ACTION_SEND of
 * image/png. It then reads the shared file from the cache directory and compares its size and one
 * pixel. The second test sends a payload that is not an image and expects a failure toast, no
 * started screen and a finishing activity.
 */
package com.w38s;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.Base64;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import agenpulsa.expay.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.net.URLEncoder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ShareTest extends ServerTest {

    @Test
    public void shareHandsTheImageToTheShareIntent() throws Exception {
        // A 4 by 3 image filled with one opaque colour, so its size and any pixel can be checked
        // after the round trip.
        Bitmap image = Bitmap.createBitmap(4, 3, Bitmap.Config.ARGB_8888);
        image.eraseColor(0xFF1565C0);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        image.compress(Bitmap.CompressFormat.PNG, 100, png);
        // NO_WRAP keeps the base64 on one line, and URL-encoding protects its '+', '/' and '='
        // characters inside the query string.
        String link = "/in-app/share?base64img=" + URLEncoder.encode(Base64.encodeToString(png.toByteArray(), Base64.NO_WRAP), "UTF-8");
        Robolectric.buildActivity(ShareActivity.class, link(link)).setup();

        Intent[] next = new Intent[1];
        // The app's first start from this screen is the chooser; the array lets the lambda store
        // the consumed intent.
        waitFor("the chooser", () -> (next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        Intent chooser = next[0];
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The real send intent travels inside the chooser as EXTRA_INTENT.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/png", send.getType());
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The stream must be a content URI under the app's provider authority, not a raw file
        // path.
        assertEquals("agenpulsa.expay.provider", stream.getAuthority());
        // The provider's last path segment names the file in the cache directory, so the test
        // reads the bytes the app wrote.
        byte[] file = Files.readAllBytes(new File(RuntimeEnvironment.getApplication().getCacheDir(), stream.getLastPathSegment()).toPath());
        Bitmap shared = BitmapFactory.decodeByteArray(file, 0, file.length);
        assertEquals(4, shared.getWidth());
        assertEquals(3, shared.getHeight());
        // Pixel (2, 1) must keep the exact fill colour; PNG is lossless, so any change means the
        // bytes were altered.
        assertEquals(0xFF1565C0, shared.getPixel(2, 1));
    }

    @Test
    public void notAnImageSharesNothing() throws Exception {
        // The base64img value here does not decode to an image.
        ShareActivity screen = Robolectric.buildActivity(ShareActivity.class,
                link("/in-app/share?base64img=bm90IGFuIGltYWdl")).setup().get();
        assertEquals(screen.getString(R.string.share_image_failed), toast());
        // A failed image must start no chooser at all.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        assertTrue(screen.isFinishing());
    }
}
