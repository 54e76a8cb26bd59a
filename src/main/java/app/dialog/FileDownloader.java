package app.dialog;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.webkit.CookieManager;
import android.widget.Toast;

import agenpulsa.expay.R;

/**
 * Downloads a file that a web page asks for (JS w38s.download) into the public Downloads folder
 * through the system DownloadManager, which shows its progress as a notification. The web view's
 * cookies go along, so pages behind the autologin session can be fetched.
 */
public class FileDownloader {
    private final Activity activity;
    private final String url;
    private final String filename;

    public FileDownloader(Activity activity, String url, String filename) {
        this.activity = activity;
        this.url = url;
        this.filename = filename;
    }

    public void download() {
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
        String cookies = CookieManager.getInstance().getCookie(url);
        if (cookies != null) {
            request.addRequestHeader("Cookie", cookies);
        }
        request.setTitle(filename);
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, filename);
        DownloadManager manager = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
        manager.enqueue(request);
        Toast.makeText(activity, R.string.downloading, Toast.LENGTH_SHORT).show();
    }
}
