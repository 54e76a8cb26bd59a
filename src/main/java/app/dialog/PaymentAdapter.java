/*
 * Lists payment methods in a dialog opened from the order summary. Tapping an enabled method
 * closes the dialog held in OrderFlow.dialog and stores the method's code in
 * OrderFlow.paymentMethod, which submitOrder later sends as the payment parameter. The tap also
 * writes the method's name into the summary's label. Disabled methods are drawn in gray with their
 * icon shown and their row disabled.
 */
package app.dialog;

import agenpulsa.expay.R;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import app.account.PaymentMethod;

import java.util.ArrayList;

class PaymentAdapter extends RecyclerView.Adapter {
    final OrderFlow orderFlow;
    final ArrayList payments;
    /**
     * The summary's label for the chosen method, updated in place so the summary does not have to
     * be rebuilt.
     */
    final TextView selectedView;

    PaymentAdapter(OrderFlow orderFlow, ArrayList payments, TextView selectedView) {
        this.orderFlow = orderFlow;
        this.payments = payments;
        this.selectedView = selectedView;
    }

    public void bindPayment(@NonNull OrderFlow.PaymentViewHolder holder, int position) {
        // Only the first row shows its divider.
        if (position == 0) {
            holder.divider.setVisibility(View.VISIBLE);
        } else {
            holder.divider.setVisibility(View.GONE);
        }

        holder.paymentName.setText(((PaymentMethod) this.payments.get(position)).getName());

        // Disabled methods get no click listener in this bind.
        if (!((PaymentMethod) this.payments.get(position)).isEnabled()) {
            holder.paymentName.setTextColor(orderFlow.activity.getResources().getColor(R.color.gray));
            holder.paymentIcon.setVisibility(View.VISIBLE);
            holder.itemView.setEnabled(false);
        } else {
            holder.paymentName.setTextColor(orderFlow.activity.getResources().getColor(R.color.black));
            holder.paymentIcon.setVisibility(View.GONE);
            holder.itemView.setEnabled(true);

            holder.itemView.setOnClickListener(v -> {
                orderFlow.dialog.dismiss();
                orderFlow.paymentMethod = ((PaymentMethod) payments.get(position)).getCode();
                selectedView.setText(((PaymentMethod) payments.get(position)).getName());
            });
        }
    }

    @NonNull
    @Override
    public OrderFlow.PaymentViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        final LayoutInflater layoutInflater = LayoutInflater.from(orderFlow.activity);

        final View rootView = layoutInflater.inflate(R.layout.order_payment_list, parent, false);
        return new OrderFlow.PaymentViewHolder(rootView);
    }

    @Override
    public int getItemCount() {
        return payments.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindPayment((OrderFlow.PaymentViewHolder) holder, position);
    }
}
