/*
 * Handles Bluetooth discovery broadcasts for a scan started by ScanButtonClickListener, and
 * reaches the dialog's state through that listener's settingsListener. When discovery starts, the
 * scan button is disabled and progress is shown. Each found device that is not already listed is
 * appended to the shared devices and deviceNames lists, and the spinner's adapter is rebuilt. When
 * discovery finishes, the button is restored and the receiver unregisters itself.
 */
package com.w38s;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ArrayAdapter;

import java.math.BigDecimal;
import java.math.RoundingMode;

class DeviceDiscoveryReceiver extends BroadcastReceiver {
    final ScanButtonClickListener scanListener;

    DeviceDiscoveryReceiver(ScanButtonClickListener listener) {
        this.scanListener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Broadcasts without an action are dropped before any view is touched.
        if(intent.getAction() == null) {
            return;
        }

        if(BluetoothAdapter.ACTION_DISCOVERY_STARTED.equals(intent.getAction())) {
            scanListener.scanButton.setEnabled(false);
            scanListener.settingsListener.activity.progressView.setVisibility(View.VISIBLE);
        } else if(BluetoothDevice.ACTION_FOUND.equals(intent.getAction())) {
            // A broadcast with no device extra is ignored.
            BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

            if(device != null) {
                // Skip devices that are already listed
                if(scanListener.settingsListener.activity.containsDevice(scanListener.settingsListener.devices, device.getAddress())) {
                    return;
                }

                scanListener.settingsListener.activity.deviceInputLayout.setEnabled(true);
                scanListener.settingsListener.devices.add(device);
                // Falls back to the hardware address when the device reports no name; appending to
                // both lists together keeps deviceNames index-aligned with devices.
                scanListener.settingsListener.deviceNames.add(device.getName() != null ? device.getName() : device.getAddress());
                // A new adapter over the whole name list is set on every found device so the
                // dropdown shows the updated list.
                scanListener.settingsListener.spinner.setAdapter(new ArrayAdapter<>(context, android.R.layout.simple_spinner_dropdown_item, scanListener.settingsListener.deviceNames));

                // The cap is half the anchor's height: an 801 px anchor gives 400.5, which is kept
                // at two decimals and then truncated to 400 by the int cast.
                if(!scanListener.settingsListener.deviceNames.isEmpty()) {
                    // Limit the dropdown to half the height of the anchor view
                    scanListener.settingsListener.spinner.setDropDownHeight((int) new BigDecimal(String.valueOf((float) scanListener.settingsListener.anchorView.getHeight() / 2.0)).setScale(2, RoundingMode.HALF_UP).doubleValue());
                }
            }
        } else if(BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(intent.getAction())) {
            scanListener.settingsListener.activity.progressView.setVisibility(View.GONE);
            scanListener.scanButton.setEnabled(true);
            // Unregisters itself on the finished broadcast, so a receiver registered by a scan
            // click lives only until discovery ends.
            scanListener.settingsListener.activity.unregisterReceiver(this);
        }
    }
}
