/*
 * Starts a Bluetooth device scan from the print settings dialog's neutral button. Each click
 * registers a new DeviceDiscoveryReceiver for found, started and finished broadcasts and then
 * restarts discovery on the activity's adapter. The receiver unregisters itself when discovery
 * finishes.
 */
package com.w38s;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.IntentFilter;
import android.view.View;
import android.widget.Button;

class ScanButtonClickListener implements View.OnClickListener {
    final PrintSettingsDialogListener settingsListener;
    final Button scanButton;

    ScanButtonClickListener(PrintSettingsDialogListener listener, Button button) {
        this.settingsListener = listener;
        this.scanButton = button;
    }

    @Override
    public void onClick(View view) {
        DeviceDiscoveryReceiver receiver = new DeviceDiscoveryReceiver(ScanButtonClickListener.this);
        IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);

        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);

        // Registered before discovery is started so the started broadcast and early found devices
        // are not missed.
        settingsListener.activity.registerReceiver(receiver, filter);

        // A scan that is already running is cancelled first so startDiscovery begins a fresh run.
        if(settingsListener.activity.bluetoothPrinter.getBluetoothAdapter().isDiscovering()) {
            settingsListener.activity.bluetoothPrinter.getBluetoothAdapter().cancelDiscovery();
        }

        settingsListener.activity.bluetoothPrinter.getBluetoothAdapter().startDiscovery();
    }
}
