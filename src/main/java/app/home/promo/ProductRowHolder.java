/*
 * Builds one horizontally scrolling row of products: bind sets up the adapter, waits for layout to
 * measure two widths that decide item size, wires the click callbacks and an optional
 * show/hide-image toggle, then asks the API for the first ten products by id. VoucherCallback
 * receives that response and fills the adapter, which is why shimmerLayout and recyclerView are
 * package-visible. gridWidth and frameWidth are shared state: the layout listeners write them and
 * the toggle reads them, doing nothing until both are non-zero.
 */
package app.home.promo;

import agenpulsa.expay.R;

import android.content.Intent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;

import android.widget.Toast;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.facebook.shimmer.ShimmerFrameLayout;
import com.w38s.ProductChoicesActivity;
import com.w38s.ProductDetailsActivity;

import app.ui2.ApiClient;
import app.ui2.Toaster;

import adapters.HorizontalProductAdapter;
import adapters.SectionRenderer;

import app.dialog.OrderFlow;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ProductRowHolder {

    public final SectionRenderer host;
    public final ProductRowModel model;
    public final View root;
    final ShimmerFrameLayout shimmerLayout;
    final RecyclerView recyclerView;
    /**
     * Both start at 0, meaning not yet measured, and stay 0 until the views report a width.
     */
    int gridWidth, frameWidth;
    private final TextView titleView;
    private final FrameLayout frameLayout;
    private final ImageButton toggleButton;

    public ProductRowHolder(SectionRenderer host, ProductRowModel model) {
        this.host = host;
        this.model = model;
        root = View.inflate(host.activity, R.layout.main_content_product_horizontal, null);
        titleView = root.findViewById(R.id.title);
        toggleButton = root.findViewById(R.id.showHideImage);
        shimmerLayout = root.findViewById(R.id.shimmer);
        recyclerView = root.findViewById(R.id.recyclerView);
        frameLayout = root.findViewById(R.id.frameLayout);
    }

    public ProductRowHolder bind() {
        final String layoutType = host.dataStore.getProductLayout();
        titleView.setText(model.title);
        recyclerView.setLayoutManager(new LinearLayoutManager(host.activity, RecyclerView.HORIZONTAL, false));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        final HorizontalProductAdapter adapter = new HorizontalProductAdapter(host.activity);
        adapter.setTotalCount(model.products.size());
        // The limit of 10 matches the ten ids requested at the end of bind.
        adapter.setLimit(10);
        // Item width for list layout, or grid without images: shimmer width divided by 1.4, e.g.
        // 700 px gives 500 px, so about 1.4 items are visible across.
        shimmerLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (gridWidth == 0) {
                    // Global layout can fire before the view is measured; while the width is 0 the
                    // listener stays registered and tries again on the next pass.
                    if (shimmerLayout.getWidth() != 0) {
                        gridWidth = (int) (shimmerLayout.getWidth() / 1.4);
                        shimmerLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        if (!layoutType.equals("grid") || !host.dataStore.shouldShowProductImage()) {
                            adapter.setItemWidth(gridWidth);
                            // A refresh is needed only when products are already in the adapter.
                            if (adapter.getItemCount() != 0) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                } else {
                    // When a width is already stored in the field, it is applied again without
                    // remeasuring and the listener removes itself.
                    shimmerLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    if (!layoutType.equals("grid") || !host.dataStore.shouldShowProductImage()) {
                        adapter.setItemWidth(gridWidth);
                        if (adapter.getItemCount() != 0) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        });
        // Grid layout with images uses the full frame width per item instead, e.g. a 720 px frame
        // gives 720 px items.
        frameLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (frameWidth == 0) {
                    if (frameLayout.getWidth() != 0) {
                        frameWidth = frameLayout.getWidth();
                        frameLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        if (layoutType.equals("grid") && host.dataStore.shouldShowProductImage()) {
                            adapter.setItemWidth(frameWidth);
                            if (adapter.getItemCount() != 0) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                } else {
                    frameLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    if (layoutType.equals("grid") && host.dataStore.shouldShowHideImageButton()) {
                        adapter.setItemWidth(frameWidth);
                        if (adapter.getItemCount() != 0) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        });
        adapter.setOnMoreClickListener(new HorizontalProductAdapter.OnMoreClickListener() {
            @Override
            public void onItemClick(int position) {
                final Intent intent = new Intent(host.activity, ProductDetailsActivity.class);
                // The details screen gets the product object at the tapped position.
                intent.putExtra("productModel", adapter.getProduct(position));
                host.activity.startActivity(intent);
            }

            @Override
            public void onMoreClick(int position) {
                final Intent intent = new Intent(host.activity, ProductChoicesActivity.class);
                intent.putExtra("title", model.title);
                // The choices screen receives the whole id list in its toString form, e.g. ids 5
                // and 7 become "[5, 7]", not only the first ten.
                intent.putExtra("product", model.products.toString());
                host.activity.startActivity(intent);
            }

            @Override
            public void onBuyClick(int position) {
                final OrderFlow manager = new OrderFlow(host.activity);
                manager.setVoucher(adapter.getProduct(position));
                // Phone number and customer id are cleared so the flow starts with only the
                // voucher set.
                manager.setPhoneNumber(null);
                manager.setCustomerId(null);
                // Without dialogOptions the flow is prepared but never shown, so the buy tap does
                // nothing.
                if (null != model.dialogOptions) {
                    manager.setListener(model.dialogOptions);
                    manager.showNextStep();
                }
            }
        });
        recyclerView.setAdapter(adapter);
        if (host.dataStore.shouldShowHideImageButton()) {
            toggleButton.setOnClickListener(v -> {
                // Taps before both widths are measured are ignored.
                if (frameWidth != 0 && gridWidth != 0) {
                    // Flips the stored show-image setting and resizes items: hiding always returns
                    // to gridWidth, showing uses frameWidth only in grid layout.
                    if (host.dataStore.shouldShowProductImage()) {
                        host.dataStore.saveShowProductImage(false);
                        adapter.setItemWidth(gridWidth); // Reset ke ukuran sebelumnya
                        adapter.setShowImages(false);
                        Toaster.makeText(host.activity, host.activity.getString(R.string.image_hidden), Toast.LENGTH_SHORT, Toaster.DEFAULT).show();
                    } else {
                        host.dataStore.saveShowProductImage(true);
                        // The layout is read again here rather than using the layoutType captured
                        // when bind ran.
                        if (host.dataStore.getProductLayout().equals("grid")) {
                            adapter.setItemWidth(frameWidth); // Set ukuran untuk gambar
                        } else {
                            adapter.setItemWidth(gridWidth); // Reset ke ukuran sebelumnya
                        }
                        adapter.setShowImages(true);
                        Toaster.makeText(host.activity, host.activity.getString(R.string.image_showing), Toast.LENGTH_SHORT, Toaster.DEFAULT).show();
                    }
                }
            });
        } else {
            // hide the button
            toggleButton.setVisibility(View.GONE);
        }
        // call API now.
        final StringBuilder requestBuilder = new StringBuilder();
        // Only the first ten ids are joined, each prefixed with a comma, e.g. ids 5 and 7 give
        // ",5,7"; an empty list sends an empty string.
        for (int i = 0; i < model.products.size(); i++) {
            if (i < 10) {
                requestBuilder.append(",").append(model.products.get(i));
            }
        }
        // The map from buildRequestParams gets the id list under the vouchers_by_id request key;
        // VoucherCallback handles the response and adds the products to this adapter.
        final Map map = host.dataStore.buildRequestParams();
        map.put("requests[vouchers_by_id][id]", requestBuilder.toString());
        new ApiClient(host.activity).post(host.dataStore.buildApiUrl("get"), map, new VoucherCallback(this, adapter));
        return this;
    }

    /**
     * Data for one row: title is shown above the list, products holds the ids sent to the API, and
     * dialogOptions is the order-flow listener, which may be null.
     */
    public static class ProductRowModel {
        public String title;
        public List products = new ArrayList<>();
        public OrderFlow.OrderCallbacks dialogOptions;
    }

}
