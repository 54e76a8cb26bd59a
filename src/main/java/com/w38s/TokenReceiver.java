/*
 * Receives token broadcasts for the registration screen. Only while the activity's verification
 * dialog is showing, it closes that dialog, decodes the token and passes the code and token to
 * preRegister together with the current phone number.
 */
package com.w38s;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Base64;

class TokenReceiver extends BroadcastReceiver {
    final RegisterActivity activity;

    TokenReceiver(RegisterActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String token = intent.getStringExtra("token");
        if (token != null) {
            if (activity.tokenDialog != null && activity.tokenDialog.isShowing()) {
                activity.tokenDialog.dismiss();
                // Payload is Base64 of "code:token"
                String decoded = new String(Base64.decode(token.getBytes(), Base64.DEFAULT));
                String[] splitted = decoded.split(":");
                // Decoded text that does not split into exactly two parts is dropped. The first
                // part is passed as the code and the second as the token.
                if (splitted.length == 2) {
                    if (activity.phoneField != null && activity.phoneField.getText() != null) {
                        activity.runOnUiThread(() -> {
                            activity.preRegister("whatsapp", activity.phoneField.getText().toString(), splitted[1], splitted[0]);
                        });
                    }
                }
            }
        }
    }
}
