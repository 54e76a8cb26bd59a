package com.w38s;

import agenpulsa.expay.R;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;

import android.widget.Toast;
import androidx.core.content.FileProvider;

import app.ui2.BitmapUtil;
import app.ui2.Toaster;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Shares the Base64 image of the "base64img" extra (link /in-app/share?base64img=…, JS
 * shareBase64Image): the image is written to the cache dir and handed to a share chooser through
 * the app's FileProvider. The screen closes at once.
 */
public class ShareActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String base64 = getIntent().getStringExtra("base64img");
        Bitmap bitmap = null;
        if (base64 != null) {
            // A data URL keeps only its payload; a query string may have turned '+' into spaces.
            if (base64.startsWith("data:")) base64 = base64.substring(base64.indexOf(',') + 1);
            try {
                bitmap = BitmapUtil.decodeBase64Image(base64.replace(' ', '+'));
            } catch (IllegalArgumentException ignored) {
            }
        }
        if (bitmap == null) {
            Toaster.make(context, getString(R.string.share_image_failed), Toast.LENGTH_SHORT, Toaster.ERROR).show();
            finish();
            return;
        }
        File file = new File(getCacheDir(), "share_image.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            Toaster.make(context, getString(R.string.share_image_failed), Toast.LENGTH_SHORT, Toaster.ERROR).show();
            finish();
            return;
        }
        Uri uri = FileProvider.getUriForFile(context, getPackageName() + ".provider", file);
        Intent send = new Intent(Intent.ACTION_SEND)
                .setType("image/png")
                .putExtra(Intent.EXTRA_STREAM, uri)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startActivity(Intent.createChooser(send, getString(R.string.share)));
        finish();
    }
}
