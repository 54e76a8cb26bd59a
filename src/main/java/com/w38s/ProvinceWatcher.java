/*
 * Debounces typing in the province field in the same way CountryWatcher does for country: it
 * cancels the shared activity timer on each change and schedules a ProvinceSearchTask 500 ms after
 * the edit completes.
 */
package com.w38s;

import android.text.Editable;
import android.text.TextWatcher;

import java.util.Timer;

class ProvinceWatcher implements TextWatcher {
    final EditProfileActivity activity;

    ProvinceWatcher(EditProfileActivity activity) {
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
        // A fresh Timer is required because the previous one may have been cancelled, and a
        // cancelled Timer rejects new tasks.
        this.activity.timer = new Timer();
        this.activity.timer.schedule(new ProvinceSearchTask(this, s), 500);
    }
}
