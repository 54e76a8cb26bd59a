/*
 * Shows a growing list of ProductDetail entries in a RecyclerView. Each row shows a signed,
 * coloured amount, a labelled balance, a description and one more text field. Callers append rows
 * through addItem, which reports a single insertion. onCreateViewHolder inflates
 * balance_list_item, and onBindViewHolder passes the holder, this adapter and the position to the
 * static bind method, which reads the adapter's private list directly.
 */
package adapters;

import agenpulsa.expay.R;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.account.AppConfig;
import app.account.ProductDetail;

import java.util.ArrayList;

/**
 * The adapter uses the raw ViewHolder type, so onBindViewHolder has to cast to BalanceViewHolder.
 * That cast holds because onCreateViewHolder returns nothing else.
 */
public class BalanceAdapter extends RecyclerView.Adapter {
    /**
     * Only addItem changes this list, and it only appends, so positions that are already bound
     * never shift.
     */
    private final ArrayList<ProductDetail> items;

    static class BalanceViewHolder extends RecyclerView.ViewHolder {
        private final TextView info, amount, date, balance;

        BalanceViewHolder(View itemView) {
            super(itemView);

            info = itemView.findViewById(R.id.info);
            amount = itemView.findViewById(R.id.amount);
            date = itemView.findViewById(R.id.date);
            balance = itemView.findViewById(R.id.balance);
        }

        /**
         * The method is static, so it needs the adapter passed in to reach the private items list.
         */
        public static void bind(BalanceViewHolder holder, BalanceAdapter adapter, int position) {
            Context context = holder.amount.getContext();
            // Looks up the item by the position passed to onBindViewHolder.
            ProductDetail transaction = adapter.items.get(position);

            // getName supplies the debit figure and getCode the credit figure. For example, name
            // "0" and code "5000" show "+5000" in the success colour, while name "2000" shows
            // "-2000" in the danger colour whatever the code is.
            String unit = transaction.getName(), value = transaction.getCode();
            // When both values are "0", the check fails and the row shows "-0" in the danger
            // colour.
            if (unit.equals("0") && !value.equals("0")) {
                value = "+" + value;
                holder.amount.setText(value);
                holder.amount.setTextColor(
                        context.getResources().getColor(R.color.success));
            } else {
                value = "-" + unit;
                holder.amount.setText(value);
                holder.amount.setTextColor(
                        context.getResources().getColor(R.color.danger));
            }

            AppConfig config = AppConfig.getInstance(context);
            // The label comes from AppConfig's custom message under the "balance" key, with the
            // string resource passed as the second argument.
            String label = config.getCustomMessage("balance",
                    context.getString(R.string.balance));

            holder.balance.setText(label + ": " + transaction.getUnit());
            holder.info.setText(transaction.getDescription());
            // The date view is filled from getAmount, not from a date getter.
            holder.date.setText(transaction.getAmount());
        }
    }

    public BalanceAdapter() {
        items = new ArrayList<>();
    }

    public void addItem(ProductDetail item) {
        items.add(item);
        // Called after the add, so the inserted index is the new size minus one.
        notifyItemInserted(items.size() - 1);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        BalanceViewHolder.bind((BalanceViewHolder) holder, this, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
        return new BalanceViewHolder(
                layoutInflater.inflate(R.layout.balance_list_item, parent, false));
    }
}
