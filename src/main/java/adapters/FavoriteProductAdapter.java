/*
 * Shows voucher products in a RecyclerView, with a search by voucher name and a long press that
 * toggles each product's favorite state. It keeps two lists: allItems holds the full set and
 * displayedItems holds what is drawn. addProduct and clearProducts change both lists, while the
 * Filter rebuilds displayedItems from allItems. Each bind styles the card by product status and
 * shows or hides the favorite icon. Long presses add or delete rows in the favorites table through
 * a database that is opened on first use and kept in a field, and taps go to the
 * FavoriteClickListener set through setListener.
 */
package adapters;

import agenpulsa.expay.R;

import android.app.Activity;
import android.content.ContentValues;
import android.content.res.ColorStateList;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import app.account.AppConfig;
import app.account.VoucherModel;
import app.ui2.DatabaseHelper;
import app.ui2.Toaster;

import com.google.android.material.card.MaterialCardView;

import java.util.ArrayList;
import java.util.List;

public class FavoriteProductAdapter extends RecyclerView.Adapter implements Filterable {
    /**
     * Used for resources, toasts and opening the DatabaseHelper.
     */
    final Activity activity;
    /**
     * Full product list in the order added; each filter run replaces it with a copy that has no
     * duplicate voucher ids.
     */
    ArrayList allItems = new ArrayList<>();
    /**
     * Every position used by getProduct, bindProduct and getItemCount indexes this list, so a
     * position is valid only against the current filter result.
     */
    ArrayList displayedItems = new ArrayList<>();
    /**
     * Taken from the first card bound, before any tint is applied, and used to restore available
     * products on holders that earlier showed an unavailable one.
     */
    ColorStateList defaultCardColor;
    FavoriteClickListener listener;
    /**
     * Read once in the constructor, so a later theme change is not seen by this adapter.
     */
    boolean darkMode;
    SQLiteDatabase database;

    public FavoriteProductAdapter(Activity activity) {
        this.activity = activity;
        AppConfig config = AppConfig.getInstance(activity);
        darkMode = config.isDarkMode();
    }

    public void addProduct(VoucherModel product) {
        allItems.add(product);
        displayedItems.add(product);
        // The new item is the last in displayedItems, e.g. with 3 shown it is inserted at position
        // 3; it is appended whatever filter query is active.
        notifyItemInserted(getItemCount() - 1);
    }

    public void clearProducts() {
        allItems.clear();
        displayedItems.clear();
        notifyDataSetChanged();
    }

    /**
     * Builds the label background with only the bottom-left corner rounded, since the radii array
     * holds x,y pairs in the order top-left, top-right, bottom-right, bottom-left and only the
     * last pair is 12 px.
     */
    GradientDrawable createStatusBackground(int color) {
        GradientDrawable shape = new GradientDrawable();
        shape.setShape(GradientDrawable.RECTANGLE);
        shape.setCornerRadii(new float[]{0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 12.0f, 12.0f});
        shape.setColor(color);
        return shape;
    }

    public VoucherModel getProduct(int position) {
        return (VoucherModel) displayedItems.get(position);
    }

    public FavoriteClickListener getListener() {
        return listener;
    }

    /**
     * Fills a recycled holder from the product at position in displayedItems, resetting every view
     * it styles so nothing from the holder's previous product remains.
     */
    public void bindProduct(final FavoriteViewHolder holder, final int position) {
        final VoucherModel product = (VoucherModel) displayedItems.get(position);
        holder.name.setText(product.getVoucherName());
        holder.price.setText(product.getPriceStr());
        MaterialCardView card = (MaterialCardView) holder.itemView;
        if (defaultCardColor == null) {
            defaultCardColor = card.getCardBackgroundColor();
        }

        // Status 0 shows the red status label and, outside dark mode, tints the card; any other
        // status hides the label and restores the default colors.
        if (product.getStatus() == 0) {
            holder.status.setText(R.string.gg);
            holder.status.setBackground(createStatusBackground(activity.getResources().getColor(android.R.color.holo_red_dark)));
            holder.status.setTextColor(activity.getResources().getColor(R.color.white));
            holder.status.setVisibility(View.VISIBLE);
            // In darkMode the card background and stroke are never changed, in either branch.
            if (!darkMode) {
                card.setCardBackgroundColor(activity.getResources().getColor(R.color.productUnavailable));
                card.setStrokeColor(activity.getResources().getColor(android.R.color.holo_red_dark));
            }
        } else {
            product.refresh();
            holder.status.setVisibility(View.GONE);
            if (!darkMode) {
                card.setCardBackgroundColor(defaultCardColor);
                card.setStrokeColor(activity.getResources().getColor(R.color.gray));
            }
        }
        // The icon's visibility is also what the long-press handler reads to decide which way to
        // toggle.
        if (product.isFavorite()) {
            holder.favorite.setVisibility(View.VISIBLE);
        } else {
            holder.favorite.setVisibility(View.GONE);
        }

        if (listener != null) {
            holder.itemView.setOnClickListener(view -> {
                // The position is read when the tap happens, so it reflects moves since binding,
                // while the product is the one captured at bind time.
                listener.onProductClick(FavoriteProductAdapter.this, holder.getAdapterPosition(), product);
            });
        }

        // long press toggles the favorite state
        holder.itemView.setOnLongClickListener(view -> {
            if (database == null || !database.isOpen())
                database = new DatabaseHelper(activity).getReadableDatabase();
            // Each branch updates the model flag, the favorites table and the icon together, so
            // the icon stays in step with the stored state.
            if (holder.favorite.getVisibility() == View.VISIBLE) {
                product.setFavorite(false);
                // Deletes every favorites row with this voucher id.
                database.delete("favorites", "voucher_id=" + product.getVoucherId(), null);
                Toaster.makeText(activity, activity.getResources().getString(R.string.deleted_from_favorites),
                        Toast.LENGTH_SHORT, Toaster.DEFAULT_STYLE).show();
                holder.favorite.setVisibility(View.GONE);
            } else {
                product.setFavorite(true);
                ContentValues values = new ContentValues();
                // The row stores product code, provider and voucher id; the delete branch matches
                // on voucher id alone.
                values.put("product_id", product.getProductCode());
                values.put("provider_id", product.getProviderId());
                values.put("voucher_id", product.getVoucherId());
                database.insert("favorites", null, values);
                holder.favorite.setVisibility(View.VISIBLE);
                Toaster.makeText(activity, activity.getResources().getString(R.string.added_to_favorites),
                        Toast.LENGTH_SHORT, Toaster.DEFAULT_STYLE).show();
            }
            // Returning true consumes the long press, so no click is delivered after it.
            return true;
        });
    }

    public void setListener(FavoriteClickListener listener) {
        this.listener = listener;
    }

    /**
     * Replaces the row at position in displayedItems and every allItems entry with the same
     * voucher id, then redraws only that row.
     */
    public void replaceProduct(int position, VoucherModel product) {
        displayedItems.set(position, product);
        for (int i = 0; i < allItems.size(); i++) {
            if (((VoucherModel) allItems.get(i)).getVoucherId() == product.getVoucherId())
                allItems.set(i, product);
        }
        notifyItemChanged(position);
    }

    @Override
    public FavoriteViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(viewGroup.getContext());
        return new FavoriteViewHolder(inflater.inflate(R.layout.product_list_v2, viewGroup, false));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i) {
        bindProduct((FavoriteViewHolder) viewHolder, i);
    }

    @Override
    public Filter getFilter() {
        // A new Filter is created on each call; both of its methods work on this adapter's fields.
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence charSequence) {
                ArrayList filteredList = new ArrayList();
                String query = charSequence.toString();
                ArrayList tmpList = new ArrayList();
                List idList = new ArrayList();
                // drop duplicate vouchers by id before filtering
                for (int i = 0; i < allItems.size(); i++) {
                    // Ids are compared as strings and the first product with each id wins, keeping
                    // the original order; e.g. ids 5, 7, 5 keep the first 5 and the 7.
                    if (!idList.contains(String.valueOf(((VoucherModel) allItems.get(i)).getVoucherId()))) {
                        idList.add(String.valueOf(((VoucherModel) allItems.get(i)).getVoucherId()));
                        tmpList.add((VoucherModel) allItems.get(i));
                    }
                }
                // From here on allItems is the de-duplicated list, so later addProduct and
                // replaceProduct calls work on it.
                allItems = tmpList;
                // An empty query shows everything; otherwise the match is a case-insensitive
                // substring test on the voucher name, e.g. "pulsa" matches "Pulsa 10K". Either way
                // the result is a new list, so displayedItems never becomes the same object as
                // allItems and addProduct never adds an item twice to one list.
                if (query.isEmpty()) filteredList.addAll(allItems);
                else {
                    for (Object o : allItems) {
                        VoucherModel div = (VoucherModel) o;
                        if (div.getVoucherName().toLowerCase().contains(query.toLowerCase()))
                            filteredList.add(div);
                    }
                }
                FilterResults filterResults = new FilterResults();
                filterResults.values = filteredList;
                return filterResults;
            }

            @Override
            protected void publishResults(CharSequence charSequence, FilterResults results) {
                // Swaps in the filtered list and redraws all rows, since positions may all have
                // changed.
                displayedItems = (ArrayList) results.values;
                notifyDataSetChanged();
            }
        };
    }

    @Override
    public int getItemCount() {
        return displayedItems.size();
    }

    public interface FavoriteClickListener {
        void onProductClick(FavoriteProductAdapter adapter, int position, VoucherModel productCode);
    }

    /**
     * Looks up each row view once, when the holder is created.
     */
    public static class FavoriteViewHolder extends RecyclerView.ViewHolder {
        TextView name;
        TextView price;
        TextView status;
        ImageView favorite;

        public FavoriteViewHolder(View view) {
            super(view);
            name = view.findViewById(R.id.name);
            price = view.findViewById(R.id.price);
            status = view.findViewById(R.id.status);
            favorite = view.findViewById(R.id.favorite);
        }
    }
}
