/*
 * Opens a site page through AppConfig and checks that the web screen loads it through an autologin
 * URL whose server answer redirects back to the page. It then calls the page's JavaScript bridge
 * directly and checks which screen the bridge starts.
 */
package com.w38s;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.HttpURLConnection;
import java.net.URL;

import agenpulsa.expay.R;
import app.account.AppConfig;
import app.ui2.WebAppInterface;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WebPageTest extends ServerTest {

    @Test
    public void anOwnPageLoadsThroughAutologinAndItsBridgeOpensScreens() throws Exception {
        signIn("budi", "rahasia123");
        // A bare activity supplies the context that AppConfig needs.
        AppConfig app = AppConfig.getInstance(Robolectric.buildActivity(Activity.class).setup().get());
        app.openLink("/halaman/promo");
        Intent page = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        WebView web = Robolectric.buildActivity(WebViewActivity.class, page).setup().get().findViewById(R.id.webView);

        String loaded = shadowOf(web).getLastLoadedUrl();
        assertEquals(app.buildAutologinUrl(server.baseUrl() + "/halaman/promo"), loaded);
        HttpURLConnection autologin = (HttpURLConnection) new URL(loaded).openConnection();
        // If redirects were followed, the connection would report the final page's status instead
        // of 302.
        autologin.setInstanceFollowRedirects(false);
        assertEquals(302, autologin.getResponseCode());
        assertEquals(server.baseUrl() + "/halaman/promo", autologin.getHeaderField("Location"));

        ((WebAppInterface) shadowOf(web).getJavascriptInterface("w38s")).transactionDetailsPage(7);
        Intent details = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(TransactionDetailsActivity.class.getName(), details.getComponent().getClassName());
        assertEquals(7, details.getIntExtra("id", 0));
    }
}
