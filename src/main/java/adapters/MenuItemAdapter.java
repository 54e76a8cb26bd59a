/*
 * Shows Product entries as tiles or list rows, each with an icon, a title and an optional badge.
 * The row layout comes from setLayoutRes when it is set, and otherwise from the type string given
 * to the constructor. Binding loads a remote image or a local icon resource, applies the item's
 * text colour unless colored mode is on, and sets a click that goes to the listener if one is set
 * and otherwise opens the item's URL through AppConfig.
 */
package adapters;

import agenpulsa.expay.R;

import android.graphics.Color;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.account.AppConfig;
import app.account.Product;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class MenuItemAdapter extends RecyclerView.Adapter {
    private final ArrayList<Product> items;
    private OnMenuItemClickListener listener;
    String viewType;
    /**
     * A layoutRes of -1 means none is set; any value of 0 or more overrides the type-based choice
     * in onCreateViewHolder.
     */
    int columns, layoutRes = -1;
    /**
     * 0 means no colour has been captured yet. The first bound title stores its layout colour
     * here, and later binds reuse it.
     */
    int defaultTextColor = 0;
    boolean colored;

    public MenuItemAdapter(String type, int columns, boolean colored) {
        viewType = type;
        this.columns = columns;
        this.colored = colored;

        items = new ArrayList<>();
    }

    public void addItem(Product item) {
        items.add(item);
        // Called after the add, so the inserted position is the new size minus one.
        notifyItemInserted(items.size() - 1);
    }

    public void bindItem(MenuItemViewHolder viewHolder, int position) {
        Product item = items.get(position);

        String imageUrl = item.getImageUrl();
        // An empty image URL falls back to the item's drawable resource.
        if (!imageUrl.isEmpty()) {
            Picasso.get().load(imageUrl)
                    .placeholder(R.drawable.preload_circle)
                    .into(viewHolder.icon);
        } else {
            viewHolder.icon.setImageResource(item.getIconRes());
        }

        viewHolder.title.setText(item.getTitle());
        // The colour is captured before any item colour is applied, so it keeps the layout's own
        // colour for resetting recycled rows.
        if (defaultTextColor == 0)
            defaultTextColor = viewHolder.title.getCurrentTextColor();
        // The custom colour applies only when the item has one and colored is false. For example,
        // "#FF0000" turns the title red, while an empty string or colored=true restores
        // defaultTextColor.
        if (!item.getTextColor().isEmpty() && !colored) {
            viewHolder.title.setTextColor(Color.parseColor(item.getTextColor()));
        } else {
            viewHolder.title.setTextColor(defaultTextColor);
        }

        // The text is set even when it is empty; visibility then decides whether the badge shows.
        viewHolder.badge.setText(item.getBadge());
        if (!item.getBadge().isEmpty()) {
            viewHolder.badge.setVisibility(View.VISIBLE);
        } else {
            viewHolder.badge.setVisibility(View.GONE);
        }

        // setTooltipText exists only on API 26 and above.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            viewHolder.itemView.setTooltipText(viewHolder.title.getText());
        }

        // getAdapterPosition is read at click time, while item is the Product captured at bind
        // time.
        viewHolder.itemView.setOnClickListener(view -> {
            if (listener != null)
                listener.onItemClick(
                        viewHolder.getAdapterPosition(), item);
            else  // directly open the item url
                AppConfig.getInstance(viewHolder.itemView.getContext())
                        .openLink(item.getUrl());
        });
    }

    /**
     * The int parameter viewType shadows the String field, so the field is reached through
     * this.viewType.
     */
    @Override
    public MenuItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());

        if (layoutRes >= 0)
            return new MenuItemViewHolder(layoutInflater.inflate(layoutRes, parent, false));

        // "list" selects menu_item_list, and any other type string selects menu_item_84.
        if (this.viewType.equals("list"))
            return new MenuItemViewHolder(
                    layoutInflater.inflate(R.layout.menu_item_list, parent, false));

        return new MenuItemViewHolder(
                layoutInflater.inflate(R.layout.menu_item_84, parent, false));
    }

    /**
     * Only holders created after this call use the new layout; existing holders keep theirs.
     */
    public void setLayoutRes(int layoutRes) {
        this.layoutRes = layoutRes;
    }

    public void setListener(OnMenuItemClickListener listener) {
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindItem((MenuItemViewHolder) holder, position);
    }

    public interface OnMenuItemClickListener {
        void onItemClick(int position, Product item);
    }

    public static class MenuItemViewHolder extends RecyclerView.ViewHolder {
        ImageView icon;
        TextView title, badge;

        MenuItemViewHolder(View itemView) {
            super(itemView);

            icon = itemView.findViewById(R.id.image);
            title = itemView.findViewById(R.id.text);
            badge = itemView.findViewById(R.id.badge);
        }
    }
}
