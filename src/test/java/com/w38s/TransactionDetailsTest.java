package com.w38s;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Looper;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetDialog;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.UUID;

import java.time.Duration;

import adapters.TransactionDetailsAdapter;
import agenpulsa.expay.R;
import app.account.ReceiptRow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A transaction's details, payment confirmation and its poll, re-order, Bluetooth receipt. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class TransactionDetailsTest extends ServerTest {
    String token;

    /** An order placed through the server as OrderFlow places it; answers the transaction id. */
    int order(int voucherId, String payment) throws Exception {
        token = signIn("budi", "rahasia123").getJSONObject("results").getString("token");
        JSONObject answer = post("api/v2/order", "auth_username=budi&auth_token=" + token
                + "&voucher_id=" + voucherId + "&phone=081234567890&quantity=1&pin=123456&payment=" + payment);
        assertTrue(answer.toString(), answer.optBoolean("status"));
        // The product list that the start-up screen caches, which the order sheet reads.
        config().saveProducts(post("api/v2/get", "requests[0]=products").getJSONObject("products").getJSONArray("results"));
        return answer.getJSONObject("results").getInt("id");
    }

    TransactionDetailsActivity open(int id) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), TransactionDetailsActivity.class).putExtra("id", id);
        TransactionDetailsActivity activity = Robolectric.buildActivity(TransactionDetailsActivity.class, intent).setup().get();
        waitFor("the details", () -> activity.transaction != null);
        return activity;
    }

    static String text(View view) {
        return String.join("\n", texts(view));
    }

    @Test
    public void pendingOrderShowsItsDetailsAndTurnsPaidAfterConfirmation() throws Exception {
        int id = order(2, "bank_bca");
        TransactionDetailsActivity activity = open(id);
        String shown = text(activity.findViewById(R.id.content));
        assertTrue(shown, shown.contains("Telkomsel 10.000") && shown.contains("081234567890") && shown.contains("11.500"));
        assertTrue(shown, shown.contains("1234567890") && shown.contains("PT Toko Contoh"));
        TextView status = activity.findViewById(R.id.status);
        String pending = status.getText().toString();

        activity.findViewById(R.id.confirmButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor("the confirmation", () -> !confirm.isShowing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        waitFor("the poll", () -> !status.getText().toString().equals(pending));
        assertEquals("OK", status.getText().toString());
        assertEquals(View.GONE, activity.findViewById(R.id.confirmButton).getVisibility());
    }

    @Test
    public void cancellingAnUnpaidOrderReturnsToTheList() throws Exception {
        int id = order(4, "bank_bca");
        TransactionDetailsActivity activity = open(id);
        activity.findViewById(R.id.cancelButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor("the cancel", activity::isFinishing);
        assertEquals(TransactionsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertEquals("CL", post("api/v2/get", "auth_username=budi&auth_token=" + token + "&requests[transaction_details][id]=" + id)
                .getJSONObject("transaction_details").getJSONObject("results").getString("status"));
    }

    @Test
    public void reorderOpensTheOrderSheetForTheSameVoucher() throws Exception {
        TransactionDetailsActivity activity = open(order(2, "balance"));
        activity.findViewById(R.id.reorderButton).performClick();
        waitFor("the order sheet", () -> ShadowDialog.getLatestDialog() instanceof BottomSheetDialog);
        String sheet = text(ShadowDialog.getLatestDialog().getWindow().getDecorView());
        assertTrue(sheet, sheet.contains("Telkomsel 10.000") && sheet.contains("081234567890"));
    }

    @Test
    public void printingWritesTheReceiptLinesToThePrintersSocket() throws Exception {
        int id = order(2, "balance");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        BluetoothDevice printer = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
        shadowOf(printer).setName("RPP02");
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        shadowOf(adapter).setBondedDevices(Collections.singleton(printer));
        // The shadow hands every device one socket, which knows no remote device; a printer's socket does.
        ReflectionHelpers.setField(printer.createRfcommSocketToServiceRecord(UUID.randomUUID()), "mDevice", printer);
        TransactionDetailsActivity activity = open(id);

        activity.findViewById(R.id.printReceipt).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) BalanceTest.dialogWith(R.id.device);
        AutoCompleteTextView device = dialog.findViewById(R.id.device);
        device.showDropDown();
        shadowOf(Looper.getMainLooper()).idle();
        device.setListSelection(0);
        shadowOf(Looper.getMainLooper()).idle();
        device.performCompletion();
        waitFor("the printer's connection", () -> activity.printerSocket != null);
        ((TextView) dialog.findViewById(R.id.header)).setText("TOKO BUDI");
        ((TextView) dialog.findViewById(R.id.amount)).setText("20000");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        InputStream printed = shadowOf(activity.printerSocket).getOutputStreamSink();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        waitFor("the receipt's last line", () -> {
            try {
                while (printed.available() > 0) bytes.write(printed.read());
            } catch (IOException e) {
                throw new AssertionError(e);
            }
            return bytes.toString().endsWith("Terima kasih\n\n\n\u001ba\u0000");
        });
        String receipt = bytes.toString(StandardCharsets.UTF_8.name());
        assertTrue(receipt, receipt.startsWith("\u001ba\u0001\u001b!\u0010TOKO BUDI\n\u001b!\u0000"));
        assertTrue(receipt, receipt.contains("--------------------------------\n"
                + "ID          : " + id + "\n"
                + "Produk      : Telkomsel 10.000\n"
                + "Nomor HP    : 081234567890\n"
                + "Harga       : Rp11.500\n"
                + "Dibayar     : Rp20.000\n"
                + "Kembalian   : Rp8.500\n"
                + "--------------------------------\n\u001ba\u0001SN\n\u001b!\u0000" + activity.transaction.getSerialNumber() + "\n"));
    }

    @Test
    public void aPriceSetLaterReachesOnlyThePriceRowAndStaysOnItsRebind() {
        ArrayList<ReceiptRow> rows = new ArrayList<>(Arrays.asList(
                new ReceiptRow().setLabel("Produk").setValue("Pulsa 10.000"),
                new ReceiptRow().setLabel("Harga").setValue("{HARGA}")));
        TransactionDetailsAdapter details = new TransactionDetailsAdapter(rows, "Rp 10.500");
        FrameLayout parent = new FrameLayout(new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme));
        RecyclerView.ViewHolder row = details.onCreateViewHolder(parent, 0);
        details.onBindViewHolder(row, 1);
        details.onBindViewHolder(row, 0);
        details.setPriceText("Rp 11.000");
        assertEquals("Pulsa 10.000", ((TextView) row.itemView.findViewById(R.id.text2)).getText().toString());

        details.onBindViewHolder(row, 1);
        assertEquals("Rp 11.000", ((TextView) row.itemView.findViewById(R.id.text2)).getText().toString());
    }
}
