/*
 * Lists saved shipping addresses in the order flow's address step. Choosing one stores it on the
 * OrderFlow, closes the bottom sheet and calls requestShippingCosts, which asks the server for
 * couriers to that address. The courier list then carries the flow on to the summary.
 */
package app.dialog;

import agenpulsa.expay.R;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import app.account.ShippingAddress;

import java.util.ArrayList;

class ShippingAddressAdapter extends RecyclerView.Adapter {
    final OrderFlow orderFlow;
    final ArrayList addresses;

    ShippingAddressAdapter(OrderFlow orderFlow, ArrayList addresses) {
        this.orderFlow = orderFlow;
        this.addresses = addresses;
    }

    public void bindShippingAddress(@NonNull OrderFlow.ShippingViewHolder holder, int position) {
        final ShippingAddress address = (ShippingAddress) this.addresses.get(position);

        if (position == 0) {
            holder.divider.setVisibility(View.VISIBLE);
        } else {
            holder.divider.setVisibility(View.GONE);
        }

        holder.receiverName.setText(address.getName());
        holder.receiverPhone.setText(address.getPhone());
        // Rows join the parts as "address, city, province postal" with commas, while the summary
        // puts a dash between city and province.
        String addressText = address.getAddress() + ", " + address.getCity() + ", " +
                             address.getProvince() + " " + address.getPostalCode();
        holder.receiverAddress.setText(addressText);

        holder.itemView.setOnClickListener(v -> {
            orderFlow.shippingAddress = address;
            // shippingAddress has to be set before requestShippingCosts, which reads its province,
            // city and postal code.
            orderFlow.bottomSheet.dismiss();
            orderFlow.requestShippingCosts();
        });
    }

    @NonNull
    @Override
    public OrderFlow.ShippingViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        final LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());

        final View rootView = layoutInflater.inflate(R.layout.shipping_address_list, parent, false);
        return new OrderFlow.ShippingViewHolder(rootView);
    }

    @Override
    public int getItemCount() {
        return addresses.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindShippingAddress((OrderFlow.ShippingViewHolder) holder, position);
    }
}
