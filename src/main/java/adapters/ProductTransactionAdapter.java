/*
 * Lists transactions as rows, one per TransactionItem appended through addItem. onCreateViewHolder
 * inflates product_transactions_list for every view type, and onBindViewHolder passes each holder
 * to bind. bind shows either a guest or a user presentation, then the phone number or customer id,
 * then the date. In this class, no method removes or reorders entries.
 */
package adapters;

import agenpulsa.expay.R;

import android.content.res.ColorStateList;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;
import androidx.core.content.ContextCompat;

import app.account.TransactionItem;

import java.util.ArrayList;

public class ProductTransactionAdapter extends RecyclerView.Adapter {
    /**
     * Raw list of TransactionItem in insertion order, indexed directly by bind positions.
     */
    private final ArrayList items = new ArrayList();

    /**
     * The item is appended before getItemCount() is read, so the count already includes it and
     * the new item sits at the last index.
     */
    public void addItem(@NonNull TransactionItem transaction) {
        items.add(transaction);
        notifyItemInserted(getItemCount() - 1);
    }

    /**
     * The position must be a valid index into items.
     */
    public void bind(@NonNull ProductTransactionAdapter.TransactionViewHolder holder, int position) {
        TransactionItem transaction = (TransactionItem) items.get(position);
        // A transaction with no user gets a black tint, the help icon and the guest label in place
        // of a name.
        if (!transaction.hasUser()) {
            holder.leftLayout.setBackgroundTintList(ColorStateList.valueOf(
                    holder.leftLayout.getContext().getResources().getColor(R.color.black)));
            holder.icon.setImageDrawable(ContextCompat.getDrawable(holder.icon.getContext(),
                    R.drawable.ic_help_outline_black_24dp));
            holder.userName.setText(holder.userName.getContext().getString(R.string.guest));
        }
        else {
            // A recycled guest row gets the row's own tint and icon back.
            holder.leftLayout.setBackgroundTintList(null);
            holder.icon.setImageResource(R.drawable.user_circle);
            holder.userName.setText(transaction.getUserName());
        }

        // getPhoneNumber() is preferred and getCustomerId() is used only when it is empty.
        // getPhoneNumber() must not return null, since isEmpty() is called on it.
        if (transaction.getPhoneNumber().isEmpty()) {
            holder.phoneText.setText(transaction.getCustomerId());
        }
        else {
            holder.phoneText.setText(transaction.getPhoneNumber());
        }

        // The date is shown exactly as returned, with no formatting here.
        holder.dateText.setText(transaction.getDate());
    }

    @NonNull
    @Override
    public TransactionViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        // The view type is ignored, so every row uses the same layout.
        View view = inflater.inflate(R.layout.product_transactions_list, parent, false);
        return new TransactionViewHolder(view);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // The cast holds because onCreateViewHolder only creates TransactionViewHolder.
        bind((TransactionViewHolder) holder, position);
    }

    /**
     * Caches the row's child views, looked up once when the holder is created.
     */
    static class TransactionViewHolder extends RecyclerView.ViewHolder {
        RelativeLayout leftLayout;
        ImageView icon;
        TextView userName;
        TextView phoneText;
        TextView dateText;

        TransactionViewHolder(View view) {
            super(view);
            leftLayout = view.findViewById(R.id.left);
            icon = view.findViewById(R.id.icon);
            userName = view.findViewById(R.id.user);
            phoneText = view.findViewById(R.id.phoneNumber);
            dateText = view.findViewById(R.id.date);
        }
    }
}
