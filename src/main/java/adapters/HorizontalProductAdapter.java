/*
 * Shows products in a horizontal strip on top of ProductListAdapter2, using its own row layout.
 * Before handing each row to the parent's binding, it decorates two positions. Position 0 shows a
 * left panel with totalCount. When totalCount exceeds limit, position limit-1 shows a right panel
 * with a "view more" button that calls the OnMoreClickListener. The setters are read at bind time,
 * so their values apply to rows bound after the call.
 */
package adapters;

import agenpulsa.expay.R;

import android.app.Activity;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

public class HorizontalProductAdapter extends ProductListAdapter2 {

    /**
     * Extends ProductClickListener, so one object handles both product taps and the "view more"
     * tap.
     */
    public interface OnMoreClickListener extends ProductClickListener {
        void onMoreClick(int pos);
    }

    /**
     * Adds the side panels, the count label and the "view more" button to the parent's product
     * holder.
     */
    static class HorizontalViewHolder extends ProductListAdapter2.ProductViewHolder {
        LinearLayout leftLayout;
        TextView countText;
        LinearLayout itemLayout;
        LinearLayout rightLayout;
        FloatingActionButton moreButton;

        HorizontalViewHolder(View itemView) {
            super(itemView);
            leftLayout = itemView.findViewById(R.id.leftLayout);
            countText = itemView.findViewById(R.id.count);
            itemLayout = itemView.findViewById(R.id.itemLayout);
            rightLayout = itemView.findViewById(R.id.rightLayout);
            moreButton = itemView.findViewById(R.id.viewMore);
        }
    }

    /**
     * Total number of products. It is shown on the first item and compared with limit. At the
     * default of 0, the "view more" button never appears.
     */
    private int totalCount = 0;
    /**
     * The button goes on index limit-1. For example, with the default limit of 10 and totalCount
     * 25, position 9 carries it.
     */
    private int limit = 10;
    /**
     * Stays null until setItemWidth is called, and while null each item keeps its layout's own
     * width.
     */
    private LinearLayout.LayoutParams itemLayoutParams;

    public void setTotalCount(int total) {
        totalCount = total;
    }

    public void setItemWidth(int width) {
        // Width is in pixels and height wraps its content. This one params object is applied to
        // every item bound afterwards.
        itemLayoutParams = new LinearLayout.LayoutParams(width, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    /**
     * Stored through the parent, so getClickListener later returns this same object for the cast
     * in onBindViewHolder.
     */
    public void setOnMoreClickListener(OnMoreClickListener listener) {
        super.setClickListener(listener);
    }

    public void setLimit(int value) {
        limit = value;
    }

    public HorizontalProductAdapter(Activity context) {
        super(context);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder viewHolder, int i) {
        // The cast holds because onCreateViewHolder only creates HorizontalViewHolder.
        if (itemLayoutParams != null) {
            HorizontalViewHolder h = (HorizontalViewHolder) viewHolder;
            h.itemLayout.setLayoutParams(itemLayoutParams);
        }

        // Position 0 is tested first. With limit 1, index limit-1 is also 0, and that row shows
        // the count rather than the button.
        if (i == 0) {
            HorizontalViewHolder h = (HorizontalViewHolder) viewHolder;
            h.countText.setText(String.valueOf(totalCount));
            h.leftLayout.setVisibility(View.VISIBLE);
            h.rightLayout.setVisibility(View.GONE);
        } else if (totalCount > limit && i == (limit - 1)) {
            // The last shown item carries the "view more" button
            HorizontalViewHolder h = (HorizontalViewHolder) viewHolder;
            h.moreButton.setColorFilter(Color.WHITE);
            // The lambda captures the bind-time position i. The stored listener must be an
            // OnMoreClickListener for the cast to succeed.
            h.moreButton.setOnClickListener(view -> {
                ((OnMoreClickListener) getClickListener()).onMoreClick(i);
            });
            h.leftLayout.setVisibility(View.GONE);
            h.rightLayout.setVisibility(View.VISIBLE);
        }
        else {
            // Both panels are hidden explicitly, because a recycled holder may still show one from
            // a previous position.
            HorizontalViewHolder h = (HorizontalViewHolder) viewHolder;
            h.leftLayout.setVisibility(View.GONE);
            h.rightLayout.setVisibility(View.GONE);
        }

        // Runs ProductListAdapter2's own binding for the same position after the panels are set.
        super.onBindViewHolder(viewHolder, i);
    }

    @NonNull
    @Override
    public ProductListAdapter2.ProductViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
        // The view type is ignored, so every row uses product_list_horizontal.
        LayoutInflater inflater = LayoutInflater.from(viewGroup.getContext());
        View view = inflater.inflate(R.layout.product_list_horizontal, viewGroup, false);
        return new HorizontalViewHolder(view);
    }
}
