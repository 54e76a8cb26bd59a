/*
 * Shows coupons in a RecyclerView as coupon-shaped cards, each with a name, description, optional
 * code and an action button. Coupons are appended one at a time, and each bind styles the card by
 * whether the coupon is active: active cards get the accent background, white text, black code and
 * a visible button, while inactive ones are gray with the button hidden. Button taps are reported
 * to a single listener as the row's current position. CouponItem is a plain data holder with
 * chainable setters used to build each row.
 */
package adapters;

import agenpulsa.expay.R;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.button.MaterialButton;

import java.util.ArrayList;

import yyydjk.com.library.CouponView;

public class CouponListAdapter extends RecyclerView.Adapter<CouponListAdapter.CouponViewHolder> {
    /**
     * Raw list holding CouponItem objects; bindCoupon and getItem cast entries back to that type.
     */
    ArrayList coupons = new ArrayList();
    OnCouponClickListener clickListener;

    public void add(CouponListAdapter.CouponItem item) {
        this.coupons.add(item);
        // Reports the index of the row just appended, which is the new size minus one: after the
        // first add this is 0.
        this.notifyItemInserted(this.coupons.size() - 1);
    }

    public CouponListAdapter.CouponItem getItem(int position) {
        return (CouponListAdapter.CouponItem) this.coupons.get(position);
    }

    public void bindCoupon(CouponListAdapter.CouponViewHolder holder, int position) {
        CouponListAdapter.CouponItem item = (CouponItem) this.coupons.get(position);
        // The row's root view must be the CouponView itself, since it is cast directly.
        CouponView couponView = (CouponView) holder.itemView;
        RecyclerView.LayoutParams layoutParams = (RecyclerView.LayoutParams) couponView.getLayoutParams();
        // Only the first coupon gets a top margin equal to its bottom margin, so the list opens
        // with the same gap that separates later coupons.
        if (position == 0)
            layoutParams.topMargin = layoutParams.bottomMargin;
        else
            layoutParams.topMargin = 0;
        // Background, text colours and button visibility are set in both branches so a recycled
        // card loses the look of the coupon it showed before.
        if (item.isActive()) {
            couponView.setBackgroundResource(R.color.colorAccent);
            holder.actionButton.setVisibility(View.VISIBLE);
            holder.nameView.setTextColor(Color.WHITE);
            holder.descriptionView.setTextColor(Color.WHITE);
            holder.codeView.setTextColor(Color.BLACK);
        } else {
            couponView.setBackgroundResource(R.color.gray);
            holder.actionButton.setVisibility(View.GONE);
            holder.nameView.setTextColor(Color.GRAY);
            holder.descriptionView.setTextColor(Color.GRAY);
            holder.codeView.setTextColor(Color.GRAY);
        }

        // The code field is hidden when the code is empty; the code must not be null because
        // isEmpty is called on it.
        holder.codeView.setVisibility(item.getCode().isEmpty() ? View.GONE : View.VISIBLE);
        holder.nameView.setText(item.getName());
        holder.descriptionView.setText(item.getDescription());
        holder.codeView.setText(item.getCode());
        // The listener is attached only if one was set before this row was bound; the position is
        // read when tapped, so it matches the row's current index.
        if (this.clickListener != null)
            holder.actionButton.setOnClickListener((view) -> {
                this.clickListener.onCouponClick(holder.getAdapterPosition());
            });

    }

    @Override
    public CouponListAdapter.CouponViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View contactView = inflater.inflate(R.layout.order_coupon_list_item, parent, false);
        return new CouponListAdapter.CouponViewHolder(contactView);
    }

    public void setOnCouponClickListener(CouponListAdapter.OnCouponClickListener listener) {
        this.clickListener = listener;
    }

    @Override
    public int getItemCount() {
        return this.coupons.size();
    }

    @Override
    public void onBindViewHolder(CouponListAdapter.CouponViewHolder viewHolder, int position) {
        this.bindCoupon(viewHolder, position);
    }

    /**
     * Receives the current adapter position of the coupon whose action button was tapped.
     */
    public interface OnCouponClickListener {
        void onCouponClick(int position);
    }

    static class CouponViewHolder extends RecyclerView.ViewHolder {
        private final TextView nameView;
        private final TextView codeView;
        private final TextView descriptionView;
        private final MaterialButton actionButton;

        CouponViewHolder(View itemView) {
            super(itemView);
            this.nameView = itemView.findViewById(R.id.name);
            this.codeView = itemView.findViewById(R.id.code);
            this.descriptionView = itemView.findViewById(R.id.description);
            this.actionButton = itemView.findViewById(R.id.button);
        }
    }

    /**
     * Fields start null and inactive until set, and each setter returns the same item so an item
     * can be built in one chained expression. A code should be set, even if empty, before the item
     * is added, because binding calls isEmpty on it.
     */
    public static class CouponItem {
        private String name;
        private String code;
        private String description;
        private String note;
        private boolean active;

        public CouponItem() {
        }

        public String getCode() {
            return this.code;
        }

        public String getDescription() {
            return this.description;
        }

        public String getName() {
            return this.name;
        }

        public String getNote() {
            return this.note;
        }

        public boolean isActive() {
            return this.active;
        }

        public CouponListAdapter.CouponItem setCode(String code) {
            this.code = code;
            return this;
        }

        public CouponListAdapter.CouponItem setDescription(String description) {
            this.description = description;
            return this;
        }

        public CouponListAdapter.CouponItem setActive(boolean active) {
            this.active = active;
            return this;
        }

        public CouponListAdapter.CouponItem setName(String name) {
            this.name = name;
            return this;
        }

        public CouponListAdapter.CouponItem setNote(String note) {
            this.note = note;
            return this;
        }
    }


}
