/*
 * Shows deposit records in a RecyclerView, where addItem appends each DepositItemMapper and
 * notifies the list of the insert. getItemViewType gives type 1 to non-null entries and type 2 to
 * null entries, and onCreateViewHolder uses the same numbers to inflate either the deposit row or
 * the "load more" layout. onBindViewHolder fills only deposit rows: DepositViewHolder.bind reads
 * the entry at that position, picks a status background, widens the status label for long codes
 * and makes the card open DepositDetailsActivity for that item's id.
 */
package adapters;

import agenpulsa.expay.R;

import android.content.Intent;
import android.text.InputFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import app.account.DepositItemMapper;

import com.google.android.material.card.MaterialCardView;
import com.w38s.DepositDetailsActivity;

import java.util.ArrayList;

public class DepositHistoryAdapter extends RecyclerView.Adapter {
    /**
     * Raw list of DepositItemMapper entries, or nulls for "load more" rows, kept in screen order.
     * Positions from RecyclerView index straight into it.
     */
    private final ArrayList items = new ArrayList();

    /**
     * The item is appended before getItemCount() is read, so the count already includes it and
     * the new item sits at the last index.
     */
    public void addItem(@NonNull DepositItemMapper itemMapper) {
        items.add(itemMapper);
        notifyItemInserted(getItemCount() - 1);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    // A null entry stands for the "load more" row
    @Override
    public int getItemViewType(int position) {
        // Type 1 is a deposit row and type 2 is the "load more" row. onCreateViewHolder must use
        // these same numbers.
        if (items.get(position) != null) {
            return 1;
        }

        return 2;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder e, int position) {
        // "Load more" holders have nothing to fill, so the instanceof check skips them.
        if (e instanceof DepositViewHolder) DepositViewHolder.bind((DepositViewHolder)e, this, position);
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        // Only type 2 gets the "load more" layout. Any other type falls through to the deposit
        // row.
        if (viewType == 2) {
            View view = inflater.inflate(R.layout.deposit_history_more, parent, false);
            return new MoreViewHolder(view);
        }

        View view = inflater.inflate(R.layout.deposit_list, parent, false);
        return new DepositViewHolder(view);
    }
    /**
     * Holds only the inflated "load more" view and is never bound.
     */
    static class MoreViewHolder extends RecyclerView.ViewHolder {
        MoreViewHolder(View v) {
            super(v);
        }
    }

    /**
     * Looks up its child views once, when the holder is created, so each rebind reuses them.
     */
    public static class DepositViewHolder extends RecyclerView.ViewHolder {
        TextView amountText;
        TextView paymentText;
        TextView statusText;
        TextView dateText;
        MaterialCardView card;

        public DepositViewHolder(View v) {
            super(v);
            card = v.findViewById(R.id.materialCardView);
            amountText = v.findViewById(R.id.amount);
            paymentText = v.findViewById(R.id.payment);
            statusText = v.findViewById(R.id.status);
            dateText = v.findViewById(R.id.date);
        }

        /**
         * Static, and takes the adapter in order to reach its private list. The position must
         * point to a non-null DepositItemMapper, or the cast and the getters fail.
         */
        public static void bind(@NonNull DepositViewHolder h, @NonNull DepositHistoryAdapter adapter, int position) {
            DepositItemMapper itemMapper = (DepositItemMapper) adapter.items.get(position);

            h.amountText.setText(itemMapper.getAmount());
            h.paymentText.setText(itemMapper.getPaymentName());

            // The status string is both the text shown and the input to the length check below.
            String code = itemMapper.getStatus();
            // The flags are tested in order and the first true one wins. For example, an item that
            // is both warning and success gets the warning background. Default and danger share
            // the danger background, and bg_status_default is used only when no flag is true.
            if (itemMapper.isWarning()) {
                h.statusText.setBackground(ContextCompat.getDrawable(h.statusText.getContext(), R.drawable.bg_status_warning));
            }
            else if (itemMapper.isInfo()) {
                h.statusText.setBackground(ContextCompat.getDrawable(h.statusText.getContext(), R.drawable.bg_status_info));
            }
            else if (itemMapper.isSuccess()) {
                h.statusText.setBackground(ContextCompat.getDrawable(h.statusText.getContext(), R.drawable.bg_status_success));
            }
            else if (itemMapper.isDefault() || itemMapper.isDanger()) {
                h.statusText.setBackground(ContextCompat.getDrawable(h.statusText.getContext(), R.drawable.bg_status_danger));
            }
            else {
                h.statusText.setBackground(ContextCompat.getDrawable(h.statusText.getContext(), R.drawable.bg_status_default));
            }

            // A code longer than two characters, such as "Pending", has its shown text capped at
            // 20 characters. The label is also sized to wrap its content and padded on both sides
            // by collapse_height. A two-letter code keeps the layout's own sizing. The label's
            // parent must be a RelativeLayout for the cast to succeed.
            if (code.length() > 2) {
                h.statusText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(20)});
                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) h.statusText.getLayoutParams();
                layoutParams.width = RelativeLayout.LayoutParams.WRAP_CONTENT;
                layoutParams.height = RelativeLayout.LayoutParams.WRAP_CONTENT;
                int dim = h.statusText.getResources().getDimensionPixelOffset(R.dimen.collapse_height);
                h.statusText.setPadding(dim, 0, dim, 0);
            }

            h.statusText.setText(code);
            h.dateText.setText(itemMapper.getDate());

            // The listener captures this bind's itemMapper. A recycled card gets a new listener on
            // rebind, so it opens the details for the item it now shows.
            h.card.setOnClickListener(view -> {
                Intent intent = new Intent(h.card.getContext(), DepositDetailsActivity.class);
                intent.putExtra("id", itemMapper.getId());
                h.card.getContext().startActivity(intent);
            });
        }
    }
}
