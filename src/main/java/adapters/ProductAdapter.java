/*
 * Renders vouchers as cards, using the state inherited from FavoriteProductAdapter:
 * displayedItems, activity, darkMode, database and the listener. onBindViewHolder sends every
 * position to bindProduct. bindProduct fills name and price, styles the card by availability,
 * shows the favorite marker, sends taps to the listener and toggles a row in the local "favorites"
 * table on long press. Card colours are changed only when darkMode is false.
 */
package adapters;

import agenpulsa.expay.R;

import android.app.Activity;
import android.content.ContentValues;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import app.account.VoucherModel;
import app.ui2.DatabaseHelper;
import app.ui2.Toaster;

import com.google.android.material.card.MaterialCardView;

public class ProductAdapter extends FavoriteProductAdapter {

    @Override
    public void bindProduct(FavoriteViewHolder viewHolder, int i) {
        // Entries in displayedItems must be VoucherModel for this cast.
        VoucherModel voucher = (VoucherModel) displayedItems.get(i);
        viewHolder.name.setText(voucher.getName());
        viewHolder.price.setText(voucher.getPriceStr());

        // The cast needs the item root to be a MaterialCardView, which comes from the
        // product_list_v3 layout inflated below.
        MaterialCardView card = (MaterialCardView) viewHolder.itemView;
        // A nonzero status takes the available path: the image is loaded and the status badge is
        // hidden.
        if (voucher.getStatus() != 0) {
            voucher.loadImage();
            viewHolder.status.setVisibility(View.GONE);
            if (!darkMode) {
                // The colour string goes to Color.parseColor, for example "#FF8800". Null or empty
                // falls back to deposit_v3_bg_color. A string that parseColor cannot read throws
                // IllegalArgumentException.
                if (voucher.getColor() != null && !voucher.getColor().isEmpty()) {
                    card.setCardBackgroundColor(ColorStateList.valueOf(Color.parseColor(voucher.getColor())));
                } else {
                    card.setCardBackgroundColor(activity.getResources().getColor(R.color.deposit_v3_bg_color));
                }
                card.setStrokeColor(activity.getResources().getColor(R.color.deposit_v3_bg_color));
            }
        } else {
            // Status 0 shows the gg string on a red badge and, outside dark mode, uses the
            // unavailable card colour with a red stroke.
            viewHolder.status.setText(R.string.gg);
            viewHolder.status.setBackground(createStatusBackground(activity.getResources().getColor(android.R.color.holo_red_dark)));
            viewHolder.status.setTextColor(activity.getResources().getColor(R.color.white));
            viewHolder.status.setVisibility(View.VISIBLE);
            if (!darkMode) {
                card.setCardBackgroundColor(activity.getResources().getColor(R.color.productUnavailable));
                card.setStrokeColor(activity.getResources().getColor(android.R.color.holo_red_dark));
            }
        }

        // Both branches set visibility, so a recycled card never keeps the marker from an earlier
        // voucher.
        if (voucher.isFavorite()) {
            viewHolder.favorite.setVisibility(View.VISIBLE);
        } else {
            viewHolder.favorite.setVisibility(View.GONE);
        }

        // The position is read at click time with getAdapterPosition, so moves after binding are
        // reflected. With no listener, no click handler is set here.
        if (getListener() != null) {
            viewHolder.itemView.setOnClickListener(view -> getListener().onProductClick(ProductAdapter.this, viewHolder.getAdapterPosition(), voucher));
        }

        // Long press toggles the voucher in the local favorites table
        viewHolder.itemView.setOnLongClickListener(view -> {
            // The database field is opened lazily when it is missing or closed. It belongs to the
            // parent, so later long presses reuse the same connection.
            if (database == null || !database.isOpen())
                database = (new DatabaseHelper(activity)).getReadableDatabase();

            ContentValues contentValues;
            // The current state comes from the marker's visibility. Each branch updates the
            // voucher flag, the table and the marker together, to keep them in step.
            if (viewHolder.favorite.getVisibility() == View.VISIBLE) {
                voucher.setFavorite(false);
                // Removal matches on voucher_id only. Insertion stores the product, provider and
                // voucher ids.
                database.delete("favorites", "voucher_id=" + voucher.getVoucherId(), null);
                Toaster.makeText(activity, activity.getResources().getString(R.string.deleted_from_favorites), Toast.LENGTH_SHORT, Toaster.STYLE_DEFAULT).show();
                viewHolder.favorite.setVisibility(View.GONE);
            } else {
                voucher.setFavorite(true);
                contentValues = new ContentValues();
                contentValues.put("product_id", voucher.getProductId());
                contentValues.put("provider_id", voucher.getProviderId());
                contentValues.put("voucher_id", voucher.getVoucherId());
                database.insert("favorites", null, contentValues);
                viewHolder.favorite.setVisibility(View.VISIBLE);
                Toaster.makeText(activity, activity.getResources().getString(R.string.added_to_favorites), Toast.LENGTH_SHORT, Toaster.STYLE_DEFAULT).show();
            }
            // Returning true consumes the long press.
            return true;
        });
    }

    @NonNull
    @Override
    public FavoriteViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
        LayoutInflater inflater = LayoutInflater.from(viewGroup.getContext());
        View view = inflater.inflate(R.layout.product_list_v3, viewGroup, false);
        return new FavoriteViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder viewHolder, int i) {
        // Every row goes to bindProduct directly instead of through the parent's onBindViewHolder.
        bindProduct((FavoriteViewHolder) viewHolder, i);
    }

    public ProductAdapter(Activity activity) {
        super(activity);
    }
}
