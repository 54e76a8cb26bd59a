/*
 * Shows a searchable, sortable list of voucher items passed in through the fragment arguments, in
 * a two-column grid or a one-column list. onCreate reads the list from the arguments. sortOrders
 * then sorts it in place by the stored sort flag, and onViewCreated copies it item by item into
 * the adapter. The sort button flips the stored flag, re-sorts, refills the adapter and clears the
 * search text. The layout button flips the span count and stores the choice under "list_mode".
 * Item taps go to the hosting OrderActivityV2, so the fragment must be attached to that activity.
 */
package app.fragment;

import agenpulsa.expay.R;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.account.AppConfig;
import app.account.VoucherModel;

import app.ui2.Toaster;

import adapters.FavoriteProductAdapter;

import com.google.android.material.button.MaterialButton;
import com.w38s.OrderActivityV2;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class OrderListFragment extends Fragment {
    RecyclerView recyclerView;
    GridLayoutManager layoutManager;
    FavoriteProductAdapter adapter;
    ArrayList orders;
    AppConfig settings;

    public OrderListFragment() {}

    public static OrderListFragment newInstance(ArrayList model) {
        OrderListFragment fragment = new OrderListFragment();
        Bundle args = new Bundle();
        // The list is stored under "model", the same key onCreate reads it back from.
        args.putSerializable("model", model);
        fragment.setArguments(args);
        return fragment;
    }

    // Sorts by price when the sort setting is on, otherwise by name.
    private void sortOrders() {
        // Sorting reorders the orders list itself, not the adapter, so the adapter must be cleared
        // and refilled after each call for the new order to show.
        if (settings.isSorted()) {
            // Ascending price: comparing 5000 with 10000 gives a negative result, so the 5000 item
            // comes first.
            Collections.sort(orders, (Comparator<VoucherModel>) (a, b) -> a.getPrice() - b.getPrice());
        } else {
            Collections.sort(orders, (Comparator<VoucherModel>) (a, b) -> a.getName().compareTo(b.getName()));
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        if (bundle != null) {
            orders = (ArrayList) bundle.getSerializable("model");
        }
        // Loaded here so onViewCreated can read the sort flag and list mode from it.
        settings = AppConfig.getInstance(requireContext());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.order_fragment_v2, container, false);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (getView() != null) {
            getView().requestLayout();
        }
    }


    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        recyclerView = view.findViewById(R.id.recyclerView);
        String mode = settings.getPrefs().getString("list_mode", "grid");
        // Any stored mode other than "grid" gives one column, and with nothing stored the default
        // "grid" gives two.
        layoutManager = new GridLayoutManager(requireContext(), mode.equals("grid") ? 2 : 1);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        adapter = new FavoriteProductAdapter(requireActivity());
        adapter.setListener((adapterView, productView, paymentModel) -> ((OrderActivityV2) requireActivity()).showItemDialog(adapterView, productView, paymentModel));
        sortOrders();
        for (int i = 0; i < orders.size(); i++) {
            adapter.addProduct((VoucherModel) orders.get(i));
        }
        recyclerView.setAdapter(adapter);
        EditText searchEditText = view.findViewById(R.id.search);
        ImageButton clearSearchButton = view.findViewById(R.id.close);
        searchEditText.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {}
            @Override public void afterTextChanged(Editable s) {
                // Each edit refilters the adapter with the full current text.
                adapter.getFilter().filter(s.toString());
                if (s.length() == 0) {
                    clearSearchButton.setVisibility(View.GONE);
                } else {
                    clearSearchButton.setVisibility(View.VISIBLE);
                }
            }
        });

        // Emptying the field triggers afterTextChanged above, which refilters with an empty string
        // and hides this button.
        clearSearchButton.setOnClickListener(v -> searchEditText.setText(""));

        view.findViewById(R.id.sort).setOnClickListener(v -> {
            if (settings.isSorted()) {
                // The flag is saved before sortOrders runs, so the re-sort uses the new choice:
                // turning it off sorts by name.
                settings.saveSort(false);
                Toaster.makeText(requireContext(), getString(R.string.sort_by_name), Toast.LENGTH_SHORT, Toaster.TYPE_NOTICE).show();
            } else {
                settings.saveSort(true);
                Toaster.makeText(requireContext(), getString(R.string.sort_by_low_price), Toast.LENGTH_SHORT, Toaster.TYPE_NOTICE).show();
            }
            sortOrders();
            adapter.clearProducts();
            for (int i = 0; i < orders.size(); i++) {
                adapter.addProduct((VoucherModel) orders.get(i));
            }
            // This makes afterTextChanged refilter the refilled adapter with an empty query and
            // hide the clear button.
            searchEditText.setText("");
        });

        View sortButton2 = view.findViewById(R.id.sort2);
        sortButton2.setVisibility(View.GONE);

        MaterialButton layoutButton = view.findViewById(R.id.layout);
        // The icon shows the layout a tap switches to: a list icon in grid mode and a grid icon in
        // list mode.
        if (layoutManager.getSpanCount() == 2) {
            layoutButton.setIcon(ContextCompat.getDrawable(requireContext(), R.drawable.ic_baseline_view_list_24));
        } else {
            layoutButton.setIcon(ContextCompat.getDrawable(requireContext(), R.drawable.ic_baseline_grid_view_24));
        }
        layoutButton.setOnClickListener(v -> {
            if (layoutManager.getSpanCount() == 2) {
                layoutManager.setSpanCount(1);
                // Saving the mode lets the next onViewCreated start in the same layout.
                settings.getPrefs().edit().putString("list_mode", "list").apply();
                layoutButton.setIcon(ContextCompat.getDrawable(requireContext(), R.drawable.ic_baseline_grid_view_24));
            } else {
                layoutManager.setSpanCount(2);
                settings.getPrefs().edit().putString("list_mode", "grid").apply();
                layoutButton.setIcon(ContextCompat.getDrawable(requireContext(), R.drawable.ic_baseline_view_list_24));
            }
        });
    }
}
