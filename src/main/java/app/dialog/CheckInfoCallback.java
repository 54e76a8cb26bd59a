/*
 * Handles each reply to a customer check that OrderFlow.CheckInfoHelper sends, and decides whether
 * to show a result, ask again or give up. A result sits in a nested object keyed by the checker's
 * request key, either as a "results" array or a non-empty "result" string, and goes to the
 * helper's showResult. An empty answer within the time limit schedules another checkStatus one
 * second later, so helper and callback form a polling loop. The loop ends with showResult or with
 * the check panel hidden and the helper's timer cancelled.
 */
package app.dialog;

import android.os.Handler;
import android.view.View;

import app.ui2.ApiClient;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class CheckInfoCallback implements ApiClient.ResultListener {
    final OrderFlow.CheckInfoHelper helper;

    CheckInfoCallback(OrderFlow.CheckInfoHelper helper) {
        this.helper = helper;
    }

    @Override
    public void onError(String message) {
        this.helper.checkInfoLayout.setVisibility(View.GONE);
        helper.cancelPoll();
    }

    @Override
    public void onSuccess(String result) {
        // startCheck sets the counter to 1, so zero means no timed check was started; the reply is
        // dropped and the panel hidden.
        if (this.helper.elapsedSeconds == 0) {
            this.helper.checkInfoLayout.setVisibility(View.GONE);
            helper.cancelPoll();
            return;
        }

        try {
            JSONObject jsonObject = new JSONObject(result);
            if (jsonObject.getBoolean("success")) {
                if (jsonObject.has(helper.checkInfo.getRequestKey())) {
                    jsonObject = jsonObject.getJSONObject(this.helper.checkInfo.getRequestKey());
                    if (jsonObject.getBoolean("success")) {
                        if (jsonObject.has("results") && jsonObject.get("results") instanceof JSONArray) {
                            this.helper.showResult(jsonObject.getJSONArray("results"));
                            return;
                        }

                        if (!jsonObject.getString("result").isEmpty()) {
                            this.helper.showResult(jsonObject.getString("result"));
                            return;
                        }

                        // The server may set its own limit in seconds, and 30 is used when it
                        // gives none. The helper's timer adds 1 each second from a start of 1, so
                        // with 30 the loop stops after a little under half a minute of empty
                        // answers.
                        int timeout = jsonObject.has("timeout") ? jsonObject.getInt("timeout") : 30;
                        if (this.helper.elapsedSeconds >= timeout) {
                            this.helper.checkInfoLayout.setVisibility(View.GONE);
                            helper.cancelPoll();
                        } else {
                            // check again after 1 second
                            new Handler().postDelayed(() -> helper.checkStatus(), 1000);
                        }
                    } else {
                        this.helper.checkInfoLayout.setVisibility(View.GONE);
                        helper.cancelPoll();
                    }
                } else {
                    this.helper.checkInfoLayout.setVisibility(View.GONE);
                    helper.cancelPoll();
                }
            } else {
                this.helper.checkInfoLayout.setVisibility(View.GONE);
                helper.cancelPoll();
            }
        } catch (JSONException e) {
            this.helper.checkInfoLayout.setVisibility(View.GONE);
            helper.cancelPoll();
        }
    }
}
