/*
 * Shows account menu rows in a RecyclerView, each a card with an icon, a label and an optional
 * badge. Callers append rows with add or replace them with updateItem, and each change notifies
 * the view of just that one position. Binding picks the icon from a resource, then a drawable,
 * then a URL loaded through Picasso. Taps go to the row's own listener or, for rows that carry a
 * link, to the adapter-wide listener, which receives only the position.
 */
package adapters;

import agenpulsa.expay.R;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.account.AccountMenuItem;
import app.account.AppConfig;

import com.google.android.material.card.MaterialCardView;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import java.util.ArrayList;

public class AccountMenuAdapter extends RecyclerView.Adapter<AccountMenuAdapter.AccountMenuViewHolder> {
    Activity activity;
    AppConfig settings;
    /**
     * Raw list of AccountMenuItem objects; getItem and bindMenuItem cast each entry back, so only
     * AccountMenuItem instances should be added.
     */
    private final ArrayList menuItems;

    /**
     * Receives taps on rows that have a link but no listener of their own; while it is null, such
     * taps do nothing.
     */
    private AccountMenuAdapter.OnAccountMenuClickListener clickListener;

    public AccountMenuAdapter(Activity activity) {
        this.activity = activity;
        settings = AppConfig.getInstance(activity);
        menuItems = new ArrayList();
    }

    public void add(AccountMenuItem item) {
        this.menuItems.add(item);
        // The new row sits at the end, so its index is the size after adding minus one: with two
        // items before, the size becomes 3 and index 2 is reported.
        this.notifyItemInserted(this.getItemCount() - 1);
    }

    public AccountMenuItem getItem(int position) {
        return (AccountMenuItem) this.menuItems.get(position);
    }

    /**
     * Fills a possibly recycled card for one row, so every view state is set on each branch rather
     * than only when it differs from the default.
     */
    public void bindMenuItem(AccountMenuAdapter.AccountMenuViewHolder holder, int position) {
        AccountMenuItem item = (AccountMenuItem) this.menuItems.get(position);
        holder.card.setVisibility(View.VISIBLE);
        // The item's root view must be a MaterialCardView for this cast. Only the first card gets
        // a top margin, copied from its bottom margin, so the list opens with the same gap that
        // sits between cards; later cards use zero so gaps are not doubled.
        RecyclerView.LayoutParams layoutParams = (RecyclerView.LayoutParams) ((MaterialCardView) holder.itemView).getLayoutParams();
        if (position != 0)
            layoutParams.topMargin = 0;
        else
            layoutParams.topMargin = layoutParams.bottomMargin;
        // A non-zero resource id wins, then a drawable, and only when neither is set does the icon
        // come from the URL.
        if (item.getIconResource() != 0) {
            holder.icon.setImageResource(item.getIconResource());
        } else if (item.getIconDrawable() != null) {
            holder.icon.setImageDrawable(item.getIconDrawable());
        } else {
            loadImage(holder.icon, item.getIconUrl());
        }

        holder.label.setText(item.getLabel());
        // The badge is hidden for null or empty text so a recycled card does not keep an earlier
        // row's badge.
        if (item.getBadge() != null && !item.getBadge().isEmpty()) {
            holder.badge.setText(item.getBadge());
            holder.badge.setVisibility(View.VISIBLE);
        } else
            holder.badge.setVisibility(View.GONE);

        // A row's own listener takes precedence; a row with a non-empty link forwards its bound
        // position to the adapter listener; any other row has its listener cleared so a tap cannot
        // fire one left from an earlier row.
        if (item.getOnClickListener() != null)
            holder.card.setOnClickListener(item.getOnClickListener());
        else if (item.getLink() != null && !item.getLink().isEmpty()) {
            holder.card.setOnClickListener((view) -> {
                if (clickListener != null)
                    clickListener.onItemClick(position);
            });
        } else
            holder.card.setOnClickListener(null);
    }

    @Override
    public AccountMenuAdapter.AccountMenuViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View customMenuView = inflater.inflate(R.layout.custom_account_menu_item, parent, false);
        return new AccountMenuAdapter.AccountMenuViewHolder(customMenuView);
    }

    /**
     * Loads the icon from a URL with Picasso, showing the outline label drawable when loading
     * fails.
     */
    public void loadImage(ImageView view, String url){
        RequestCreator request = Picasso.get().load(url);
        request.error(R.drawable.ic_label_outline_black_24dp);
        request.into(view);
    }

    public void setOnItemClickListener(AccountMenuAdapter.OnAccountMenuClickListener listener) {
        this.clickListener = listener;
    }

    /**
     * Replaces the row at an index that must already exist and redraws only that row.
     */
    public void updateItem(int position, AccountMenuItem item) {
        this.menuItems.set(position, item);
        this.notifyItemChanged(position);
    }

    @Override
    public int getItemCount() {
        return this.menuItems.size();
    }

    @Override
    public void onBindViewHolder(AccountMenuAdapter.AccountMenuViewHolder viewHolder, int position) {
        this.bindMenuItem(viewHolder, position);
    }

    public interface OnAccountMenuClickListener {
        void onItemClick(int position);
    }

    /**
     * Looks up the card and its child views once per inflated row so binding does not search the
     * view tree again.
     */
    public static class AccountMenuViewHolder extends RecyclerView.ViewHolder {
        MaterialCardView card;
        ImageView icon;
        TextView label;
        TextView badge;

        public AccountMenuViewHolder(View itemView) {
            super(itemView);
            this.card = itemView.findViewById(R.id.materialCardView);
            this.icon = itemView.findViewById(R.id.icon);
            this.label = itemView.findViewById(R.id.label);
            this.badge = itemView.findViewById(R.id.badge);
        }

    }
}
