/*
 * Checks how AppConfig builds site and API URLs from the test server's base, adds the saved
 * session to request parameters and to the autologin URL, and routes links. A link can open the
 * order screen, the in-app web view or the browser. Each routed link is read back as the next
 * intent that the Robolectric application shadow recorded.
 */
package app.account;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.util.Base64;

import com.w38s.OrderActivityV2;
import com.w38s.ServerTest;
import com.w38s.WebViewActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AppConfigTest extends ServerTest {

    @Test
    public void urlsJoinTheBaseWithOneSlash() {
        // The base comes from the running test server, so every expectation follows whatever port
        // it was given.
        String base = server.baseUrl();
        assertEquals(base + "/tos", config().buildUrl("tos"));
        // A path with and without a leading slash must give the same URL, so exactly one slash
        // joins base and path.
        assertEquals(base + "/tos", config().buildUrl("/tos"));
        assertEquals(base + "/api/v2/login", config().buildApiUrl("login"));
        assertEquals(base + "/api/v2/login", config().buildApiUrl("/login"));
        // An absolute URL comes back unchanged, while a relative one such as "blog" gets the base
        // in front of it.
        assertEquals("https://t.me/x", config().toAbsoluteUrl("https://t.me/x"));
        assertEquals(base + "/blog", config().toAbsoluteUrl("blog"));
    }

    @Test
    public void requestsCarryTheSessionAndAutologinItsRedirect() {
        config().setUsername("budi");
        config().setToken("abc");
        // The username and token set just above come back under the auth_username and auth_token
        // keys.
        Map<?, ?> params = config().buildRequestParams();
        assertEquals("budi", params.get("auth_username"));
        assertEquals("abc", params.get("auth_token"));
        assertEquals("260304", params.get("app_version_code"));
        assertEquals("1", params.get("c_gg"));

        String autologin = config().buildAutologinUrl("akun/deposit");
        // The redirect is everything after "&redirect=", which is 10 characters and skipped by the
        // +10. That text is URL-decoded and then Base64-decoded with flag 0.
        String redirect = new String(Base64.decode(Uri.decode(autologin.substring(autologin.indexOf("&redirect=") + 10)), 0));
        // Base64 with default flags wraps long output with newlines, so this checks that none end
        // up in the URL.
        assertFalse(autologin.contains("\n"));
        assertTrue(autologin.startsWith(server.baseUrl() + "/api/v2/autologin?auth_username=budi&auth_token=abc&"));
        assertEquals(server.baseUrl() + "/akun/deposit", redirect);
    }

    @Test
    public void linksOpenTheirScreenTheOwnSiteOrTheBrowser() {
        // The config is fetched with a fully set-up activity before openLink is called.
        AppConfig.getInstance(Robolectric.buildActivity(Activity.class).setup().get());
        config().openLink("/in-app/order-page?product=pulsa&provider_id=2&phone=0812");
        Intent order = nextStarted();
        assertEquals(OrderActivityV2.class.getName(), order.getComponent().getClassName());
        assertEquals("pulsa", order.getStringExtra("product_id"));
        // provider_id must arrive as an int, not a string, because getIntExtra falls back to 0
        // otherwise.
        assertEquals(2, order.getIntExtra("provider_id", 0));
        assertEquals("0812", order.getStringExtra("phone"));

        config().openLink("/halaman/lain");
        Intent page = nextStarted();
        assertEquals(WebViewActivity.class.getName(), page.getComponent().getClassName());
        // A relative path on the own site opens the web view with autologin turned on.
        assertTrue(page.getBooleanExtra("autologin", false));

        config().openLink("https://t.me/toko");
        // The default of true means this passes only if the extra is present and explicitly false.
        assertFalse(nextStarted().getBooleanExtra("autologin", true));

        config().openLink("https://example.org/x");
        Intent browser = nextStarted();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://example.org/x", browser.getDataString());
    }

    /**
     * Each call removes one intent from the recorded queue, so calls must follow the order of
     * openLink calls.
     */
    private static Intent nextStarted() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }
}
