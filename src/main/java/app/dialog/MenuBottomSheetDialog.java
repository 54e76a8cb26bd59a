/*
 * Shows a list of menu items as a four-column grid inside a bottom sheet, with an optional title
 * above it. A Builder collects the host activity, title, items and a selectable flag, and build()
 * passes them to the private constructor, which inflates the layout and wires the adapter. The
 * sheet height and the item click handling are set only once the dialog is shown; a tap then
 * closes the sheet and hands the tapped item to Navigator.
 */
package app.dialog;

import agenpulsa.expay.R;

import adapters.ProductListAdapter;

import android.app.Activity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;

import java.util.ArrayList;

import app.ui2.Navigator;

public class MenuBottomSheetDialog extends BottomSheetDialog {

    /**
     * Membuat dialog menu dari data Builder.
     * @param builder data dialog
     */
    private MenuBottomSheetDialog(Builder builder) {
        super(builder.context);

        View layout = View.inflate(builder.context, R.layout.bottom_sheet_dialog_menu, null);

        // An empty title hides the title view with GONE, so it takes no space above the grid.
        if (!builder.title.isEmpty()) {
            ((TextView) layout.findViewById(R.id.title)).setText(builder.title);
        } else {
            layout.findViewById(R.id.title).setVisibility(View.GONE);
        }

        RecyclerView recyclerView = layout.findViewById(R.id.recyclerView);
        ProductListAdapter adapter = new ProductListAdapter(builder.items, 0, builder.selectable, false);
        recyclerView.setLayoutManager(new GridLayoutManager(builder.context, 4));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(adapter);

        super.setContentView(layout);
        super.setOnShowListener(dialogInterface -> {
            BottomSheetDialog d = (BottomSheetDialog) dialogInterface;
            FrameLayout bottomSheet = d.findViewById(R.id.design_bottom_sheet);

            if (bottomSheet != null) {
                // Setting the peek height to the inflated layout's height lets the sheet open
                // showing its whole content; this is done in the show listener because the layout
                // has no height until it has been laid out.
                BottomSheetBehavior.from(bottomSheet).setPeekHeight(layout.getHeight());
            }

            adapter.setOnProductClickListener(new ProductListAdapter.OnProductClickListener() {
                @Override
                public void onProductClick(int position) {
                    // The sheet is dismissed first, then the entry at the tapped position is
                    // opened with the same activity and selectable flag.
                    d.dismiss();
                    Navigator.openMenuEntry(builder.context, builder.selectable, adapter.getItem(position));
                }

                @Override
                public void onMoreClick(int position) { /* do nothing */ }
            });
        });
    }

    public static class Builder {
        final Activity context;
        private final String title;
        private final ArrayList items;
        final boolean selectable;

        public Builder(Activity context, String title, ArrayList items, boolean selectable) {
            this.context = context;
            this.title = title;
            this.items = items;
            this.selectable = selectable;
        }

        public MenuBottomSheetDialog build() {
            return new MenuBottomSheetDialog(this);
        }
    }

    @Override
    public void show() {
        super.show();
    }
}
