package com.w38s;

import agenpulsa.expay.R;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.util.Base64;

class TokenReceiver extends BroadcastReceiver {
    final LoginActivity activity;

    TokenReceiver(LoginActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String token = intent.getStringExtra("token");

        // Acts only while the verification dialog is showing. The Base64-decoded token becomes the
        // password of the next login, which is triggered by clicking the login button after 200
        // ms.
        if (token != null && activity.centerDialog != null && activity.centerDialog.isShowing()) {
            activity.centerDialog.dismiss();
            activity.runOnUiThread(() -> {
                activity.pendingOtp = new String(Base64.decode(token.getBytes(), Base64.DEFAULT));
                new Handler().postDelayed(() -> activity.findViewById(R.id.button).performClick(), 200);
            });
        }
    }
}
