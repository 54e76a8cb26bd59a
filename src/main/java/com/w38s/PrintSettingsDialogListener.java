/*
 * Wires up the print settings dialog once it is shown: it caps the device dropdown's height,
 * attaches a scan handler to the neutral button and makes the positive button the activity's print
 * button. A print click dismisses the dialog, applies any entered paid amount to the transaction,
 * saves the size, header and footer to preferences and then calls printReceipt. The devices and
 * deviceNames lists are shared with DeviceDiscoveryReceiver, which appends to both during a scan.
 */
package com.w38s;

import android.content.DialogInterface;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.Button;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.checkbox.MaterialCheckBox;
import com.google.android.material.textfield.TextInputEditText;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;

class PrintSettingsDialogListener implements DialogInterface.OnShowListener {
    final MaterialCheckBox printCheckBox;
    final AutoCompleteTextView sizeField;
    final TextInputEditText headerField;
    final TextInputEditText footerField;
    /**
     * Display names kept parallel to devices; the scan receiver appends to both together.
     */
    final ArrayList deviceNames;
    final AutoCompleteTextView spinner;
    final TextInputEditText amountField;
    final AlertDialog dialog;
    final ArrayList devices;
    final View anchorView;
    final TransactionDetailsActivity activity;

    PrintSettingsDialogListener(TransactionDetailsActivity activity, ArrayList deviceNames, AutoCompleteTextView spinner, View anchorView, AlertDialog dialog, ArrayList devices, TextInputEditText amountField, MaterialCheckBox printCheckBox, AutoCompleteTextView sizeField, TextInputEditText headerField, TextInputEditText footerField) {
        this.activity = activity;
        this.deviceNames = deviceNames;
        this.spinner = spinner;
        this.anchorView = anchorView;
        this.dialog = dialog;
        this.devices = devices;
        this.amountField = amountField;
        this.printCheckBox = printCheckBox;
        this.sizeField = sizeField;
        this.headerField = headerField;
        this.footerField = footerField;
    }

    @Override
    public void onShow(DialogInterface dialog) {
        // Only lists with more than three entries get the cap, e.g. a 600 px anchor gives a 300 px
        // dropdown.
        if(deviceNames.size() > 3) {
            // Limit the dropdown to half the height of the anchor view
            spinner.setDropDownHeight((int) new BigDecimal(String.valueOf((float) anchorView.getHeight() / 2.0)).setScale(2, RoundingMode.HALF_UP).doubleValue());
        }

        Button scanButton = this.dialog.getButton(AlertDialog.BUTTON_NEUTRAL);
        // Dialog buttons exist only after the dialog is shown, which is why this wiring happens in
        // onShow.
        scanButton.setOnClickListener(new ScanButtonClickListener(PrintSettingsDialogListener.this, scanButton));

        // Publishing the button on the activity lets BluetoothPrinterListener enable or disable it
        // as the connection changes.
        activity.printButton = this.dialog.getButton(AlertDialog.BUTTON_POSITIVE);

        // Starts disabled when no socket is connected yet; onConnected enables it later.
        if(activity.printerSocket == null) {
            activity.printButton.setEnabled(false);
        }

        // Setting this listener replaces the dialog's default positive-button handling, so the
        // dialog is dismissed explicitly first.
        activity.printButton.setOnClickListener(saveButton -> {
            this.dialog.dismiss();

            if(amountField.getText() != null && !amountField.getText().toString().isEmpty()) {
                // Non-digits are stripped first, e.g. "12.500" becomes 12500; text with no digits
                // leaves an empty string and parseLong throws NumberFormatException.
                long inputAmount = Long.parseLong(amountField.getText().toString().replaceAll("\\D", ""));

                if(printCheckBox.isChecked()) {
                    // Runs before setPaidAmount, so it receives the new amount together with the
                    // previously stored paid amount.
                    activity.updatePaymentStatus(inputAmount, activity.transaction.getPaidAmount(), "lunas", "print");
                }

                // The new paid amount is stored whether or not the checkbox is ticked.
                activity.transaction.setPaidAmount(inputAmount);

                if(activity.paymentInfoView != null) {
                    activity.paymentInfoView.setPaidText(activity.settings.formatCurrency(activity.transaction.getPaidAmount()));
                }
            }

            // The size is saved even when empty, whereas an empty header or footer removes its
            // preference key.
            String printSize = sizeField.getText().toString();
            activity.settings.getPrefs().edit().putString("print_size", printSize).apply();

            if(headerField.getText() != null) {
                // The header is cut to its first 180 characters and the footer to 360, e.g. a
                // 200-character header is saved as its first 180.
                String headerText = headerField.getText().length() > 180 ? headerField.getText().toString().substring(0, 180) : headerField.getText().toString();

                if(!headerText.isEmpty()) {
                    activity.settings.getPrefs().edit().putString("print_header", headerText).apply();
                } else {
                    activity.settings.getPrefs().edit().remove("print_header").apply();
                }
            }

            if(footerField.getText() != null) {
                String footerText = footerField.getText().length() > 360 ? footerField.getText().toString().substring(0, 360) : footerField.getText().toString();

                if(!footerText.isEmpty()) {
                    activity.settings.getPrefs().edit().putString("print_footer", footerText).apply();
                } else {
                    activity.settings.getPrefs().edit().remove("print_footer").apply();
                }
            }

            // Printing starts only after the settings are saved, and also runs when the amount
            // field was left empty.
            activity.printReceipt();
        });
    }
}
