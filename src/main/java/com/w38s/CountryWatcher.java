/*
 * Debounces typing in the country field. Each text change cancels the pending timer, and each
 * finished edit schedules a fresh CountryResetTask 500 ms out, so only the last edit in a burst
 * runs. The timer lives on the activity and is shared with ProvinceWatcher, so an edit in either
 * field cancels whichever task is pending.
 */
package com.w38s;

import android.text.Editable;
import android.text.TextWatcher;

import java.util.Timer;

class CountryWatcher implements TextWatcher {
    final EditProfileActivity activity;

    CountryWatcher(EditProfileActivity activity) {
        this.activity = activity;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        if (this.activity.timer != null) {
            this.activity.timer.cancel();
        }
    }

    @Override
    public void afterTextChanged(Editable s) {
        // A new Timer is created every time because a cancelled java.util.Timer refuses further
        // schedule calls.
        this.activity.timer = new Timer();
        this.activity.timer.schedule(new CountryResetTask(this, s), 500);
    }
}
