/*
 * Runs on the Timer's thread when the debounce delay ends, then posts matchProvider for the
 * normalized current text to the UI thread, because matching updates views.
 */
package com.w38s;

import android.text.Editable;

import java.util.TimerTask;

class PhoneLookupTask extends TimerTask {
    final Editable editable;
    final PhoneWatcher watcher;

    PhoneLookupTask(PhoneWatcher watcher, Editable s) {
        this.watcher = watcher;
        this.editable = s;
    }

    @Override
    public void run() {
        this.watcher.activity.runOnUiThread(() -> this.watcher.activity.matchProvider(this.watcher.activity.normalizePhone(this.editable.toString())));
    }
}
