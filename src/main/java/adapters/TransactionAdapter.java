/*
 * Lists Transaction records as rows showing an optional image, provider, voucher, contact, price,
 * date and a coloured status label. addItem appends an entry and notifies the list.
 * onBindViewHolder delegates to the static TransactionItemViewHolder.bind, which reads the
 * adapter's items, showImages and listener. A status of exactly two characters picks its
 * background through a switch. Any other status widens the label and picks its background from the
 * Transaction flags. Taps reach the OnItemClickListener, if one is set, with the holder's current
 * position.
 */
package adapters;

import agenpulsa.expay.R;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.InputFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import app.account.Transaction;

import app.ui2.RoundedTransformation;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import java.util.ArrayList;

public class TransactionAdapter extends RecyclerView.Adapter {
    /**
     * Raw list of Transaction in insertion order, indexed directly by bind positions.
     */
    private final ArrayList items = new ArrayList();
    /**
     * Fixed at construction, so every row in one adapter either shows or hides its image.
     */
    private final boolean showImages;
    /**
     * May stay null. It is read at click time, so a listener set after rows are bound still
     * receives their taps.
     */
    private OnItemClickListener listener;

    /**
     * @param showImages Menampilkan image di layout item
     */
    public TransactionAdapter(boolean showImages) {
        this.showImages = showImages;
    }

    public void addItem(@NonNull Transaction transaction) {
        items.add(transaction);
        // The new entry's index is size minus one. For example, the third item added is inserted
        // at 2.
        notifyItemInserted(items.size() - 1);
    }

    public void setItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder e, int i) {
        // The cast holds because onCreateViewHolder only creates TransactionItemViewHolder.
        TransactionItemViewHolder.bind((TransactionItemViewHolder) e, this, i);
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
        LayoutInflater inflater = LayoutInflater.from(viewGroup.getContext());
        View view = inflater.inflate(R.layout.transactions_list_item, viewGroup, false);
        return new TransactionItemViewHolder(view);
    }

    /**
     * Receives the clicked view, the holder's position at click time and the transaction captured
     * at bind.
     */
    public interface OnItemClickListener {
        void onItemClick(View v, int position, Transaction transaction);
    }

    static class TransactionItemViewHolder extends RecyclerView.ViewHolder {
        private final ImageView imageView;
        private final TextView providerText;
        private final TextView voucherText;
        private final TextView phoneText;
        private final TextView priceText;
        private final TextView dateText;
        private final TextView statusText;

        TransactionItemViewHolder(View v) {
            super(v);

            imageView = v.findViewById(R.id.image);
            providerText = v.findViewById(R.id.provider);
            voucherText = v.findViewById(R.id.voucher);
            phoneText = v.findViewById(R.id.phoneNumber);
            priceText = v.findViewById(R.id.price);
            dateText = v.findViewById(R.id.date);
            statusText = v.findViewById(R.id.status);
        }

        /**
         * Maps the codes WP, IP, OK and CL to their backgrounds. Any other string gets
         * bg_status_default, which is why "DF" below yields the default.
         */
        private static @NonNull Drawable statusDrawable(@NonNull Context context, @NonNull String status) {
            switch (status) {
                case "WP":
                    return ContextCompat.getDrawable(context, R.drawable.bg_status_warning);

                case "IP":
                    return ContextCompat.getDrawable(context, R.drawable.bg_status_info);

                case "OK":
                    return ContextCompat.getDrawable(context, R.drawable.bg_status_success);

                case "CL":
                    return ContextCompat.getDrawable(context, R.drawable.bg_status_danger);

                default:
                    return ContextCompat.getDrawable(context, R.drawable.bg_status_default);
            }
        }

        public static void bind(TransactionItemViewHolder h, @NonNull TransactionAdapter adapter, int position) {
            Transaction transaction = (Transaction) adapter.items.get(position);
            // Picasso shows image_default while loading and image_broken on failure, and applies
            // RoundedTransformation before placing the result in the image view.
            if (adapter.showImages) {
                String imgSrc = transaction.getImageUrl();
                RequestCreator requestCreator = Picasso.get().load(imgSrc);
                requestCreator.placeholder(R.drawable.image_default);
                requestCreator.error(R.drawable.image_broken);
                requestCreator.transform(new RoundedTransformation(15, 0));
                requestCreator.into(h.imageView);
            }
            else {
                h.imageView.setVisibility(View.GONE);
            }

            h.providerText.setText(transaction.getProviderName());
            h.voucherText.setText(transaction.getVoucherName());
            // The customer id is preferred, and getPhone is used only when it is empty. For
            // example, an id of "" shows the phone. getCustomerId must not return null, since
            // isEmpty is called on it.
            String phone = transaction.getCustomerId();
            if (!phone.isEmpty()) {
                h.phoneText.setText(phone);
            } else {
                phone = transaction.getPhone();
                h.phoneText.setText(phone);
            }
            String price = transaction.getPriceStr();
            h.priceText.setText(price);
            h.dateText.setText(transaction.getDate());

            String status = transaction.getStatus();
            Context context = h.statusText.getContext();
            // All five backgrounds are fetched on each bind before the status decides which one is
            // applied.
            Drawable warningStatusDrawable = statusDrawable(context, "WP");
            Drawable processStatusDrawable = statusDrawable(context, "IP");
            Drawable successStatusDrawable = statusDrawable(context, "OK");
            Drawable failedStatusDrawable = statusDrawable(context, "CL");
            Drawable defaultStatusDrawable = statusDrawable(context, "DF");
            // Two-letter codes pick the background directly; longer status texts are widened and use the status flags
            if (status.length() == 2) {
                // For example, "OK" gets the success background, and an unknown two-letter code
                // such as "XY" gets the default.
                switch (status) {
                    case "OK":
                        h.statusText.setBackground(successStatusDrawable);
                        break;

                    case "WP":
                        h.statusText.setBackground(warningStatusDrawable);
                        break;

                    case "CL":
                        h.statusText.setBackground(failedStatusDrawable);
                        break;

                    case "IP":
                        h.statusText.setBackground(processStatusDrawable);
                        break;

                    default:
                        h.statusText.setBackground(defaultStatusDrawable);
                }
            }
            else {
                // This branch covers every status whose length is not two, including an empty one.
                // The shown text is capped at 20 characters, the label wraps its content, and
                // padding of collapse_height is added on both sides. The label's parent must be a
                // RelativeLayout for the cast.
                h.statusText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(20)});
                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) h.statusText.getLayoutParams();
                layoutParams.width = RelativeLayout.LayoutParams.WRAP_CONTENT;
                layoutParams.height = RelativeLayout.LayoutParams.WRAP_CONTENT;
                int dim = h.statusText.getResources().getDimensionPixelOffset(R.dimen.collapse_height);
                h.statusText.setPadding(dim, 0, dim, 0);

                // The flags are tested in order: success, waiting payment, in process, then
                // expired or pending, which share the danger background. If none is true, the
                // default background is used.
                if (transaction.isSuccess()) {
                    h.statusText.setBackground(successStatusDrawable);
                }
                else if (transaction.isWaitingPayment()) {
                    h.statusText.setBackground(warningStatusDrawable);
                }
                else if (transaction.isInProcess()) {
                    h.statusText.setBackground(processStatusDrawable);
                }
                else if (transaction.isExpired() || transaction.isPending()) {
                    h.statusText.setBackground(failedStatusDrawable);
                }
                else {
                    h.statusText.setBackground(defaultStatusDrawable);
                }
            }

            // The text is set after any length filter was added, so a long status is cut to 20
            // characters.
            h.statusText.setText(status);
            // The listener is looked up at click time, and a tap with no listener does nothing.
            h.itemView.setOnClickListener(view -> {
                if (adapter.listener != null) adapter.listener.onItemClick(view, h.getAdapterPosition(), transaction);
            });
        }
    }
}
