/*
 * Shows the product list handed in through newInstance as a grid or a list, with search, sort and
 * layout toggles. onCreate reads the products; onViewCreated sorts them by the saved preference,
 * feeds them to the adapter and wires the controls, and tapping a product passes it to the host
 * activity's item editor. The sort and layout buttons flip preferences stored through AppConfig,
 * so the choice also applies the next time the fragment is built.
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
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.account.AppConfig;
import app.account.VoucherModel;

import app.ui2.Toaster;

import com.google.android.material.button.MaterialButton;
import com.w38s.OrderActivityV3;

import java.util.ArrayList;
import java.util.Collections;

import adapters.FavoriteProductAdapter;
import adapters.ProductAdapter;

public class OrderFragment extends Fragment {
    RecyclerView recyclerView;
    GridLayoutManager layoutManager;
    FavoriteProductAdapter adapter;
    /**
     * Raw list of VoucherModel items; sortProducts reorders it in place and it is the source for
     * every adapter refill.
     */
    ArrayList products;
    AppConfig settings;

    public static OrderFragment newInstance(ArrayList products) {
        Bundle bundle = new Bundle();
        bundle.putSerializable("products", products);
        OrderFragment fragment = new OrderFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * With the saved sort flag set, orders by price, lower first, by subtracting prices; otherwise
     * orders by name through String.compareTo, which is case-sensitive, so "Zeta" sorts before
     * "alpha".
     */
    private void sortProducts() {
        if (settings.isSorted()) {
            Collections.sort(products, (VoucherModel first, VoucherModel second) -> first.getPrice() - second.getPrice());
        } else {
            Collections.sort(products, (VoucherModel first, VoucherModel second) -> first.getName().compareTo(second.getName()));
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        settings = AppConfig.getInstance(getActivity());
        Bundle args = getArguments();
        if (args == null) {
            throw new RuntimeException("Arguments not found!");
        }

        // A fragment not built through newInstance fails above instead of here.
        products = (ArrayList)args.getSerializable("products");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.order_fragment_v3, container, false);
    }

    @Override
    public void onResume() {
        super.onResume();

        View view = getView();
        if (view != null) {
            view.requestLayout();
        }
    }

    @Override
    public void onViewCreated(View fragmentView, Bundle savedInstanceState) {
        OrderFragment fragment = this;
        recyclerView = fragmentView.findViewById(R.id.recyclerView);

        // Two columns when list_mode is "grid" or unset; any other stored value gives one column.
        layoutManager = new GridLayoutManager(getContext(), settings.getPrefs().getString("list_mode", "grid").equals("grid") ? 2 : 1);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());

        // Set adapters
        adapter = new ProductAdapter(requireActivity());
        adapter.setListener((source, index, product) -> {
            // The cast requires the host to be OrderActivityV3.
            OrderActivityV3 activity = (OrderActivityV3)fragment.requireActivity();
            activity.showItemEditor(source, index, product);
        });

        this.sortProducts();
        // Insert data...
        for (int i = 0; i < products.size(); i++) {
            adapter.addProduct((VoucherModel)products.get(i));
        }

        recyclerView.setAdapter(adapter);

        EditText search = fragmentView.findViewById(R.id.search);
        ImageButton close = fragmentView.findViewById(R.id.close);
        search.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Filters on every edit, including to the empty string, which is passed on as
                // well.
                adapter.getFilter().filter(s.toString());

                // The close button shows only while there is text; clearing through it runs this
                // method again with empty text and hides it.
                if (s.length() == 0) {
                    close.setVisibility(View.GONE);
                } else {
                    close.setVisibility(View.VISIBLE);
                }
            }
        });
        close.setOnClickListener((v)-> {
            search.setText("");
        });

        fragmentView.findViewById(R.id.sort).setOnClickListener((v)-> {
            // Flips the saved sort flag, re-sorts products, clears and refills the adapter, then
            // clears the search so the filter runs again on the new order.
            if (fragment.settings.isSorted()) {
                fragment.settings.saveSort(false);
                Toaster.makeText(fragment.requireContext(), fragment.getString(R.string.sort_by_name), Toast.LENGTH_SHORT, Toaster.DEFAULT_STYLE).show();
            } else {
                fragment.settings.saveSort(true);
                Toaster.makeText(fragment.requireContext(), fragment.getString(R.string.sort_by_low_price), Toast.LENGTH_SHORT, Toaster.DEFAULT_STYLE).show();
            }

            fragment.sortProducts();
            fragment.adapter.clearProducts();
            for (int i = 0; i < fragment.products.size(); i++) {
                fragment.adapter.addProduct((VoucherModel)fragment.products.get(i));
            }

            search.setText("");
        });
        fragmentView.findViewById(R.id.sort2).setVisibility(View.GONE);

        MaterialButton layout = fragmentView.findViewById(R.id.layout);
        // The icon shows the mode the button switches to: the list icon while in grid mode, the
        // grid icon in list mode.
        if (layoutManager.getSpanCount() == 2) {
            layout.setIcon(ContextCompat.getDrawable(requireContext(), R.drawable.ic_baseline_view_list_24));
        } else {
            layout.setIcon(ContextCompat.getDrawable(requireContext(), R.drawable.ic_baseline_grid_view_24));
        }

        // Changes the span count in place on the existing layout manager and saves the matching
        // list_mode so onViewCreated picks the same mode next time.
        layout.setOnClickListener((v)-> {
            if (fragment.layoutManager.getSpanCount() == 2) {
                fragment.layoutManager.setSpanCount(1);
                fragment.settings.getPrefs().edit().putString("list_mode", "list").apply();
                layout.setIcon(ContextCompat.getDrawable(fragment.requireContext(), R.drawable.ic_baseline_grid_view_24));
            } else {
                fragment.layoutManager.setSpanCount(2);
                fragment.settings.getPrefs().edit().putString("list_mode", "grid").apply();
                layout.setIcon(ContextCompat.getDrawable(fragment.requireContext(), R.drawable.ic_baseline_view_list_24));
            }
        });
    }
}
