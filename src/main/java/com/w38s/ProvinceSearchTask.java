/*
 * Runs 500 ms after the last province edit. It moves to the UI thread, clears the city input and
 * its suggestions, then recomputes selectedProvinceIndex and the city list when the country is
 * Indonesia, or resets the index to -1 otherwise.
 */
package com.w38s;

import android.text.Editable;

import java.util.TimerTask;

class ProvinceSearchTask extends TimerTask {
    final ProvinceWatcher watcher;
    final Editable s;

    ProvinceSearchTask(ProvinceWatcher watcher, Editable editable) {
        this.watcher = watcher;
        this.s = editable;
    }

    @Override
    public void run() {
        this.watcher.activity.runOnUiThread(this::updateCities);
    }

    void updateCities() {
        watcher.activity.cityInput.setText("");
        watcher.activity.cityInput.setAdapter(null);
        if (watcher.activity.countryInput.getText().toString().equals("Indonesia")) {
            // The match is exact and case-sensitive; a partial name gives -1, and updateCityList
            // then leaves the city suggestions empty.
            watcher.activity.selectedProvinceIndex = watcher.activity.provinceNames.indexOf(s.toString());
            watcher.activity.updateCityList();
            return;
        }
        watcher.activity.selectedProvinceIndex = -1;
    }
}
