/*
 * Cancels link navigation in the bottom-sheet WebView: shouldOverrideUrlLoading returns true for
 * any URL, so WebView does not load it.
 */
package app.ui2;

import android.webkit.WebView;
import android.webkit.WebViewClient;

class LinkInterceptClient extends WebViewClient {

    final WebAppInterface webAppInterface;

    LinkInterceptClient(WebAppInterface webAppInterface) {
        this.webAppInterface = webAppInterface;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        return true;
    }
}
