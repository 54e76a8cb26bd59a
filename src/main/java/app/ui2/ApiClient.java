/*
 * Sends form-encoded POST requests with OkHttp and hands the outcome back to a caller-supplied
 * ResultListener on the activity's UI thread. post is the public entry point. sendRequest builds
 * the form body, picks a client by URL scheme and enqueues the call asynchronously, and
 * RequestCallback then receives the network result. Both client variants use 60-second timeouts
 * and answer an HTTP auth challenge with Basic credentials taken from the posted fields. The
 * activity, its application context and AppConfig are kept in package-visible fields because
 * RequestCallback reads them after the call returns.
 */
package app.ui2;

import android.app.Activity;
import android.content.Context;

import app.account.AppConfig;

import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.Credentials;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;

public class ApiClient {
    /**
     * Receives either an error message or the raw response body, always on the UI thread.
     */
    public interface ResultListener {
        void onError(String message);
        void onSuccess(String body);
    }

    /**
     * Used to check isDestroyed and to post results with runOnUiThread; RequestCallback reads all
     * three fields directly.
     */
    final Activity activity;
    final Context appContext;
    final AppConfig appConfig;

    public ApiClient(Activity activity) {
        this.activity = activity;
        this.appContext = activity.getApplicationContext();
        appConfig = AppConfig.getInstance(activity);
    }

    private void sendRequest(String url, Map<String, String> postData, ResultListener resultListener, boolean auth) {
        // Credentials come from the same map that is posted, so auth_username and auth_token are
        // also sent as ordinary form fields; missing keys give empty strings.
        String username = postData.containsKey("auth_username") ? postData.get("auth_username") : "";
        String password = postData.containsKey("auth_token") ? postData.get("auth_token") : "";

        FormBody.Builder fieldsBuilder = new FormBody.Builder();
        for (Map.Entry<String, String> e : postData.entrySet()) {
            fieldsBuilder.add(e.getKey(), e.getValue() == null ? "" : e.getValue()); // Handle null values
        }

        Request request = new Request.Builder()
                .url(url)
                .post(fieldsBuilder.build())
                .build();

        OkHttpClient client;

        if(url.contains("https://")) {
            try {
                client = configureClient(new OkHttpClient(), username, password);
            } catch (Exception e) {
                // A failure to build the TLS setup is reported through onError and no request is
                // sent; the activity check avoids posting to a UI that is gone.
                if (!activity.isDestroyed()) {
                    activity.runOnUiThread(() -> resultListener.onError(e.getMessage()));
                }
                return;
            }
        }
        else {
            client = new OkHttpClient.Builder()
                    .connectTimeout(60, TimeUnit.SECONDS)
                    .readTimeout(60, TimeUnit.SECONDS)
                    .writeTimeout(60, TimeUnit.SECONDS)
                    .authenticator((route, response) -> {
                        // OkHttp calls the authenticator after a 401; returning null when the
                        // request already carried Authorization stops it from retrying the same
                        // rejected credentials forever.
                        if (response.request().header("Authorization") != null) {
                            return null;
                        }
                        String credentials = Credentials.basic(username == null ? "" : username, password == null ? "" : password);
                        Request newRequest = response.request().newBuilder().header("Authorization", credentials).build();
                        return newRequest;
                    })
                    .build();
        }


        // enqueue returns at once; OkHttp runs the call on its own thread and RequestCallback
        // posts the result back.
        client.newCall(request).enqueue(new RequestCallback(this, url, resultListener));
    }


    private static OkHttpClient configureClient(OkHttpClient client, String username, String password) throws KeyManagementException, NoSuchAlgorithmException, KeyStoreException {
        // Verify server certificates against the platform's default trust store
        final TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // Passing a null KeyStore makes the factory use the platform's default trust anchors.
        trustManagerFactory.init((KeyStore) null);
        final TrustManager[] trustManagers = trustManagerFactory.getTrustManagers();

        final SSLContext sslContext = SSLContext.getInstance("SSL");
        sslContext.init(null, trustManagers, new SecureRandom());
        final SSLSocketFactory sslSocketFactory = sslContext.getSocketFactory();

        OkHttpClient.Builder builder = client.newBuilder();
        builder.connectTimeout(60, TimeUnit.SECONDS);
        builder.readTimeout(60, TimeUnit.SECONDS);
        builder.writeTimeout(60, TimeUnit.SECONDS);
        builder.authenticator((route, response) -> {
            if (response.request().header("Authorization") != null) {
                return null;
            }
            String credentials = Credentials.basic(username, password);
            Request newRequest = response.request().newBuilder().header("Authorization", credentials).build();
            return newRequest;
        });
        // OkHttp needs the X509TrustManager alongside the socket factory; the first trust manager
        // from the default factory is used.
        builder.sslSocketFactory(sslSocketFactory, (X509TrustManager)trustManagers[0]);
        return builder.build();
    }

    public void post(String url, Map postData, ResultListener resultListener) {
        // The final argument is true only when url begins with the configured API base URL built
        // for "/".
        sendRequest(url, postData, resultListener, url.startsWith(appConfig.buildApiUrl("/")));
    }
}
