/*
 * Lists the couriers offered for a shipping order, one row each with name, delivery estimate and
 * cost. Tapping a row closes the courier dialog held in OrderFlow.dialog, stores the courier on
 * the flow and calls reopen. The fresh flow then carries the address and courier on to the order
 * summary.
 */
package app.dialog;

import agenpulsa.expay.R;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import app.account.Courier;

import java.util.ArrayList;

class CourierAdapter extends RecyclerView.Adapter {
    final OrderFlow orderFlow;
    /**
     * Holds Courier objects; each row casts its element back.
     */
    final ArrayList couriers;

    CourierAdapter(OrderFlow orderFlow, ArrayList couriers) {
        this.orderFlow = orderFlow;
        this.couriers = couriers;
    }

    public void bindCourier(@NonNull OrderFlow.CourierViewHolder holder, int position) {
        // Only the first row shows its divider.
        if (position == 0) {
            holder.divider.setVisibility(View.VISIBLE);
        } else {
            holder.divider.setVisibility(View.GONE);
        }

        holder.courierName.setText(((Courier) this.couriers.get(position)).getName());
        holder.courierEstimation.setText(((Courier) this.couriers.get(position)).getEtd());
        holder.courierCost.setText(((Courier) this.couriers.get(position)).getCostStr());

        // The lambda captures the bind position, so the courier is looked up by that index when
        // the row is tapped.
        holder.itemView.setOnClickListener(v -> {
            orderFlow.dialog.dismiss();
            orderFlow.courier = (Courier) couriers.get(position);
            orderFlow.reopen();
        });
    }

    @NonNull
    @Override
    public OrderFlow.CourierViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        final LayoutInflater layoutInflater = LayoutInflater.from(orderFlow.activity);

        final View rootView = layoutInflater.inflate(R.layout.order_courier_list, parent, false);
        return new OrderFlow.CourierViewHolder(rootView);
    }

    @Override
    public int getItemCount() {
        return couriers.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindCourier((OrderFlow.CourierViewHolder) holder, position);
    }
}
