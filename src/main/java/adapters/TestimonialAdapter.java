/*
 * Lists reviews as rows, one per ReviewItem appended through addItem. onCreateViewHolder inflates
 * testimonial_list for every view type, and onBindViewHolder passes each holder to bind. bind
 * shows either a guest or a user presentation, followed by the phone, message and date. In this
 * class, no method removes or reorders entries.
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
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import app.account.ReviewItem;

import java.util.ArrayList;

public class TestimonialAdapter extends RecyclerView.Adapter {
    /**
     * Raw list of ReviewItem in insertion order, indexed directly by bind positions.
     */
    private final ArrayList items = new ArrayList();

    /**
     * The item is appended before getItemCount() is read, so the count already includes it and
     * the new item sits at the last index.
     */
    public void addItem(@NonNull ReviewItem transaction) {
        items.add(transaction);
        notifyItemInserted(getItemCount() - 1);
    }

    /**
     * The position must be a valid index into items.
     */
    public void bind(@NonNull TestimonialViewHolder holder, int position) {
        ReviewItem transaction = (ReviewItem) items.get(position);
        // A review with no user gets a black tint, the help icon and the guest label in place of a
        // name.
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

        // Phone, message and date are shown as returned, with no fallback when one is empty.
        holder.phoneText.setText(transaction.getPhone());
        holder.messageText.setText(transaction.getMessage());
        holder.dateText.setText(transaction.getDate());
    }

    @NonNull
    @Override
    public TestimonialViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        // The view type is ignored, so every row uses the same layout.
        View view = inflater.inflate(R.layout.testimonial_list, parent, false);
        return new TestimonialViewHolder(view);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // The cast holds because onCreateViewHolder only creates TestimonialViewHolder.
        bind((TestimonialViewHolder) holder, position);
    }

    /**
     * Caches the row's child views, looked up once when the holder is created.
     */
    static class TestimonialViewHolder extends RecyclerView.ViewHolder {
        RelativeLayout leftLayout;
        ImageView icon;
        TextView userName;
        TextView messageText;
        TextView phoneText;
        TextView dateText;

        TestimonialViewHolder(View view) {
            super(view);
            leftLayout = view.findViewById(R.id.left);
            icon = view.findViewById(R.id.icon);
            userName = view.findViewById(R.id.user);
            messageText = view.findViewById(R.id.message);
            phoneText = view.findViewById(R.id.phoneNumber);
            dateText = view.findViewById(R.id.date);
        }
    }
}
