/*
 * Shows AccountMenuItem entries as cards inflated from menu_list_page_item, each with a remote
 * icon, a label and an optional summary. Items are appended through addItem and read back through
 * getItem. A tap is forwarded to the OnLabelClickListener as a position and does nothing while no
 * listener is set.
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

import app.account.AppConfig;
import app.account.AccountMenuItem;

import com.google.android.material.card.MaterialCardView;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import java.util.ArrayList;

public class LabelAdapter extends RecyclerView.Adapter {
    private final ArrayList<AccountMenuItem> items;
    private OnLabelClickListener listener;

    AppConfig prefs;
    Activity activity;

    public LabelAdapter(Activity activity) {
        this.activity = activity;
        prefs = AppConfig.getInstance(activity);

        items = new ArrayList<>();
    }

    public void addItem(AccountMenuItem pageItem) {
        items.add(pageItem);
        // getItemCount already includes the new item, so its index is one less than the size.
        notifyItemInserted(getItemCount() - 1);
    }

    public AccountMenuItem getItem(int position) {
        return items.get(position);
    }

    public void bindItem(LabelViewHolder holder, final int position) {
        AccountMenuItem pageItem = items.get(position);

        // The card is forced visible on every bind, so a recycled holder never stays hidden.
        holder.card.setVisibility(View.VISIBLE);

        // Picasso loads the icon asynchronously and falls back to the outline label drawable if
        // the load fails.
        loadIcon(holder.icon, pageItem.getIconUrl());
        holder.label.setText(pageItem.getLabel());

        // An empty summary hides the view. The else branch makes it visible again because a
        // recycled holder may have it hidden.
        if (pageItem.getSummary().isEmpty())
            holder.summary.setVisibility(View.GONE);
        else {
            holder.summary.setText(pageItem.getSummary());
            holder.summary.setVisibility(View.VISIBLE);
        }

        // The listener is read at click time, so setListener still takes effect after binding. The
        // position is the bind-time value, which stays valid because addItem only appends at the
        // end.
        holder.card.setOnClickListener(view -> {
            if (listener != null)
                listener.onItemClick(position);
        });
    }

    static class LabelViewHolder extends RecyclerView.ViewHolder {
        MaterialCardView card;
        TextView label, summary;
        ImageView icon;

        public LabelViewHolder(View view) {
            super(view);

            card = view.findViewById(R.id.materialCardView);
            icon = view.findViewById(R.id.icon);
            label = view.findViewById(R.id.label);
            summary = view.findViewById(R.id.summary);
        }
    }

    @Override
    public LabelViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());

        View view = layoutInflater.inflate(R.layout.menu_list_page_item, parent, false);
        return new LabelViewHolder(view);
    }

    /**
     * Any Picasso load error shows ic_label_outline_black_24dp in place of the icon.
     */
    public void loadIcon(ImageView view, String url) {
        RequestCreator requestCreator = Picasso.get().load(url);
        requestCreator.error(R.drawable.ic_label_outline_black_24dp);
        requestCreator.into(view);
    }

    public void setListener(OnLabelClickListener listener) {
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindItem((LabelViewHolder) holder, position);
    }

    /**
     * Receives the adapter position of the tapped card; callers can pass it to getItem.
     */
    public interface OnLabelClickListener {
        void onItemClick(int position);
    }
}
