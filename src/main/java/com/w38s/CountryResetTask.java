/*
 * Runs 500 ms after the last country edit: it moves to the UI thread, clears the province, and
 * offers province suggestions only when the country text is exactly Indonesia.
 */
package com.w38s;

import android.text.Editable;

import java.util.TimerTask;

class CountryResetTask extends TimerTask {
    final CountryWatcher watcher;
    final Editable s;

    CountryResetTask(CountryWatcher watcher, Editable s) {
        this.watcher = watcher;
        this.s = s;
    }

    @Override
    public void run() {
        // TimerTask.run executes on the Timer's own background thread, so the view changes are
        // posted to the UI thread.
        this.watcher.activity.runOnUiThread(this::resetProvince);
    }

    void resetProvince() {
        this.watcher.activity.provinceInput.setText("");
        if (s.toString().equals("Indonesia")) {
            this.watcher.activity.updateProvinceList();
        } else {
            this.watcher.activity.provinceInput.setAdapter(null);
        }
    }
}
