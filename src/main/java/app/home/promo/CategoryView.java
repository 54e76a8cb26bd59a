/*
 * Renders a titled grid of category shortcuts inside a card. The constructor inflates the layout
 * and finds its views. bind applies the header, the more link and the card styling from the
 * model's Product.CategorySectionItem, then fills a RecyclerView grid through ProductListAdapter.
 * In dark mode, custom background, stroke and divider colors are skipped, except a transparent
 * background. Tapping an item hands it to Navigator, and tapping the adapter's more entry opens a
 * bottom sheet with the item list.
 */
package app.home.promo;

import agenpulsa.expay.R;

import android.content.res.ColorStateList;
import android.graphics.Color;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import adapters.ProductListAdapter;
import adapters.SectionRenderer;

import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.account.Product;
import app.dialog.MenuBottomSheetDialog;
import app.ui2.Navigator;

import com.google.android.material.card.MaterialCardView;

import java.util.ArrayList;

public class CategoryView {

    public static class CategoryModel {

        public static class MoreLink {

            /**
             * url must be non-null whenever moreLink is set and the header shows, because bind
             * calls isEmpty on it. An empty url leaves the more view without a click action.
             */
            public String text, url;

        }

        /**
         * Must be non-null, because bind calls isEmpty on it.
         */
        public String title;
        public MoreLink moreLink = new MoreLink();
        /**
         * Raw list, handed unchanged to both the grid adapter and the bottom sheet.
         */
        public ArrayList items = new ArrayList<>();

        public Product.CategorySectionItem settings = new Product.CategorySectionItem();

    }

    public final SectionRenderer host;
    public final View rootView;
    public final CategoryModel model;

    private final RelativeLayout header;
    private final TextView titleView;
    private final TextView moreView;
    private final View divider;
    private final RecyclerView recyclerView;
    private final MaterialCardView card;

    public CategoryView(SectionRenderer host, CategoryModel model) {
        this.host = host;
        this.model = model;

        rootView = View.inflate(host.activity, R.layout.main_content_category, null);
        header = rootView.findViewById(R.id.header);
        titleView = rootView.findViewById(R.id.title);
        moreView = rootView.findViewById(R.id.more);
        divider = rootView.findViewById(R.id.divider);
        recyclerView = rootView.findViewById(R.id.recyclerView);
        card = rootView.findViewById(R.id.cardView);
    }

    /**
     * Item taps resolve the tapped entry through adapter.getItem and open it with the section's
     * target. The more tap passes the bottom sheet the same list and title given to the adapter.
     */
    private ProductListAdapter createAdapter(String title, ArrayList items, Product.CategorySectionItem section) {
        ProductListAdapter adapter = new ProductListAdapter(items, section.getMorePosition(), section.isCircleIcon(), false);
        adapter.setOnProductClickListener(new ProductListAdapter.OnProductClickListener() {
            @Override
            public void onProductClick(int position) {
                Navigator.openMenuTarget(host.activity, section.isCircleIcon(), adapter.getItem(position), section.getTarget());
            }

            @Override
            public void onMoreClick(int position) {
                new MenuBottomSheetDialog.Builder(host.activity, title, items, section.isCircleIcon())
                        .build()
                        .show();
            }
        });

        // A custom text color is applied only when it is a non-empty string; otherwise the adapter
        // keeps its default.
        if (section.getTextColor() != null && !section.getTextColor().isEmpty()) {
            adapter.setTextColor(section.getTextColor());
        }

        return adapter;
    }

    public CategoryView bind() {

        // An empty title or a hidden header hides both the header and the divider. In that case
        // the more link is never configured.
        if (model.title.isEmpty() || !model.settings.isHeaderVisible()) {
            header.setVisibility(View.GONE);
            divider.setVisibility(View.GONE);
        } else {
            titleView.setText(model.title);

            // moreLink starts as an empty MoreLink, so unless it is set to null the more view
            // becomes visible, even with empty text.
            if (model.moreLink != null) {
                moreView.setText(model.moreLink.text);
                moreView.setVisibility(View.VISIBLE);

                if (!model.moreLink.url.isEmpty()) {
                    moreView.setOnClickListener(v -> host.dataStore.openLink(model.moreLink.url));
                }
            }
        }

        boolean isDarkMode = host.dataStore.isDarkMode();

        // Sections that are not rounded lose their corner radius and side margins, so the card
        // spans the full width.
        if (!model.settings.isRounded()) {
            card.setRadius(0f);
            LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) card.getLayoutParams();
            lp.leftMargin = 0;
            lp.rightMargin = 0;
            card.setLayoutParams(lp);
        }

        // card bg
        if (model.settings.getBackgroundColor() != null && !model.settings.getBackgroundColor().isEmpty()) {
            // The literal "transparent" is matched before parseColor and applies in dark mode too.
            // It also removes elevation so no shadow remains.
            if (model.settings.getBackgroundColor().equals("transparent")) {
                card.setCardBackgroundColor(ColorStateList.valueOf(Color.TRANSPARENT));
                card.setElevation(0f);
            } else if (!isDarkMode) {
                card.setCardBackgroundColor(ColorStateList.valueOf(Color.parseColor(model.settings.getBackgroundColor())));
            }
        }

        // stroke
        if (model.settings.getStrokeColor() != null && !model.settings.getStrokeColor().isEmpty() && !isDarkMode) {
            card.setStrokeColor(Color.parseColor(model.settings.getStrokeColor()));
        } else {
            // In dark mode, or without a stroke color, the stroke width is set to zero, which
            // removes the border entirely. An unparsable color string makes parseColor throw
            // IllegalArgumentException.
            card.setStrokeWidth(0);
        }

        // heading
        if (!model.settings.isHeaderVisible()) {
            header.setVisibility(View.GONE);
        } else if (model.settings.getTitleColor() != null && !model.settings.getTitleColor().isEmpty()) {
            // The title color is applied only when the header is visible and the color string is
            // non-empty.
            titleView.setTextColor(Color.parseColor(model.settings.getTitleColor()));
        }

        // Without a divider, the bottom margins of the title and the more link are zeroed, so no
        // empty gap is left under the header.
        if (!model.settings.isDividerVisible()) {
            divider.setVisibility(View.GONE);
            RelativeLayout.LayoutParams lp1 = (RelativeLayout.LayoutParams) titleView.getLayoutParams();
            lp1.bottomMargin = 0;
            titleView.setLayoutParams(lp1);

            RelativeLayout.LayoutParams lp2 = (RelativeLayout.LayoutParams) moreView.getLayoutParams();
            lp2.bottomMargin = 0;
            moreView.setLayoutParams(lp2);
        } else if (model.settings.getDividerColor() != null && !model.settings.getDividerColor().isEmpty() && !isDarkMode) {
            divider.setBackgroundColor(Color.parseColor(model.settings.getDividerColor()));
        }

        // GridLayoutManager rejects a column count below 1 with IllegalArgumentException.
        recyclerView.setLayoutManager(new GridLayoutManager(host.activity, model.settings.getColumnCount()));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(createAdapter(model.title, model.items, model.settings));

        return this;
    }

}
