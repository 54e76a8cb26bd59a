/*
 * Shows products in a RecyclerView either as main tiles or as subcategory rows, chosen at
 * construction, with images loaded through Picasso into a round or a rounded square view. The
 * adapter keeps the full list and a visible list, both starting as the given list, and the Filter
 * replaces the visible list with products whose names match. When moreItemPosition is non-zero,
 * rows stop at that position and the slot there shows an "other" entry that calls onMoreClick
 * instead of onProductClick. Taps go straight to the listener set through
 * setOnProductClickListener.
 */
package adapters;

import agenpulsa.expay.R;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import app.account.AppConfig;
import app.account.Product;

import app.ui2.RoundedTransformation;

import com.google.android.material.card.MaterialCardView;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.Iterator;

public class ProductListAdapter extends RecyclerView.Adapter<ProductListAdapter.ProductViewHolder> implements Filterable {
    /**
     * Chooses between the subcategory layouts and the main product tile, and whether description
     * and chevron views are looked up and bound.
     */
    private final boolean isSubcategory;
    private final boolean showCircleImage;
    private final ArrayList allProducts;
    /**
     * Index of the "other" slot, or 0 when there is none; the constructor turns any value not
     * below the item count into 0, so with 10 items 7 is kept while 10 or 12 becomes 0.
     */
    private final int moreItemPosition;
    /**
     * Loaded from assets on the first bind and reused for every later row.
     */
    private Typeface typeface;
    private ArrayList visibleProducts;
    private ProductListAdapter.OnProductClickListener clickListener;
    /**
     * Optional colour string applied to product names when non-empty; it goes through
     * Color.parseColor on each bind, so it must be in a form that method accepts, such as
     * "#RRGGBB".
     */
    private String textColor;

    public ProductListAdapter(ArrayList<Product> items, int moreItemPosition, boolean showCircleImage, boolean isSubcategory) {
        this.allProducts = items;
        this.visibleProducts = items;
        this.moreItemPosition = moreItemPosition < items.size() ? moreItemPosition : 0;
        this.showCircleImage = showCircleImage;
        this.isSubcategory = isSubcategory;
    }

    public Product getItem(int position) {
        return (Product) visibleProducts.get(position);
    }

    public void bindProduct(ProductViewHolder holder, int position) {
        // The asset path of the font comes from the font string resource.
        if (typeface == null) {
            typeface = Typeface.createFromAsset(holder.productName.getContext().getAssets(), holder.productName.getContext().getString(R.string.font));
        }
        if (isSubcategory) {
            // With the special host setting the rows are cards, and only the first card gets a top
            // margin equal to its bottom margin so the list opens with the same gap that separates
            // cards.
            if (AppConfig.getInstance(holder.itemView.getContext()).isSpecialHost()) {
                RecyclerView.LayoutParams layoutParams = (RecyclerView.LayoutParams) ((MaterialCardView) holder.itemView).getLayoutParams();
                if (position != 0)
                    layoutParams.topMargin = 0;
                else
                    layoutParams.topMargin = layoutParams.bottomMargin;
            }

            // Subcategory names use the normal style; main tiles use bold.
            holder.productName.setTypeface(typeface, 0);

            // The chevron shows when the product has children or a link, and is hidden only when
            // both are null.
            if (((Product) visibleProducts.get(position)).getChildren() == null && ((Product) visibleProducts.get(position)).getLink() == null)
                holder.chevron.setVisibility(View.GONE);
            else
                holder.chevron.setVisibility(View.VISIBLE);

            // The description view is checked for null too, since findViewById returns null when
            // the inflated layout has no view with that id.
            if (((Product) visibleProducts.get(position)).getDescription() != null && !((Product) visibleProducts.get(position)).getDescription().isEmpty() && holder.description != null) {
                holder.description.setText(((Product) visibleProducts.get(position)).getDescription());
                holder.description.setVisibility(View.VISIBLE);
            } else if (holder.description != null) {
                holder.description.setVisibility(View.GONE);
            }
        } else {
            holder.productName.setTypeface(typeface, Typeface.BOLD);
        }

        // The last visible slot becomes an "other" entry that opens the full list
        if (moreItemPosition != 0 && position == moreItemPosition) {
            // The "other" slot always uses the round image with a more icon and the "other" label,
            // then returns early so no product image or product click is bound to it.
            holder.circleImage.setVisibility(View.VISIBLE);
            holder.squareImage.setVisibility(View.GONE);
            holder.circleImage.setImageDrawable(ContextCompat.getDrawable(holder.circleImage.getContext(), R.drawable.ic_more_horiz_black_24dp));
            holder.productName.setText(R.string.other);
            if (textColor != null && !textColor.isEmpty())
                holder.productName.setTextColor(Color.parseColor(textColor));
            holder.itemView.setOnClickListener((view) -> clickListener.onMoreClick(holder.getAdapterPosition()));
            return;
        }

        RequestCreator request;
        // If building the request throws, a bundled preload image from the app assets is loaded
        // instead.
        try {
            request = Picasso.get().load(((Product) visibleProducts.get(position)).getImageUrl());
        } catch (Exception e) {
            request = Picasso.get().load("file:///android_asset/products/preload_circle.png");
        }
        // The placeholder shows while loading and the broken-image drawable replaces it if loading
        // fails.
        request.placeholder(R.drawable.preload_circle);
        request.error(R.drawable.image_broken);
        // Each branch hides the other image view so a recycled row shows only one; the square view
        // also gets a RoundedTransformation, while the round view needs none.
        if (showCircleImage) {
            holder.circleImage.setVisibility(View.VISIBLE);
            holder.squareImage.setVisibility(View.GONE);
            request.into(holder.circleImage);
        } else {
            holder.circleImage.setVisibility(View.GONE);
            holder.squareImage.setVisibility(View.VISIBLE);
            request.transform(new RoundedTransformation(15, 0));
            request.into(holder.squareImage);
        }
        holder.productName.setText(((Product) visibleProducts.get(position)).getName());
        if (textColor != null && !textColor.isEmpty())
            holder.productName.setTextColor(Color.parseColor(textColor));
        // View tooltips exist only from API level 26, so older devices skip this.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            holder.itemView.setTooltipText(holder.productName.getText());
        // The position is read when tapped, so it matches the row's current index.
        holder.itemView.setOnClickListener((view) -> clickListener.onProductClick(holder.getAdapterPosition()));
    }

    @Override
    public ProductListAdapter.ProductViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Context context = parent.getContext();
        LayoutInflater inflater = LayoutInflater.from(context);
        View contactView;
        // Subcategory rows use one of two layouts depending on the special host setting, the same
        // check bindProduct uses for card margins; other rows use the main product tile.
        if (isSubcategory)
            contactView = inflater.inflate(AppConfig.getInstance(context).isSpecialHost() ? R.layout.subcategory_listview2 : R.layout.subcategory_listview, parent, false);
        else
            contactView = inflater.inflate(R.layout.main_list_item_product, parent, false);
        return new ProductListAdapter.ProductViewHolder(contactView, isSubcategory);
    }

    public void setTextColor(String textColor) {
        this.textColor = textColor;
    }

    @Override
    public void onBindViewHolder(ProductListAdapter.ProductViewHolder viewHolder, int position) {
        bindProduct(viewHolder, position);
    }

    public void setOnProductClickListener(ProductListAdapter.OnProductClickListener listener) {
        this.clickListener = listener;
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence charSequence) {
                ArrayList filteredArrayList = new ArrayList();
                String filterPattern = charSequence.toString();
                // An empty pattern restores the full list; otherwise names are matched ignoring
                // case, e.g. "top" matches "Phone Top Up".
                if (filterPattern.isEmpty()) {
                    filteredArrayList = allProducts;
                } else {
                    Iterator iterator = allProducts.iterator();

                    while (iterator.hasNext()) {
                        Product filterableElement = (Product) iterator.next();
                        if (filterableElement.getName().toLowerCase().contains(filterPattern.toLowerCase())) {
                            filteredArrayList.add(filterableElement);
                        }
                    }
                }

                FilterResults filterResults = new FilterResults();
                filterResults.values = filteredArrayList;
                return filterResults;
            }

            @Override
            protected void publishResults(CharSequence charSequence, FilterResults filterResults) {
                // Swaps in the new visible list and redraws every row; moreItemPosition is
                // unchanged, so it still limits the row count of the filtered list.
                visibleProducts = (ArrayList) filterResults.values;
                notifyDataSetChanged();
            }
        };
    }

    @Override
    public int getItemCount() {
        // While the "other" slot is on, the row count is moreItemPosition + 1, capped at the number
        // of visible products.
        if (this.visibleProducts == null)
            return 0;
        else if (this.moreItemPosition == 0)
            return this.visibleProducts.size();
        else
            return Math.min(this.moreItemPosition + 1, this.visibleProducts.size());
    }

    /**
     * onProductClick receives the current position of a product row, onMoreClick that of the
     * "other" slot.
     */
    public interface OnProductClickListener {
        void onProductClick(int position);

        void onMoreClick(int position);
    }

    public static class ProductViewHolder extends RecyclerView.ViewHolder {
        CircleImageView circleImage;
        ImageView squareImage;
        TextView productName;
        TextView description;
        ImageView chevron;

        /**
         * Description and chevron are looked up only for subcategory layouts and stay null for
         * main tiles.
         */
        ProductViewHolder(View itemView, boolean isSubcategory) {
            super(itemView);
            this.circleImage = itemView.findViewById(R.id.imageView);
            this.squareImage = itemView.findViewById(R.id.imageView2);
            this.productName = itemView.findViewById(R.id.product);
            if (isSubcategory) {
                this.description = itemView.findViewById(R.id.description);
                this.chevron = itemView.findViewById(R.id.chevron);
            }

        }
    }
}
