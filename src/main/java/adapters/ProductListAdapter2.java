/*
 * Shows voucher products in a RecyclerView as grid or list cards, with a search by voucher name
 * through getFilter. The adapter keeps allItems as the full set and displayedItems as what is
 * drawn. Positions passed to getProduct, removeProduct and ProductClickListener refer to
 * displayedItems. Each product_list row holds both a grid half and a list half: bindProduct fills
 * both halves, hides the one not in use, loads product images with Picasso when images are
 * enabled, and attaches tap and buy handlers only for products with status 1. setShowImages
 * switches the layout mode and rebinds every row.
 */
package adapters;

import agenpulsa.expay.R;

import android.app.Activity;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import androidx.core.content.ContextCompat;

import app.account.AppConfig;
import app.account.Product;
import app.account.VoucherModel;
import app.ui2.DatabaseHelper;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.util.ArrayList;
import java.util.List;

public class ProductListAdapter2 extends RecyclerView.Adapter implements Filterable {
    /**
     * Full product list; each filter run replaces it with a copy that has no duplicate voucher
     * ids.
     */
    private ArrayList allItems = new ArrayList<>();
    /**
     * The list the RecyclerView draws, and the one every adapter position refers to.
     */
    private ArrayList displayedItems = new ArrayList<>();
    private final Activity activity;
    private AdapterListener callback;
    private ProductClickListener clickListener;
    /**
     * Shared by all holders and computed once from the first measured image area, so every grid
     * image gets the same size.
     */
    private LinearLayout.LayoutParams gridLayoutParams;
    private final AppConfig settings;
    private boolean selectionMode = false;
    private boolean showImages;
    /**
     * Either "list" or the layout name from settings; only the exact value "grid" picks the grid
     * half, and any other value shows the list half.
     */
    private String viewType;
    /**
     * -1 means no selection; clearProducts resets it to -1.
     */
    int selectedPosition;
    boolean darkMode = false;
    SQLiteDatabase database;

    public ProductListAdapter2(Activity activity) {
        this.activity = activity;
        settings = AppConfig.getInstance(activity);
        showImages = settings.shouldShowProductImage();
        // With images turned off the layout is forced to "list", whatever layout the settings
        // hold.
        if (showImages) viewType = settings.getProductLayout();
        else viewType = "list";
        selectedPosition = -1;
        darkMode = settings.isDarkMode();
    }

    public void addProduct(VoucherModel product) {
        allItems.add(product);
        displayedItems.add(product);
        notifyItemInserted(getItemCount() - 1);
    }

    public void clearProducts() {
        // Notifies only when rows were shown, but always clears the selection.
        if (getItemCount() != 0) {
            allItems.clear();
            displayedItems.clear();
            notifyDataSetChanged();
        }
        selectedPosition = -1;
    }

    public VoucherModel getProduct(int position) {
        return (VoucherModel) displayedItems.get(position);
    }

    public ProductClickListener getClickListener() {
        return clickListener;
    }

    /**
     * Fills a recycled holder from the product at position in displayedItems. Every view it
     * touches is set in both branches of each choice, so no state from the holder's previous
     * product remains.
     */
    public void bindProduct(final ProductViewHolder holder, final int position) {
        if (database == null || !database.isOpen())
            database = new DatabaseHelper(activity).getReadableDatabase();
        final VoucherModel product = (VoucherModel) displayedItems.get(position);
        if (viewType.equals("grid")) {
            // While the field is still null, each holder bound before the first posted task runs
            // queues its own task, and each task overwrites the shared field; after that, binds
            // apply the stored params at once.
            if (gridLayoutParams == null)
                // size the image area square once the card has been laid out
                holder.card.post(() -> {
                    // Uses the measured width as the height, e.g. a 240 px wide image area becomes
                    // 240 by 240.
                    gridLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, holder.imageLayout.getWidth());
                    holder.imageLayout.setLayoutParams(gridLayoutParams);
                });
            else
                holder.imageLayout.setLayoutParams(gridLayoutParams);
            holder.gridLayout.setVisibility(View.VISIBLE);
            holder.listLayout.setVisibility(View.GONE);
        } else {
            holder.listLayout.setVisibility(View.VISIBLE);
            holder.gridLayout.setVisibility(View.GONE);
        }

        // Status 1 hides the status labels and uses dark text; any other status shows the labels
        // in both halves and greys the voucher name and price.
        if (product.getStatus() == 1) {
            holder.status.setVisibility(View.GONE);
            holder.status2.setVisibility(View.GONE);
            holder.voucher.setTextColor(activity.getResources().getColor(R.color.dark));
            holder.price.setTextColor(activity.getResources().getColor(R.color.dark));
        } else {
            holder.status.setBackgroundResource(R.drawable.bg_status_close_label);
            holder.status2.setBackgroundResource(R.drawable.bg_status_close_label2);
            holder.status.setText(R.string.gg);
            holder.status2.setText(R.string.gg);
            holder.status.setVisibility(View.VISIBLE);
            holder.status2.setVisibility(View.VISIBLE);
            int textColor = Color.parseColor("#bbbbbb");
            holder.voucher.setTextColor(textColor);
            holder.price.setTextColor(textColor);
        }

        // The first matching rule picks the button label for both text buttons. Product codes are
        // matched case-sensitively and voucher names after lowercasing, e.g. code "sewa_tv" gives
        // rent and name "Cek Tagihan" gives cek.
        if (product.getProductCode().startsWith("rental") ||
                product.getProductCode().startsWith("sewa")) {
            holder.buyButton.setText(R.string.rent);
            holder.buyButton3.setText(R.string.rent);
        } else if (product.getProductCode().startsWith("donasi")) {
            holder.buyButton.setText(R.string.donation);
            holder.buyButton3.setText(R.string.donation);
        } else if (product.getVoucherName().toLowerCase().startsWith("cek")) {
            holder.buyButton.setText(R.string.cek);
            holder.buyButton3.setText(R.string.cek);
        } else if (product.getVoucherName().toLowerCase().startsWith("bayar")) {
            holder.buyButton.setText(R.string.pay);
            holder.buyButton3.setText(R.string.pay);
        } else {
            holder.buyButton.setText(R.string.buy);
            holder.buyButton3.setText(R.string.buy);
        }
        if (showImages) {
            // The default image is set before loading starts, so a recycled holder does not show
            // the previous product's picture while Picasso works.
            holder.image.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.image_default));
            holder.image2.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.image_default));
            holder.image.setVisibility(View.VISIBLE);
            holder.image2.setVisibility(View.VISIBLE);
            String url = product.getImageUrl();
            // On success or failure, both image views get the same result.
            Picasso.get().load(url).into(new Target() {
                @Override
                public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                    holder.image.setImageBitmap(bitmap);
                    holder.image2.setImageBitmap(bitmap);
                }

                @Override
                public void onBitmapFailed(Exception e, Drawable errorDrawable) {
                    holder.image.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.image_broken));
                    holder.image2.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.image_broken));
                }

                @Override
                public void onPrepareLoad(Drawable placeHolderDrawable) {

                }
            });
            // With images on, the image button is the buy control for available products; with
            // images off, the third buy button takes that role; the other one is hidden in each
            // case.
            if (product.getStatus() == 1)
                holder.buyButton2.setVisibility(View.VISIBLE);
            else
                holder.buyButton2.setVisibility(View.GONE);
            holder.buyButton3.setVisibility(View.GONE);
        } else {
            holder.image.setVisibility(View.GONE);
            holder.image2.setVisibility(View.GONE);
            holder.buyButton2.setVisibility(View.GONE);
            if (product.getStatus() == 1)
                holder.buyButton3.setVisibility(View.VISIBLE);
            else
                holder.buyButton3.setVisibility(View.GONE);
        }
        // Only for this host are voucher names allowed up to five lines in both halves.
        if (settings.getHost().equals("partner.example")) {
            holder.voucher.setMaxLines(5);
            holder.voucher2.setMaxLines(5);
        }
        holder.provider.setText(product.getProvider());
        // Looks up the product's display name by product code in the settings, and shows an empty
        // text when none is found.
        Product productInfo = settings.getProduct(product.getProductCode());
        if (productInfo != null)
            holder.product.setText(productInfo.getName());
        else
            holder.product.setText("");
        holder.voucher.setText(product.getVoucherName());
        holder.price.setText(product.getPriceStr());
        holder.provider2.setText(product.getProvider());
        holder.voucher2.setText(product.getVoucherName());
        holder.price2.setText(product.getPriceStr());

        // Any non-zero shipping type shows the shipping icon in both halves.
        if (product.getShippingType() != 0) {
            holder.shipping.setVisibility(View.VISIBLE);
            holder.shipping2.setVisibility(View.VISIBLE);
        } else {
            holder.shipping.setVisibility(View.GONE);
            holder.shipping2.setVisibility(View.GONE);
        }

        // Tooltips exist only from API 26, so older devices skip this.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            holder.card.setTooltipText(product.getVoucherName());
        // Unavailable products get all four handlers cleared, so a holder recycled from an
        // available product cannot trigger a buy. Each handler reads the position when the tap
        // happens.
        if (clickListener != null) {
            if (product.getStatus() == 1) {
                holder.card.setOnClickListener(view -> clickListener.onItemClick(holder.getAdapterPosition()));
                holder.buyButton.setOnClickListener(view -> clickListener.onBuyClick(holder.getAdapterPosition()));
                holder.buyButton2.setOnClickListener(view -> clickListener.onBuyClick(holder.getAdapterPosition()));
                holder.buyButton3.setOnClickListener(view -> clickListener.onBuyClick(holder.getAdapterPosition()));
            } else {
                holder.card.setOnClickListener(null);
                holder.buyButton.setOnClickListener(null);
                holder.buyButton2.setOnClickListener(null);
                holder.buyButton3.setOnClickListener(null);
            }
        }
    }

    /**
     * The removed product is also removed from allItems by object rather than index, since after
     * filtering the same product can sit at another index in allItems.
     */
    public void removeProduct(int position) {
        Object removed = displayedItems.remove(position);
        allItems.remove(removed);
        notifyItemRemoved(position);
        // Rebinds from position onward, passing the whole list size as the count; e.g. removing at
        // 2 from 10 rows leaves 9 and asks for 9 rows starting at 2.
        notifyItemRangeChanged(position, displayedItems.size());
    }

    /**
     * Inserts at the same index in both lists; if that index is past the end of allItems, the
     * exception is caught and the product is added only to displayedItems.
     */
    public void insertProduct(int position, VoucherModel product) {
        displayedItems.add(position, product);
        try {
            allItems.add(position, product);
        } catch (IndexOutOfBoundsException ignored) {
        }
        notifyItemInserted(position);
    }

    public void setCallback(AdapterListener listener) {
        callback = listener;
    }

    public void setClickListener(ProductClickListener listener) {
        clickListener = listener;
    }

    public void setSelectionMode(boolean selectionMode) {
        this.selectionMode = selectionMode;
    }

    /**
     * Reads the layout from the current settings each time images are turned on, then rebinds
     * every row so the new mode shows.
     */
    public void setShowImages(boolean showImages) {
        if (showImages)
            viewType = settings.getProductLayout();
        else
            viewType = "list";
        this.showImages = showImages;
        notifyDataSetChanged();
    }

    @Override
    public ProductViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(viewGroup.getContext());
        // One layout serves both modes, since it contains both halves.
        return new ProductViewHolder(inflater.inflate(R.layout.product_list, viewGroup, false));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i) {
        bindProduct((ProductViewHolder) viewHolder, i);
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence charSequence) {
                ArrayList filteredList = new ArrayList();
                String query = charSequence.toString();
                ArrayList tmpList = new ArrayList();
                List idList = new ArrayList();
                // drop duplicate vouchers by id before filtering
                for (int i = 0; i < allItems.size(); i++) {
                    // Ids are compared as strings and the first product with each id is kept, in
                    // the original order; e.g. ids 3, 3, 8 keep one 3 and the 8.
                    if (!idList.contains(String.valueOf(((VoucherModel) allItems.get(i)).getVoucherId()))) {
                        idList.add(String.valueOf(((VoucherModel) allItems.get(i)).getVoucherId()));
                        tmpList.add((VoucherModel) allItems.get(i));
                    }
                }
                // Later calls to addProduct, removeProduct and insertProduct work on this
                // de-duplicated list.
                allItems = tmpList;
                // A copy is made even for an empty query, so displayedItems never becomes the same
                // object as allItems and adding to both lists never adds twice. A non-empty query
                // keeps names that contain it, ignoring case.
                if (query.isEmpty()) filteredList = new ArrayList(allItems);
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
                // Swaps in the filtered list and redraws all rows.
                displayedItems = (ArrayList) results.values;
                notifyDataSetChanged();
            }
        };
    }

    @Override
    public int getItemCount() {
        return displayedItems.size();
    }

    public interface AdapterListener {
    }

    /**
     * Both callbacks receive the adapter position in displayedItems at the moment of the tap; they
     * are only attached for products with status 1.
     */
    public interface ProductClickListener {
        void onItemClick(int position);

        void onBuyClick(int position);
    }

    /**
     * Most views exist twice, once in each layout half, and bindProduct writes to both copies.
     */
    public static class ProductViewHolder extends RecyclerView.ViewHolder {

        MaterialCardView card;
        LinearLayout gridLayout;
        RelativeLayout listLayout;
        RelativeLayout imageLayout;
        ImageView image;
        ImageView image2;
        ImageView shipping;
        ImageView shipping2;
        TextView voucher;
        TextView provider;
        TextView product;
        TextView price;
        TextView voucher2;
        TextView provider2;
        TextView price2;
        MaterialButton buyButton;
        ImageButton buyButton2;
        MaterialButton buyButton3;
        ImageButton favoriteButton;
        TextView status;
        TextView status2;

        ProductViewHolder(View view) {
            super(view);

            card = view.findViewById(R.id.materialCardView);
            gridLayout = view.findViewById(R.id.grid);
            listLayout = view.findViewById(R.id.list);
            imageLayout = view.findViewById(R.id.imageLayout);
            image = view.findViewById(R.id.image);
            image2 = view.findViewById(R.id.image2);
            shipping = view.findViewById(R.id.shipping);
            shipping2 = view.findViewById(R.id.shipping2);
            voucher = view.findViewById(R.id.voucher);
            provider = view.findViewById(R.id.provider);
            product = view.findViewById(R.id.product);
            price = view.findViewById(R.id.price);
            voucher2 = view.findViewById(R.id.voucher2);
            provider2 = view.findViewById(R.id.provider2);
            price2 = view.findViewById(R.id.price2);
            buyButton = view.findViewById(R.id.buttonBuy);
            buyButton2 = view.findViewById(R.id.buttonBuy2);
            buyButton3 = view.findViewById(R.id.buttonBuy3);
            favoriteButton = view.findViewById(R.id.buttonFavorite);
            status = view.findViewById(R.id.status);
            status2 = view.findViewById(R.id.status2);
        }
    }
}
