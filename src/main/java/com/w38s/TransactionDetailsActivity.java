/*
 * Shows one transaction and the actions that apply to its state. Data arrives through
 * showResponse, either straight from the "data" extra or from loadTransaction, and each answer
 * rebuilds the Transaction and redraws the screen through showTransaction. While the transaction
 * is in process or waiting for payment, each answer schedules one more load on pollHandler, so
 * there is at most one pending poll until the state changes or the screen is destroyed. Payment
 * confirmation, cancelling, re-ordering and receipt images each post their own request and hand
 * the answer to a callback class. Printing goes through BluetoothPrinter, the print settings
 * dialog and printerSocket, and printReceipt writes ESC/POS bytes on a background thread.
 */
package com.w38s;

import agenpulsa.expay.R;

import android.Manifest;
import android.app.DownloadManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.webkit.URLUtil;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import adapters.TransactionDetailsAdapter;

import app.account.Receipt;
import app.account.ReceiptHeader;
import app.account.ReceiptRow;
import app.account.Transaction;
import app.account.VoucherModel;
import app.dialog.LoadingDialog;
import app.dialog.LoginErrorDialogs;
import app.dialog.OrderFlow;
import app.dialog.ThemedDialogBuilder;
import app.ui2.ApiClient;
import app.ui2.BluetoothPrinter;
import app.ui2.Toaster;

import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;
import com.google.android.material.checkbox.MaterialCheckBox;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.squareup.picasso.Picasso;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One transaction, started with the "id" extra and optionally "data", the raw get response an
 * order flow already holds. Shows the details, polls while the transaction is in process or
 * waiting for payment (so a confirmed payment shows its new status), and offers payment confirmation, cancelling, re-ordering, the receipt image,
 * help and Bluetooth receipt printing.
 */
public class TransactionDetailsActivity extends ContactPickerActivity {
    /**
     * Seconds between two polls of a pending transaction, and of the payment confirmation cooldown.
     */
    private static final int POLL_SECONDS = 5, CONFIRM_COOLDOWN = 30;

    /**
     * Replaced on each shown response. Every button handler reads it, so it has to be loaded
     * before any of them runs.
     */
    Transaction transaction;
    BluetoothPrinter bluetoothPrinter;
    /**
     * Read by startPrint and printReceipt; printReceipt treats null as having no printer
     * connection.
     */
    BluetoothSocket printerSocket;
    /**
     * deviceInputLayout and progressView are assigned anew each time the print settings dialog is
     * built, so they refer to the views of the latest dialog.
     */
    TextInputLayout deviceInputLayout;
    View progressView;
    Button printButton;
    PaymentInfoView paymentInfoView;
    /**
     * downloadFile reads this field, so it has to hold a URL before that method is called.
     */
    String downloadUrl;
    /**
     * Set by updatePaymentStatus from the print dialog and printed under the paid amount.
     */
    String paymentStatus = "";

    /**
     * This is 0 when the launching intent has no id extra.
     */
    int transactionId;
    ApiClient apiClient;
    SwipeRefreshLayout refreshLayout;
    /**
     * The handler runs on the main looper, so each poll starts on the UI thread.
     */
    final Handler pollHandler = new Handler(Looper.getMainLooper());
    /**
     * There is only one Runnable instance, so removeCallbacks(pollTask) cancels whichever poll is
     * pending.
     */
    final Runnable pollTask = () -> loadTransaction(false);

    /**
     * The card that shows the amount the customer paid, set from the print settings dialog.
     */
    static class PaymentInfoView {
        final View layout;
        final TextView paidView;

        /**
         * Looks up the amount view inside the given card view once, when the object is created.
         */
        PaymentInfoView(View layout) {
            this.layout = layout;
            this.paidView = layout.findViewById(R.id.paidAmount);
        }

        /**
         * Fills the amount and makes the card visible; nothing in this class hides it again.
         */
        void setPaidText(String text) {
            paidView.setText(text);
            layout.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        transactionId = getIntent().getIntExtra("id", 0);
        setContentView(R.layout.transaction_details_activity);
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(getString(R.string.transaction_id_).replace("{ID}", String.valueOf(transactionId)));
        setSupportActionBar(toolbar);
        // The toolbar's back arrow finishes the screen directly.
        toolbar.setNavigationOnClickListener(view -> finish());
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        apiClient = new ApiClient(this);
        bluetoothPrinter = new BluetoothPrinter();
        paymentInfoView = new PaymentInfoView(findViewById(R.id.paymentInfo));
        RecyclerView recyclerView = findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        refreshLayout = findViewById(R.id.swipeRefreshLayout);
        // A swipe reloads without the blocking dialog; the refresh spinner is stopped in both
        // result branches of loadTransaction.
        refreshLayout.setOnRefreshListener(() -> loadTransaction(false));

        findViewById(R.id.confirmButton).setOnClickListener(v -> showPaymentConfirmDialog());
        findViewById(R.id.cancelButton).setOnClickListener(v -> confirmCancel());
        findViewById(R.id.reorderButton).setOnClickListener(v -> reorder());
        findViewById(R.id.printReceipt).setOnClickListener(v -> startPrint());
        findViewById(R.id.helpButton).setOnClickListener(v -> {
            // A help link from the server is opened as a link. Without one, the contact screen
            // opens with the whole transaction.
            if (transaction.getHelpLink() != null) {
                settings.openLink(transaction.getHelpLink().url);
            } else {
                startActivity(new Intent(context, ContactUsActivity.class).putExtra("transaction", transaction));
            }
        });

        String data = getIntent().getStringExtra("data");
        // A response that an order flow already holds is shown without a first request. Polling
        // still starts from showResponse if the state calls for it.
        if (data != null) {
            showResponse(data);
        } else {
            loadTransaction(true);
        }
    }

    @Override
    protected void onDestroy() {
        // Stops a pending poll, so no load runs after the screen is gone, and closes the printer
        // connection.
        pollHandler.removeCallbacks(pollTask);
        bluetoothPrinter.closeSocket();
        super.onDestroy();
    }

    private void loadTransaction(boolean showLoading) {
        // Cancelling first keeps at most one poll queued, even when a swipe refresh and the timer
        // overlap.
        pollHandler.removeCallbacks(pollTask);
        // Only the first load passes true; polls and swipes show no blocking dialog.
        LoadingDialog loadingDialog = showLoading ? new LoadingDialog.LoadingDialogBuilder(context)
                .setMessage(getString(R.string.please_wait_)).setCancelable(false).build() : null;
        if (loadingDialog != null) loadingDialog.show();
        settings.requestTransactionDetails(apiClient, transactionId, new ApiClient.ResultListener() {
            @Override
            public void onSuccess(String body) {
                if (loadingDialog != null) loadingDialog.dismiss();
                refreshLayout.setRefreshing(false);
                showResponse(body);
            }

            @Override
            public void onError(String message) {
                if (loadingDialog != null) loadingDialog.dismiss();
                refreshLayout.setRefreshing(false);
                LoginErrorDialogs.showErrorDialog(context, message, false);
            }
        });
    }

    /**
     * Reads the get response of AppConfig.requestTransactionDetails. A transaction that is still in
     * process or waiting for payment is asked for again after POLL_SECONDS.
     */
    private void showResponse(String body) {
        // Ignores answers that arrive after the screen began closing, so no dialog or view update
        // runs on a finishing activity.
        if (isFinishing()) return;
        try {
            JSONObject json = new JSONObject(body);
            // When the whole request fails, an error dialog is shown with true. When only the
            // transaction_details part fails, its message is shown as a toast and the screen
            // closes.
            if (!json.getBoolean("success")) {
                LoginErrorDialogs.showErrorDialog(context, json.getString("message"), true);
                return;
            }
            JSONObject details = json.getJSONObject("transaction_details");
            if (!details.getBoolean("success")) {
                Toaster.make(context, details.getString("message"), Toast.LENGTH_LONG, Toaster.STYLE_ERROR).show();
                finish();
                return;
            }
            // The paid amount is only kept on this screen, so it survives a reload.
            long paidAmount = transaction == null ? 0 : transaction.getPaidAmount();
            transaction = Transaction.fromJson(context, details.getJSONObject("results"));
            transaction.setPaidAmount(paidAmount);
            showTransaction();
            // Each shown response schedules the next one, so loads repeat every 5 seconds until
            // neither state applies.
            if (transaction.isInProcess() || transaction.isWaitingPayment()) {
                pollHandler.postDelayed(pollTask, POLL_SECONDS * 1000L);
            }
        } catch (JSONException e) {
            LoginErrorDialogs.showErrorDialog(context, String.valueOf(e.getMessage()), false);
        }
    }

    private void showTransaction() {
        findViewById(R.id.content).setVisibility(View.VISIBLE);
        ImageView image = findViewById(R.id.image);
        // The image is hidden when the product-image setting is off or the URL is empty.
        if (settings.shouldShowProductImage() && !transaction.getImageUrl().isEmpty()) {
            Picasso.get().load(transaction.getImageUrl()).placeholder(R.drawable.image_default)
                    .error(R.drawable.image_broken).into(image);
        } else {
            image.setVisibility(View.GONE);
        }
        ((TextView) findViewById(R.id.title)).setText(Transaction.formatProductTitle(transaction));
        ((TextView) findViewById(R.id.status)).setText(transaction.getStatus());
        TextView statusInfo = findViewById(R.id.statusInfo);
        statusInfo.setText(transaction.getStatusInfo());
        // The line under the status is hidden when the status info is null or empty.
        statusInfo.setVisibility(transaction.getStatusInfo() == null || transaction.getStatusInfo().isEmpty() ? View.GONE : View.VISIBLE);
        ArrayList rows = transaction.getDetailRows();
        // The account to pay into goes above the total row, its number copyable as on the deposit details.
        if (transaction.getBankAccount() != null) {
            HashMap copy = new HashMap();
            // The copy attribute marks the account number row as copyable.
            copy.put("copy", true);
            rows.add(rows.size() - 1, new ReceiptRow().setLabel(getString(R.string.account_number))
                    .setValue(transaction.getBankAccount().get("account")).setAttributes(copy));
            rows.add(rows.size() - 1, new ReceiptRow().setLabel(getString(R.string.account_name))
                    .setValue(transaction.getBankAccount().get("name")));
        }
        RecyclerView recyclerView = findViewById(R.id.recyclerView);
        // A new adapter is set on every redraw, including each poll.
        recyclerView.setAdapter(new TransactionDetailsAdapter(rows, transaction.getPriceStr()));
        if (transaction.getPaidAmount() > 0) {
            paymentInfoView.setPaidText(settings.formatCurrency(transaction.getPaidAmount()));
        }

        // Confirm and cancel show only while the transaction is waiting for payment.
        findViewById(R.id.confirmButton).setVisibility(transaction.isWaitingPayment() ? View.VISIBLE : View.GONE);
        findViewById(R.id.cancelButton).setVisibility(transaction.isWaitingPayment() ? View.VISIBLE : View.GONE);
        // Re-order needs both the re-order flag and a voucher id other than 0, because reorder()
        // looks the voucher up by that id.
        findViewById(R.id.reorderButton).setVisibility(transaction.isReOrder() && transaction.getVoucherId() != 0 ? View.VISIBLE : View.GONE);
        // Printing is offered only for successful transactions.
        findViewById(R.id.printReceipt).setVisibility(transaction.isSuccess() ? View.VISIBLE : View.GONE);
        Button receiptButton = findViewById(R.id.receiptButton);
        Transaction.ActionLink receipt = transaction.getImageReceipt();
        receiptButton.setVisibility(receipt != null ? View.VISIBLE : View.GONE);
        if (receipt != null) {
            receiptButton.setText(receipt.text);
            // The click listener is replaced on each redraw, so it always uses the latest receipt
            // link.
            receiptButton.setOnClickListener(v -> showReceiptImage(receipt));
        }
        Button linkButton = findViewById(R.id.linkButton);
        Transaction.ActionLink link = transaction.getButtonLink();
        linkButton.setVisibility(link != null ? View.VISIBLE : View.GONE);
        if (link != null) {
            linkButton.setText(link.text);
            linkButton.setOnClickListener(v -> settings.openLink(link.url));
        }
        if (transaction.getHelpLink() != null) {
            ((Button) findViewById(R.id.helpButton)).setText(transaction.getHelpLink().text);
        }
    }

    /**
     * "I have paid" for a transaction waiting for payment. The dialog stays open when the server
     * refuses, and a new confirmation waits CONFIRM_COOLDOWN seconds after the last one.
     */
    private void showPaymentConfirmDialog() {
        // The times are in seconds. For example, a last confirmation at 1000 with the clock now at
        // 1010 gives 1000 + 30 - 1010 = 20, so the toast shows 20 and no dialog opens.
        long wait = settings.getLastConfirmPayment() + CONFIRM_COOLDOWN - System.currentTimeMillis() / 1000;
        if (wait > 0) {
            Toaster.make(context, getString(R.string.confirm_payment_wait).replace("{SECONDS}", String.valueOf(wait)), Toast.LENGTH_SHORT, Toaster.STYLE_WARNING).show();
            return;
        }
        AlertDialog dialog = new ThemedDialogBuilder(context)
                .setTitle(R.string.payment_confirm)
                .setMessage(getString(R.string.payment_confirm_message).replace("{AMOUNT}", transaction.getPriceStr()).replace("{PAYMENT}", transaction.getPaymentName()))
                .setPositiveButton(R.string.send, null)
                .setNegativeButton(R.string.cancel, null)
                .create();
        // The positive button gets its own listener once the dialog is shown, so a click no longer
        // dismisses the dialog by itself. Inside the lambda, this is the activity.
        dialog.setOnShowListener(d -> dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
            LoadingDialog loadingDialog = new LoadingDialog.LoadingDialogBuilder(context)
                    .setMessage(getString(R.string.processing)).setCancelable(false).build();
            loadingDialog.show();
            // The request path is built from the payment id and the transaction id, with
            // format=json, and the usual request parameters are sent with it.
            apiClient.post(settings.buildUrl("/payment/" + transaction.getPaymentId() + "/transaction/" + transaction.getTransactionId() + "?format=json"),
                    settings.buildRequestParams(), new PaymentConfirmCallback(this, loadingDialog, dialog));
        }));
        dialog.show();
    }

    /**
     * Cancels a transaction that is waiting for payment; on success the list of transactions opens.
     */
    private void confirmCancel() {
        new ThemedDialogBuilder(context)
                .setTitle(R.string.cancel_transaction)
                .setMessage(getString(R.string.cancel_transaction_message))
                .setPositiveButton(R.string.yes, (dialog, which) -> {
                    LoadingDialog loadingDialog = new LoadingDialog.LoadingDialogBuilder(context)
                            .setMessage(getString(R.string.processing)).setCancelable(false).build();
                    loadingDialog.show();
                    Map<String, String> params = settings.buildRequestParams();
                    // The cancel request sends the server's transaction id, which the callback
                    // uses to leave for the transaction list.
                    params.put("id", String.valueOf(transaction.getTransactionId()));
                    apiClient.post(settings.buildApiUrl("cancel_transaction"), params, new ReturnToTransactionsCallback(this, loadingDialog));
                })
                .setNegativeButton(R.string.no, null)
                .show();
    }

    /**
     * Loads the transaction's voucher; VoucherListCallback then opens the order sheet for it.
     */
    private void reorder() {
        LoadingDialog loadingDialog = new LoadingDialog.LoadingDialogBuilder(context)
                .setMessage(getString(R.string.please_wait_)).setCancelable(false).build();
        loadingDialog.show();
        Map<String, String> params = settings.buildRequestParams();
        // The id is sent with a leading comma, for example voucher id 17 gives ",17".
        params.put("requests[vouchers_by_id][id]", "," + transaction.getVoucherId());
        apiClient.post(settings.buildApiUrl("get"), params, new VoucherListCallback(this, loadingDialog));
    }

    /**
     * The order sheet for the same voucher and number. With a number on the transaction, the
     * field icons put it back; without one they open the contact picker.
     */
    OrderFlow createVoucherHandler(VoucherModel voucher) {
        OrderFlow orderFlow = new OrderFlow(this);
        orderFlow.setVoucher(voucher);
        // Both values are copied from the transaction, so the sheet opens with the number that was
        // used before.
        orderFlow.setPhoneNumber(transaction.getPhone());
        orderFlow.setCustomerId(transaction.getCustomerId());
        // Either a phone number or a customer id is enough to choose ItemFormCallback.
        if (!transaction.getPhone().isEmpty() || !transaction.getCustomerId().isEmpty()) {
            orderFlow.setListener(new ItemFormCallback(this));
        } else {
            orderFlow.setListener(new FormValidationCallback(this));
        }
        return orderFlow;
    }

    private void showReceiptImage(Transaction.ActionLink receipt) {
        LoadingDialog loadingDialog = new LoadingDialog.LoadingDialogBuilder(context)
                .setMessage(getString(R.string.please_wait_)).setCancelable(false).build();
        loadingDialog.show();
        // Picasso loads the image into an off-screen ImageView. ImageDownloadCallback gets that
        // view and the zoomable view, together with the dialog it has to close.
        ImageView thumbnail = new ImageView(context);
        SubsamplingScaleImageView imageView = new SubsamplingScaleImageView(context);
        Picasso.get().load(receipt.url).into(thumbnail, new ImageDownloadCallback(this, loadingDialog, imageView, thumbnail, receipt));
    }

    /**
     * Hands downloadUrl to the system download manager, which saves it under Downloads.
     */
    void downloadFile() {
        // The guessed name is used both as the notification title and as the file name under
        // Downloads.
        String fileName = URLUtil.guessFileName(downloadUrl, null, null);
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(downloadUrl))
                .setTitle(fileName)
                .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                .setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName);
        DownloadManager manager = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
        // Without a download manager nothing is queued and no toast is shown.
        if (manager != null) {
            manager.enqueue(request);
            Toaster.make(context, getString(R.string.downloading), Toast.LENGTH_SHORT, Toaster.STYLE_DEFAULT).show();
        }
    }

    /**
     * Prints at once on the connected printer when print_show_form is off; otherwise the adapter
     * is checked and BluetoothPrinterListener opens the print settings.
     */
    private void startPrint() {
        // The fast path is taken only when the form is switched off and an earlier connection is
        // still open; every other case goes through the adapter check.
        if (!settings.getPrefs().getBoolean("print_show_form", false) && printerSocket != null && printerSocket.isConnected()) {
            printReceipt();
            return;
        }
        // The listener is set before initialize, so that the adapter check reports to the current
        // activity.
        bluetoothPrinter.setListener(new BluetoothPrinterListener(this));
        bluetoothPrinter.initialize(this);
    }

    /**
     * Bluetooth is off or a permission is missing: asks for the permissions first, else to turn
     * Bluetooth on. Printing starts again from the print button.
     */
    void onBluetoothUnavailable() {
        // From Android 12 (API S) on, both runtime Bluetooth permissions are requested together
        // with request code 1 whenever either one is missing. On older versions only the enable
        // request is shown.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                && (ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_SCAN) != PackageManager.PERMISSION_GRANTED)) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN}, 1);
        } else {
            startActivity(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE));
        }
    }

    /**
     * Matches by hardware address, so a device is found even when its name differs. Every element
     * must be a BluetoothDevice, or the cast throws.
     */
    boolean containsDevice(ArrayList devices, String address) {
        for (Object device : devices) {
            if (((BluetoothDevice) device).getAddress().equals(address)) return true;
        }
        return false;
    }

    /**
     * Paired printers, paper size, header, footer and the paid amount. PrintSettingsDialogListener
     * wires the scan and print buttons; picking a printer connects to it, and the last used one is
     * connected right away.
     */
    void showPrintSettingsDialog(ArrayList<BluetoothDevice> pairedDevices) {
        View view = View.inflate(context, R.layout.print_settings_dialog, null);
        deviceInputLayout = view.findViewById(R.id.deviceLayout);
        progressView = view.findViewById(R.id.progressBar);
        AutoCompleteTextView deviceField = view.findViewById(R.id.device);
        AutoCompleteTextView sizeField = view.findViewById(R.id.size);
        TextInputEditText amountField = view.findViewById(R.id.amount);
        MaterialCheckBox paidCheckBox = view.findViewById(R.id.paid);
        TextInputEditText headerField = view.findViewById(R.id.header);
        TextInputEditText footerField = view.findViewById(R.id.footer);

        // The copy lets scanned devices be added without changing the caller's list; deviceNames
        // stays index-parallel to devices.
        ArrayList<BluetoothDevice> devices = new ArrayList<>(pairedDevices);
        ArrayList<String> deviceNames = new ArrayList<>();
        for (BluetoothDevice device : devices) {
            // A paired device without a name is listed by its address.
            deviceNames.add(device.getName() != null ? device.getName() : device.getAddress());
        }
        deviceField.setAdapter(new ArrayAdapter<>(context, android.R.layout.simple_spinner_dropdown_item, deviceNames));
        // Stays disabled without paired printers until a scan finds one (DeviceDiscoveryReceiver).
        deviceInputLayout.setEnabled(!devices.isEmpty());
        // The position picked in the drop-down indexes devices directly, which relies on the two
        // lists staying in the same order.
        deviceField.setOnItemClickListener((parent, v, position, id) -> bluetoothPrinter.connect(devices.get(position)));
        sizeField.setAdapter(new ArrayAdapter<>(context, android.R.layout.simple_spinner_dropdown_item, settings.getPaperSizes()));
        // With no stored size, 58mm is chosen, matching printReceipt's default.
        sizeField.setText(settings.getPrefs().getString("print_size", "58mm"), false);
        headerField.setText(settings.getPrefs().getString("print_header", ""));
        footerField.setText(settings.getPrefs().getString("print_footer", ""));
        if (transaction.getPaidAmount() > 0) {
            // Prefills the amount kept from an earlier print dialog.
            amountField.setText(String.valueOf(transaction.getPaidAmount()));
        }

        // All three buttons get null listeners here; PrintSettingsDialogListener sets their
        // behaviour once the dialog is shown.
        AlertDialog dialog = new ThemedDialogBuilder(context)
                .setTitle(R.string.print_receipt)
                .setView(view)
                .setPositiveButton(R.string.print, null)
                .setNeutralButton(R.string.scan, null)
                .setNegativeButton(R.string.close, null)
                .create();
        dialog.setOnShowListener(new PrintSettingsDialogListener(this, deviceNames, deviceField, view, dialog, devices,
                amountField, paidCheckBox, sizeField, headerField, footerField));
        dialog.show();

        // The device saved under print_device is matched by address, selected and connected once,
        // and the loop stops at the first match.
        String lastDevice = settings.getPrefs().getString("print_device", "");
        for (int i = 0; i < devices.size(); i++) {
            if (devices.get(i).getAddress().equals(lastDevice)) {
                deviceField.setText(deviceNames.get(i), false);
                bluetoothPrinter.connect(devices.get(i));
                break;
            }
        }
    }

    /**
     * Records the payment state chosen in the print dialog (e.g. "lunas" when the customer paid in
     * full); it is printed with the paid amount.
     */
    void updatePaymentStatus(long paidAmount, long previousPaidAmount, String status, String source) {
        // The status is kept both on the screen, for printing, and on the transaction.
        paymentStatus = status;
        transaction.setHargaJualStatus(status);
    }

    /**
     * Writes the receipt as ESC/POS text: 32 columns on 58mm paper, 48 on wider paper. The header
     * and footer set in the print settings replace the receipt's own; "{HARGA}" rows show the
     * selling price.
     */
    void printReceipt() {
        // Printing without a socket only shows the connection failure.
        if (printerSocket == null) {
            Toaster.make(context, getString(R.string.connecting_failed), Toast.LENGTH_SHORT, Toaster.STYLE_ERROR).show();
            return;
        }
        Receipt receipt = transaction.getReceipt();
        // Any stored size other than exactly "58mm" is printed in the wide format.
        boolean narrow = settings.getPrefs().getString("print_size", "58mm").equals("58mm");
        ReceiptHeader header = new ReceiptHeader();
        // The receipt's own title and footer are used only when nothing was ever stored under
        // print_header or print_footer; a stored value, even an empty one, wins.
        header.setTitle(settings.getPrefs().getString("print_header", receipt.getTitle()));
        header.setSubtitle(receipt.getSubtitle());
        header.setDate(receipt.getDate());
        header.setLabel(receipt.getSnLabel());
        header.setFooter(settings.getPrefs().getString("print_footer", receipt.getFooter()));
        // One dash per column: 32 for narrow paper and 48 for wide paper.
        String line = narrow ? "--------------------------------" : "------------------------------------------------";

        StringBuilder body = new StringBuilder();
        for (Object item : receipt.getBody()) {
            String[] row = (String[]) item;
            // Column 0 of each body row is the label and column 1 is the value. The placeholder
            // {HARGA} is replaced by the formatted selling price.
            String value = row[1].equals("{HARGA}") ? settings.formatCurrency(transaction.getHargaJual()) : row[1];
            body.append(narrow ? BluetoothPrinter.formatKeyValueLine(row[0], value) : BluetoothPrinter.formatLabelValue(row[0], value));
        }
        long paid = transaction.getPaidAmount();
        if (paid > 0) {
            body.append(narrow ? BluetoothPrinter.formatKeyValueLine(getString(R.string.paid_amount), settings.formatCurrency(paid))
                    : BluetoothPrinter.formatLabelValue(getString(R.string.paid_amount), settings.formatCurrency(paid)));
            // For example, a selling price of 48000 and a paid amount of 50000 print a paid row
            // and a change row of 2000. A paid amount of 45000 prints only the paid row.
            if (paid >= transaction.getHargaJual()) {
                String change = settings.formatCurrency(paid - transaction.getHargaJual());
                body.append(narrow ? BluetoothPrinter.formatKeyValueLine(getString(R.string.change_amount), change)
                        : BluetoothPrinter.formatLabelValue(getString(R.string.change_amount), change));
            }
        }

        // Each command part sets alignment or font for the text parts after it. Empty text parts
        // add zero bytes, and the final ALIGN_LEFT returns the printer to left alignment for the
        // next print.
        final byte[][] parts = {
                BluetoothPrinter.EscPosCommands.ALIGN_CENTER, BluetoothPrinter.EscPosCommands.FONT_DOUBLE_HEIGHT,
                text(center(header.getTitle(), narrow) + "\n"),
                BluetoothPrinter.EscPosCommands.FONT_NORMAL,
                text((header.getSubtitle().isEmpty() ? "" : center(header.getSubtitle(), narrow) + "\n") + header.getDate() + "\n"),
                BluetoothPrinter.EscPosCommands.ALIGN_LEFT,
                text(line + "\n" + body + line + "\n"),
                BluetoothPrinter.EscPosCommands.ALIGN_CENTER,
                text(receipt.getSnValue().isEmpty() ? "" : header.getLabel() + "\n"),
                "bold".equals(receipt.getSnStyle()) ? BluetoothPrinter.EscPosCommands.FONT_DOUBLE_WIDTH : BluetoothPrinter.EscPosCommands.FONT_NORMAL,
                text(receipt.getSnValue().isEmpty() ? "" : center(receipt.getSnValue(), narrow) + "\n"),
                BluetoothPrinter.EscPosCommands.FONT_DOUBLE_HEIGHT,
                text(paymentStatus.isEmpty() ? "" : paymentStatus.toUpperCase() + "\n"),
                BluetoothPrinter.EscPosCommands.FONT_NORMAL,
                text(center(header.getFooter(), narrow) + "\n\n\n"),
                BluetoothPrinter.EscPosCommands.ALIGN_LEFT,
        };
        // The thread uses the socket held at the moment of the call, even if the field changes
        // while it writes.
        BluetoothSocket socket = printerSocket;
        // Socket writes can block, so they run off the main thread. A failure is shown through
        // runOnUiThread, and the stream is flushed but not closed.
        new Thread(() -> {
            try {
                OutputStream out = socket.getOutputStream();
                for (byte[] part : parts) out.write(part);
                out.flush();
            } catch (IOException e) {
                runOnUiThread(() -> Toaster.make(context, getString(R.string.print_failed), Toast.LENGTH_SHORT, Toaster.STYLE_ERROR).show());
            }
        }).start();
    }

    private static String center(String text, boolean narrow) {
        // Narrow paper uses wrapText and wide paper uses formatBlock with true.
        return narrow ? BluetoothPrinter.wrapText(text) : BluetoothPrinter.formatBlock(text, true);
    }

    private static byte[] text(String text) {
        // Every text part is encoded as UTF-8 before it is written to the printer.
        return text.getBytes(StandardCharsets.UTF_8);
    }
}
