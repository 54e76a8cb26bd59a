/*
 * Checks ApiClient.post against a local MockWebServer. The tests cover the form-encoded request,
 * delivery of the success body or a connection error to the listener, the thread the callback runs
 * on, and replacement of the stored token from the response.
 */
package app.ui2;

import android.app.Activity;
import android.os.Looper;

import com.w38s.ServerTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.Map;

import agenpulsa.expay.R;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

@RunWith(RobolectricTestRunner.class)
public class ApiClientTest extends ServerTest {
    /**
     * Slot 0 holds an error message and slot 1 holds a success body; answeredOn records the thread
     * of the latest callback.
     */
    private final String[] answer = new String[2];
    private Thread answeredOn;

    private final ApiClient.ResultListener listener = new ApiClient.ResultListener() {
        @Override
        public void onError(String message) {
            answer[0] = message;
            answeredOn = Thread.currentThread();
        }

        @Override
        public void onSuccess(String body) {
            answer[1] = body;
            answeredOn = Thread.currentThread();
        }
    };

    @Test
    public void postsTheFormAndHandsTheBodyToTheListenerOnTheMainThread() throws Exception {
        try (MockWebServer web = new MockWebServer()) {
            // The reply carries new_token "t2", so a successful post must replace the "t1" token
            // set below.
            web.enqueue(new MockResponse().setBody("{\"success\":true,\"new_token\":\"t2\"}"));
            config().setToken("t1");
            Map<String, String> form = new HashMap<>();
            form.put("requests[0]", "account");
            form.put("empty", null);
            new ApiClient(Robolectric.buildActivity(Activity.class).setup().get()).post(web.url("/api/v2/get").toString(), form, listener);
            // Waits until onSuccess fills slot 1.
            waitFor("the answer", () -> answer[1] != null);

            RecordedRequest request = web.takeRequest();
            assertEquals("POST", request.getMethod());
            assertEquals("application/x-www-form-urlencoded", request.getHeader("Content-Type"));
            // This two-entry form, one of whose values is null, must produce a body of exactly two
            // &-separated pairs.
            assertEquals(2, request.getBody().readUtf8().split("&").length);
            assertEquals("{\"success\":true,\"new_token\":\"t2\"}", answer[1]);
            // The listener must run on the main looper's thread, not on the thread that performed
            // the request.
            assertSame(Looper.getMainLooper().getThread(), answeredOn);
            assertEquals("t2", config().getToken());
        }
    }

    @Test
    public void aFailedConnectionReachesOnError() throws Exception {
        MockWebServer web = new MockWebServer();
        web.start();
        String url = web.url("/api/v2/get").toString();
        // Starting and then shutting the server down yields a URL whose connection is refused.
        web.shutdown();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        new ApiClient(activity).post(url, new HashMap<>(), listener);
        waitFor("the failure", () -> answer[0] != null);

        // The listener gets the app's error_connecting string rather than the underlying exception
        // text.
        assertEquals(activity.getString(R.string.error_connecting), answer[0]);
        assertSame(Looper.getMainLooper().getThread(), answeredOn);
    }
}
