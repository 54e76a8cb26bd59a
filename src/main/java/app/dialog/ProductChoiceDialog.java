/*
 * Builds a list dialog from a product_choices object and hands the picked voucher to a new
 * OrderFlow, which then shows its next step. Item positions line up with the choices list, because
 * only JSON objects are converted and kept in order. Cancelling the list opens
 * TransactionDetailsActivity with the transaction id.
 */
package app.dialog;

import android.app.Activity;
import android.content.Intent;

import app.account.VoucherModel;

import com.w38s.TransactionDetailsActivity;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Offers the products an inquiry transaction returned in "product_choices" ({title?, items: array of
 * vouchers}). Picking one starts a new order flow for it; closing without a pick opens the
 * inquiry transaction's details, as a finished order would.
 */
public class ProductChoiceDialog {
    private final Activity activity;
    private final int transactionId;
    private final String title;
    private final ArrayList<VoucherModel> choices = new ArrayList<>();

    public ProductChoiceDialog(Activity activity, int transactionId, JSONObject productChoices) {
        this.activity = activity;
        this.transactionId = transactionId;
        // optString gives "" when the key is missing, and show() then leaves the dialog untitled.
        this.title = productChoices.optString("title");

        JSONArray items = productChoices.optJSONArray("items");
        // Missing items leave the list empty. Entries that are not objects are skipped, so which
        // in show() indexes the kept vouchers.
        for (int i = 0; items != null && i < items.length(); i++) {
            JSONObject item = items.optJSONObject(i);
            if (item != null) {
                choices.add(VoucherModel.fromJson(activity, item));
            }
        }
    }

    public void show() {
        String[] names = new String[choices.size()];
        for (int i = 0; i < choices.size(); i++) {
            // Each row has two lines: the name, then the price string.
            names[i] = choices.get(i).getName() + "\n" + choices.get(i).getPriceStr();
        }

        ThemedDialogBuilder builder = new ThemedDialogBuilder(activity);
        if (!title.isEmpty()) {
            builder.setTitle(title);
        }
        builder.setItems(names, (dialog, which) -> {
            OrderFlow orderFlow = new OrderFlow(activity);
            orderFlow.setVoucher(choices.get(which));
            orderFlow.showNextStep();
        });
        // The cancel listener is what opens the inquiry transaction's details, with the id passed
        // as the "id" extra.
        builder.setOnCancelListener(dialog -> activity.startActivity(new Intent(activity, TransactionDetailsActivity.class).putExtra("id", transactionId)));
        builder.show();
    }
}
