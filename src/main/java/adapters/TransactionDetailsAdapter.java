/*
 * Shows the rows of a transaction receipt, each a ReceiptRow title and value, with the last row
 * styled in bold as the total. A row whose value is the {HARGA} placeholder shows the price text
 * given to the constructor or later through setPriceText. The adapter remembers the view showing
 * that row, so a price update reaches the screen without a rebind. After layout each value is
 * measured: values over four lines are collapsed under an expand icon and toggle on tap, while
 * shorter ones whose row extras set "copy" get tap and long-press copying to the clipboard. Fonts
 * and default text colors come from the first bound holder and are reused for every row.
 */
package adapters;

import agenpulsa.expay.R;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import app.account.ReceiptRow;

import com.google.android.material.color.MaterialColors;

import java.util.ArrayList;
import java.util.HashMap;

public class TransactionDetailsAdapter extends RecyclerView.Adapter {
    private final ArrayList details;
    /**
     * Values with more lines than this are collapsed to this many.
     */
    final int collapsedLineCount = 4;
    /**
     * May be null, in which case the placeholder row shows its raw value.
     */
    String priceText;
    /**
     * The value view currently bound to the placeholder row, or null when no holder shows it.
     */
    TextView priceView;
    /**
     * The fonts and colors below are filled on the first bind. The colors are taken from the
     * layout before any restyling, so ordinary rows can be restored after their holder showed the
     * total.
     */
    Typeface regularTypeface;
    Typeface boldTypeface;
    int titleColor;
    int valueColor;

    public TransactionDetailsAdapter(ArrayList details, String priceText) {
        // The list is used as given; getItemCount reads its size on each call.
        this.details = details;
        this.priceText = priceText;
    }

    @Override
    public DetailViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.transaction_details_list,
                parent, false);
        return new DetailViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i) {
        bindDetail((DetailViewHolder) viewHolder, i);
    }

    public void bindDetail(final DetailViewHolder holder, final int position) {
        Context context = holder.itemView.getContext();
        // A null bold font means nothing has been loaded yet, so all four shared values are set
        // together on the first bind.
        if (boldTypeface == null) {
            boldTypeface = Typeface.createFromAsset(context.getAssets(), context.getString(R.string.font_bold));
            regularTypeface = Typeface.createFromAsset(context.getAssets(), context.getString(R.string.font));
            titleColor = holder.titleView.getCurrentTextColor();
            valueColor = holder.valueView.getCurrentTextColor();
        }
        final HashMap extras = ((ReceiptRow) details.get(position)).getExtras();
        // Adds a false "copy" entry to the row's own extras map when it has none, so the later
        // lookup always finds a boolean.
        if (!extras.containsKey("copy")) {
            extras.put("copy", false);
        }

        // the last row is the highlighted total
        if (position == getItemCount() - 1) {
            holder.divider.setVisibility(View.VISIBLE);
            holder.addLabel.setVisibility(View.GONE);
            holder.titleView.setTypeface(boldTypeface);
            // colorOnSurface from the theme, with black used when the attribute is missing.
            holder.titleView.setTextColor(MaterialColors.getColor(context, R.attr.colorOnSurface, Color.BLACK));
            holder.valueView.setTypeface(boldTypeface);
            holder.valueView.setTextColor(MaterialColors.getColor(context, R.attr.colorOnSurface, Color.BLACK));
            holder.valueView.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_END);
        } else {
            holder.divider.setVisibility(View.GONE);
            holder.addLabel.setVisibility(View.VISIBLE);
            holder.titleView.setTypeface(regularTypeface);
            holder.titleView.setTextColor(titleColor);
            holder.valueView.setTypeface(regularTypeface);
            holder.valueView.setTextColor(valueColor);
            holder.valueView.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
        }
        holder.titleView.setText(((ReceiptRow) details.get(position)).getTitle());
        // The "{HARGA}" placeholder shows priceText when one was given, else the raw value. The
        // view is remembered so setPriceText can update it later, and forgotten once it is bound
        // to another row.
        if (((ReceiptRow) details.get(position)).getValue().equals("{HARGA}")) {
            priceView = holder.valueView;
            holder.valueView.setText(priceText == null ? ((ReceiptRow) details.get(position)).getValue() : priceText);
        } else {
            if (priceView == holder.valueView)
                priceView = null;
            holder.valueView.setText(((ReceiptRow) details.get(position)).getValue());
        }
        // long values are collapsed and expand on tap; short ones may offer copying
        holder.valueView.post(() -> {
            // Posting waits until the text is laid out, so getLineCount is real; e.g. a value
            // wrapping to 6 lines is collapsed to 4.
            if (holder.valueView.getLineCount() > collapsedLineCount) {
                holder.valueView.setCompoundDrawablePadding(0);
                holder.valueView.setCompoundDrawablesWithIntrinsicBounds(null, null, null,
                        ContextCompat.getDrawable(context, R.drawable.ic_baseline_expand_more_24));
                holder.valueView.setMaxLines(collapsedLineCount);
                holder.valueView.setTextIsSelectable(false);
                holder.valueView.setClickable(true);
                // Each tap flips between collapsed and expanded; expanded text drops the icon and
                // becomes selectable, and collapsed text gets the icon back.
                holder.valueView.setOnClickListener(view -> {
                    if (holder.valueView.getLineCount() > collapsedLineCount) {
                        if (holder.valueView.getMaxLines() == collapsedLineCount) {
                            holder.valueView.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
                            holder.valueView.setTextIsSelectable(true);
                            holder.valueView.setClickable(false);
                        } else {
                            holder.valueView.setTextIsSelectable(false);
                            holder.valueView.setClickable(true);
                            holder.valueView.setCompoundDrawablesWithIntrinsicBounds(null, null, null,
                                    ContextCompat.getDrawable(context, R.drawable.ic_baseline_expand_more_24));
                        }
                        // For a 6-line value, max lines goes from 4 to 6 on one tap and back to 4
                        // on the next.
                        holder.valueView.setMaxLines(holder.valueView.getMaxLines() == collapsedLineCount ?
                                holder.valueView.getLineCount() : collapsedLineCount);
                    }
                });
            } else {
                // Short values are shown in full, with max lines set to their current count; only
                // rows whose "copy" extra is true get the copy icon and handlers.
                holder.valueView.setCompoundDrawablePadding(16);
                holder.valueView.setTextIsSelectable(true);
                holder.valueView.setClickable(true);
                holder.valueView.setMaxLines(holder.valueView.getLineCount());
                Object copy = extras.get("copy");
                if (copy != null && (boolean) copy) {
                    holder.valueView.setCompoundDrawablesWithIntrinsicBounds(null, null,
                            ContextCompat.getDrawable(context, R.drawable.ic_baseline_content_copy_16), null);
                    holder.valueView.setOnClickListener(view -> {
                        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
                        if (clipboard != null) {
                            ClipData clip = ClipData.newPlainText(holder.titleView.getText(), ((ReceiptRow) details.get(holder.getAdapterPosition())).getValue());
                            clipboard.setPrimaryClip(clip);
                            // The toast text is the copied-message string with {STR} replaced by
                            // the row title.
                            Toast.makeText(context, context.getString(R.string.str_copied).replace("{STR}", holder.titleView.getText()), Toast.LENGTH_SHORT).show();
                        }
                    });
                    holder.valueView.setOnLongClickListener(view -> {
                        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
                        if (clipboard != null) {
                            ClipData clip = ClipData.newPlainText(holder.titleView.getText(), ((ReceiptRow) details.get(holder.getAdapterPosition())).getValue());
                            clipboard.setPrimaryClip(clip);
                            Toast.makeText(context, context.getString(R.string.str_copied).replace("{STR}", holder.titleView.getText()), Toast.LENGTH_SHORT).show();
                        }
                        // The long press is not consumed, so the view's own long-press handling
                        // still runs after the copy.
                        return false;
                    });
                } else {
                    // Rows without copying lose any copy icon and tap handler left from the
                    // holder's previous row.
                    holder.valueView.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
                    holder.valueView.setOnClickListener(null);
                }
            }
        });
    }

    /**
     * The price is kept for the placeholder row's later binds, and shown at once if that row is
     * in view.
     */
    public void setPriceText(String priceText) {
        this.priceText = priceText;
        // Null means the placeholder row is not bound to any visible holder right now.
        if (priceView != null)
            priceView.setText(priceText);
    }

    @Override
    public int getItemCount() {
        return details.size();
    }

    /**
     * Looks up the four row views once, when the holder is created.
     */
    static class DetailViewHolder extends RecyclerView.ViewHolder {
        private final View divider;
        private final TextView titleView;
        private final TextView addLabel;
        private final TextView valueView;

        DetailViewHolder(View view) {
            super(view);
            divider = view.findViewById(R.id.divider);
            titleView = view.findViewById(R.id.text);
            addLabel = view.findViewById(R.id.add);
            valueView = view.findViewById(R.id.text2);
        }
    }
}
