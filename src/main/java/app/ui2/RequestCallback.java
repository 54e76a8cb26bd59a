/*
 * Receives OkHttp results for ApiClient and forwards them to the ResultListener on the activity's
 * UI thread, skipping delivery once the activity is destroyed. Failures become a configurable
 * message. Every response body, whatever its status code, goes to onSuccess and may also refresh
 * the stored token.
 */
package app.ui2;

import agenpulsa.expay.R;

import java.io.EOFException;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;
import okhttp3.ResponseBody;

class RequestCallback implements Callback {
    final ApiClient apiClient;
    final String url;
    final ApiClient.ResultListener listener;

    RequestCallback(ApiClient apiClient, String url, ApiClient.ResultListener listener) {
        this.apiClient = apiClient;
        this.url = url;
        this.listener = listener;
    }


    @Override
    public void onFailure(Call call, final IOException e) {
        // The order endpoint has its own configured failure text; every other URL uses the
        // "default" one, both falling back to error_connecting.
        String msg = url.equals(apiClient.appConfig.buildApiUrl("order")) ? apiClient.appConfig.getHttpFailureMessage("order", apiClient.appContext.getString(R.string.error_connecting)) : apiClient.appConfig.getHttpFailureMessage("default", apiClient.appContext.getString(R.string.error_connecting));

        if(!apiClient.activity.isDestroyed()) {
            apiClient.activity.runOnUiThread(() -> {
                // An empty configured message is also replaced by error_connecting.
                listener.onError(msg.isEmpty() ? apiClient.appContext.getString(R.string.error_connecting) : msg);
            });
        }
    }

    @Override
    public void onResponse(Call call, Response response) throws IOException {
        // peekBody copies the whole body into memory, so it stays readable in the UI-thread task
        // even though response.close() below may run first.
        final ResponseBody responseString = response.peekBody(Long.MAX_VALUE);

        if(!apiClient.activity.isDestroyed()) {
            apiClient.activity.runOnUiThread(() -> {
                try {
                    String text = responseString.string();
                    // The listener runs before any token update, so it still sees the previous
                    // token.
                    listener.onSuccess(text);

                    try {
                        JSONObject body = new JSONObject(text);
                        if (body.has("new_token")) {
                            // A JSON body carrying new_token replaces the saved token; non-JSON
                            // bodies are ignored.
                            apiClient.appConfig.setToken(body.getString("new_token"));
                        }
                    } catch (JSONException e) {}
                } catch (IOException e) {
                    listener.onError(e.getMessage());
                }
            });
        }

        response.close();
    }
}
