/*
 * OkHttp callback for the ktp/selfie photo upload. The response is read on OkHttp's thread, and
 * everything touching the UI runs through activity.runOnUiThread. Each outcome first dismisses the
 * loading dialog passed in. The server's JSON is expected to hold a boolean "success" and a
 * "message" string. Success shows an info toast and reloads the page's WebView if one is set; a
 * failure flag, bad JSON or a read error shows an error dialog.
 */
package app.ui2;

import android.widget.Toast;

import java.io.IOException;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;
import okhttp3.ResponseBody;

import app.dialog.LoadingDialog;

import app.dialog.LoginErrorDialogs;

class VerificationCallback implements Callback {

    final WebAppInterface webAppInterface;
    final LoadingDialog loadingDialog;

    VerificationCallback(WebAppInterface webAppInterface, LoadingDialog loadingDialog) {
        this.webAppInterface = webAppInterface;
        this.loadingDialog = loadingDialog;
    }

    @Override
    public void onFailure(Call call, IOException e) {
        // On a network failure, the exception's message becomes the error dialog text.
        webAppInterface.activity.runOnUiThread(() -> {
            loadingDialog.dismiss();
            LoginErrorDialogs.showErrorDialog(webAppInterface.activity,
                    Objects.requireNonNull(e.getMessage()), false);
        });
    }

    @Override
    public void onResponse(Call call, Response response) {
        // body().string() blocks on the network, so the body is read here before posting, and any
        // read error is kept for the UI step.
        ResponseBody dataBody = response.body();
        String bodyText = null;
        IOException readError = null;
        if (dataBody != null) {
            try {
                bodyText = dataBody.string();
            } catch (IOException e) {
                readError = e;
            }
        }
        final String text = bodyText;
        final IOException error = readError;
        webAppInterface.activity.runOnUiThread(() -> {
            loadingDialog.dismiss();
            // A missing body only dismisses the loading dialog and shows no message.
            if (dataBody != null) {
                try {
                    // Rethrowing the stored read error sends it to the same error dialog as
                    // unparseable JSON.
                    if (error != null) throw error;
                    JSONObject json = new JSONObject(text);
                    if (json.getBoolean("success")) {
                        Toaster.makeText(webAppInterface.activity, json.getString("message"),
                                Toast.LENGTH_SHORT, Toaster.INFO).show();
                        if (webAppInterface.webView != null) webAppInterface.webView.reload();
                    } else {
                        LoginErrorDialogs.showErrorDialog(webAppInterface.activity,
                                json.getString("message"), false);
                    }
                } catch (JSONException | IOException e) {
                    LoginErrorDialogs.showErrorDialog(webAppInterface.activity,
                            Objects.requireNonNull(e.getMessage()), false);
                }
            }
        });
    }
}
