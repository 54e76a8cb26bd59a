/*
 * Receives callbacks from a BluetoothPrinter and shows each outcome on a
 * TransactionDetailsActivity through its progress view, print button, device input layout and
 * stored printer socket. Connect failures and successes are posted to the UI thread, while
 * onBeforeConnect changes views directly and so relies on its caller already being on that thread.
 * Three callbacks (Bluetooth disabled, connect permission missing, scan permission missing) all
 * hand off to the activity's onBluetoothUnavailable.
 */
package com.w38s;

import agenpulsa.expay.R;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.view.View;
import android.widget.Toast;

import app.ui2.BluetoothPrinter;
import app.ui2.Toaster;

import java.io.IOException;

/**
 * Bridges printer connection events to the details activity's print views. The print button stays
 * disabled from onBeforeConnect until onConnected stores a socket.
 */
class BluetoothPrinterListener implements BluetoothPrinter.PrinterListener {
    final TransactionDetailsActivity activity;

    BluetoothPrinterListener(TransactionDetailsActivity activityInstance) {
        activity = activityInstance;
    }

    @Override
    public void onConnectFailed(BluetoothDevice device, IOException exception) {
        // Wrapped in runOnUiThread because Android views may only be changed on the main thread
        // and this callback is not assumed to arrive there.
        activity.runOnUiThread(() -> {
            if(activity.progressView != null) {
                activity.progressView.setVisibility(View.GONE);
            }

            if(activity.deviceInputLayout != null) {
                activity.deviceInputLayout.setError(activity.getString(R.string.connecting_failed));
                activity.deviceInputLayout.setErrorEnabled(true);
                // Re-enables the device field that onBeforeConnect disabled, so the user can
                // choose another device after a failure.
                activity.deviceInputLayout.setEnabled(true);
            }
        });
    }

    @Override
    public void onBluetoothDisabled() {
        activity.onBluetoothUnavailable();
    }

    @Override
    public void onConnectPermissionMissing() {
        activity.onBluetoothUnavailable();
    }

    @Override
    public void onAdapterUnavailable() {
        // A missing adapter only produces a short error toast; no view state is changed.
        Toaster.makeToast(activity.context, activity.getString(R.string.bluetooth_not_supported), Toast.LENGTH_SHORT, Toaster.STYLE_ERROR).show();
    }

    @Override
    public void onConnected(BluetoothSocket socket) {
        activity.runOnUiThread(() -> {
            // Remembers the connected device's hardware address under print_device in the shared
            // preferences.
            activity.settings.getPrefs().edit().putString("print_device", socket.getRemoteDevice().getAddress()).apply();
            // A non-null printerSocket is what PrintSettingsDialogListener checks when it decides
            // whether the print button starts enabled.
            activity.printerSocket = socket;

            if(activity.progressView != null) {
                activity.progressView.setVisibility(View.GONE);
            }

            if(activity.printButton != null) {
                activity.printButton.setEnabled(true);
            }

            if(activity.deviceInputLayout != null) {
                activity.deviceInputLayout.setErrorEnabled(false);
                activity.deviceInputLayout.setEnabled(true);
            }
        });
    }

    @Override
    public void onAdapterReady(BluetoothAdapter adapter) {
        // Opens the print settings dialog with the printer's paired devices; the adapter argument
        // itself is not used.
        activity.showPrintSettingsDialog(activity.bluetoothPrinter.getPairedDevices());
    }

    @Override
    public void onScanPermissionMissing() {
        activity.onBluetoothUnavailable();
    }

    @Override
    public void onBeforeConnect() {
        // Clears the old socket so the print settings dialog treats the printer as disconnected
        // until onConnected stores the new one.
        activity.printerSocket = null;
        if(activity.progressView != null) {
            activity.progressView.setVisibility(View.VISIBLE);
        }

        if(activity.printButton != null) {
            activity.printButton.setEnabled(false);
        }

        if(activity.deviceInputLayout != null) {
            activity.deviceInputLayout.setErrorEnabled(false);
            activity.deviceInputLayout.setEnabled(false);
        }
    }
}
