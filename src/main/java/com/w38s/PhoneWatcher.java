/*
 * Each edit cancels the Timer kept in activity.phoneTimer, and afterTextChanged schedules a fresh
 * PhoneLookupTask 400 ms out, so matchProvider runs only after 400 ms without edits. While a
 * provider is locked with a non-zero id, edits schedule nothing.
 */
package com.w38s;

import android.text.Editable;
import android.text.TextWatcher;

import java.util.Timer;

// Waits for typing to pause before looking up the provider of the entered number
class PhoneWatcher implements TextWatcher {
    final OrderActivity activity;

    PhoneWatcher(OrderActivity activity) {
        this.activity = activity;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        if (this.activity.phoneTimer != null) {
            this.activity.phoneTimer.cancel();
        }
    }

    @Override
    public void afterTextChanged(Editable s) {
        if (this.activity.providerLocked && this.activity.providerId != 0) {
            return;
        }
        this.activity.phoneTimer = new Timer();
        this.activity.phoneTimer.schedule(new PhoneLookupTask(this, s), 400);
    }
}
