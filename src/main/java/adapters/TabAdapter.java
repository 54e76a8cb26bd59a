/*
 * Shows Product entries in a filterable RecyclerView. Each row inflates both a list card and a
 * grid card and shows only the one that matches the current mode. GridOptions set the maximum
 * number of label lines and whether margins, card backgrounds and strokes are removed; setListMode
 * switches the mode and rebinds all rows. getFilter matches titles without regard to case against
 * originalItems and swaps the displayed list, and a tap passes the Product to the
 * OnTabClickListener.
 */
package adapters;

import agenpulsa.expay.R;

import android.graphics.Color;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.account.Product;
import app.account.GridOptions;

import app.ui2.RoundedTransformation;

import com.google.android.material.card.MaterialCardView;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import java.util.ArrayList;

public class TabAdapter extends RecyclerView.Adapter implements Filterable {
    /**
     * At construction, items and originalItems are the same list object. Filtering replaces items
     * with a new list, or with originalItems again, while originalItems keeps the constructor's
     * list.
     */
    private ArrayList<Product> items, originalItems;
    private OnTabClickListener listener;
    private boolean listMode;
    private final GridOptions settings;

    public static class TabViewHolder extends RecyclerView.ViewHolder {
        /**
         * Both layouts live in one inflated view; binding switches their visibility.
         */
        private final MaterialCardView listCard, gridCard;
        private final ImageView listImage, gridImage;
        private final TextView listLabel, gridLabel;

        TabViewHolder(View view) {
            super(view);

            listCard = view.findViewById(R.id.list);
            listImage = view.findViewById(R.id.imageView);
            listLabel = view.findViewById(R.id.label1);

            gridCard = view.findViewById(R.id.grid);
            gridImage = view.findViewById(R.id.imageView2);
            gridLabel = view.findViewById(R.id.label2);
        }
    }

    public TabAdapter(ArrayList<Product> items, boolean listMode, GridOptions
            settings) {
        originalItems = items;
        this.items = items;
        this.listMode = listMode;
        this.settings = settings;
    }

    private void loadCard(Product item, MaterialCardView card, ImageView image, TextView label) {
        RequestCreator creator;
        // If building the Picasso request throws, the bundled preload_circle asset is requested
        // instead.
        try {
            creator = Picasso.get().load(item.getImageUrl());
        } catch (Exception e) {
            creator = Picasso.get().load("file:///android_asset/products/preload_circle.png");
        }
        // The placeholder, the error drawable and the rounded transform are added to whichever
        // request was built above.
        creator.placeholder(R.drawable.preload_circle)
                .error(R.drawable.image_broken)
                .transform(new RoundedTransformation(15, 0))
                .into(image);

        label.setMaxLines(settings.getMaxLines());
        label.setText(item.getTitle());

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            card.setTooltipText(label.getText());

        // The listener is dereferenced without a null check, so setListener has to be called
        // before the first tap.
        card.setOnClickListener(view -> listener.onItemClick(item));
    }

    public void bindItem(TabViewHolder holder, final int position) {
        // settings is final and shared by every row, so this stripping applies to each holder the
        // same way and never needs to be undone.
        if (!settings.hasMargins()) {
            // reset views margin back to 0
            LinearLayout.LayoutParams list = (LinearLayout.LayoutParams) holder.listCard.getLayoutParams();
            LinearLayout.LayoutParams grid = (LinearLayout.LayoutParams) holder.gridCard.getLayoutParams();

            list.setMargins(0, 0, 0, 0);
            grid.setMargins(0, 0, 0, 0);

            holder.listCard.setCardBackgroundColor(Color.TRANSPARENT);
            holder.gridCard.setCardBackgroundColor(Color.TRANSPARENT);

            // The params are assigned back so that the margin change takes effect in layout.
            holder.listCard.setLayoutParams(list);
            holder.gridCard.setLayoutParams(grid);
        }

        // The stroke is removed on both cards, because either one can become visible later through
        // setListMode.
        if (!settings.hasStroke()) {
            holder.listCard.setStrokeWidth(0);
            holder.gridCard.setStrokeWidth(0);
        }

        if (listMode) {
            holder.listCard.setVisibility(View.VISIBLE);
            holder.gridCard.setVisibility(View.GONE);

            // Both branches bind the position argument passed to this bind call.
            loadCard(items.get(position),
                    holder.listCard, holder.listImage, holder.listLabel);
        } else {
            holder.listCard.setVisibility(View.GONE);
            holder.gridCard.setVisibility(View.VISIBLE);

            loadCard(items.get(position),
                    holder.gridCard, holder.gridImage, holder.gridLabel);
        }
    }

    @Override
    public TabViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());

        View view = layoutInflater.inflate(R.layout.menu_tab_page_item, parent, false);
        return new TabViewHolder(view);
    }

    public void setListMode(boolean listMode) {
        this.listMode = listMode;
        // Every visible row depends on the mode, so the whole data set is rebound.
        notifyDataSetChanged();
    }

    public void setListener(OnTabClickListener listener) {
        this.listener = listener;
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence keyword) {
                ArrayList<Product> filteredItems = new ArrayList<>();
                // Filter calls performFiltering on a worker thread and publishResults on the main
                // thread.
                String text = keyword.toString();

                if (text.isEmpty()) {
                    // An empty keyword returns originalItems itself, which restores the full list.
                    filteredItems = originalItems;
                } else {
                    for (Product item : originalItems) {
                        // Both sides are lowercased. For example, the keyword "pUL" matches the
                        // title "Pulsa XL", and so does "ul".
                        if (item.getTitle().toLowerCase()
                                .contains(text.toLowerCase())) {
                            filteredItems.add(item);
                        }
                    }
                }

                FilterResults filterResults = new FilterResults();
                filterResults.values = filteredItems;
                return filterResults;
            }

            @Override
            protected void publishResults(CharSequence constraint,
                                          FilterResults results) {
                // After this swap, positions in getItemCount and bindItem refer to the filtered
                // list.
                items = (ArrayList<Product>) results.values;
                notifyDataSetChanged();
            }
        };
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindItem((TabViewHolder) holder, position);
    }

    public interface OnTabClickListener {
        void onItemClick(Product item);
    }
}
