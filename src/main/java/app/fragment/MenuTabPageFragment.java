/*
 * Shows one page of menu items in a RecyclerView, either as a list or as a grid, with an empty
 * view that offers a reset action. newInstance packs the item list, the list-or-grid flag and the
 * GridOptions into the arguments, and onCreate reads them back. onViewCreated then picks a layout
 * manager and, when items exist, builds the TabAdapter through setupAdapter. setListView can
 * switch the mode later; before the view and adapter exist it only stores the flag, which
 * onViewCreated then applies. The reset listener is read at click time, so it may be set before or
 * after the view is built.
 */
package app.fragment;

import agenpulsa.expay.R;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import adapters.TabAdapter;

import app.account.GridOptions;
import app.ui2.Navigator;

import java.util.ArrayList;

public class MenuTabPageFragment extends Fragment {
    /**
     * Items handed to TabAdapter, stored untyped; null when no arguments were given.
     */
    private ArrayList models;
    /**
     * True selects a LinearLayoutManager, false a GridLayoutManager with the span count from
     * options.
     */
    private boolean isListView;
    /**
     * May stay null; the reset button then does nothing.
     */
    private OnResetListener resetListener;
    /**
     * Read for the span count whenever grid mode is applied.
     */
    private GridOptions options;

    private RecyclerView recyclerView;
    private TabAdapter adapter;
    private LinearLayout emptyView;

    /**
     * Values go through the arguments Bundle so they are there again when the framework recreates
     * the fragment.
     */
    public static MenuTabPageFragment newInstance(final ArrayList models, final boolean isListView, final GridOptions options) {
        final Bundle args = new Bundle();
        args.putSerializable("models", models);
        args.putBoolean("isListView", isListView);
        args.putSerializable("options", options);
        final MenuTabPageFragment fragment = new MenuTabPageFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Wires three things: item clicks open the product through Navigator, the reset button
     * forwards to resetListener, and a data observer toggles the empty view. Only onChanged is
     * overridden, so the empty view follows full data-set changes; item-range notifications leave
     * it as it was, and its first visibility comes from the layout.
     */
    private void setupAdapter(ArrayList models) {
        adapter = new TabAdapter(models, isListView, options);
        // requireActivity is evaluated at click time and throws if the fragment has been detached
        // by then.
        adapter.setListener(product -> Navigator.openMenuTarget(requireActivity(), false, product, false));
        recyclerView.setAdapter(adapter);
        // The reset button is looked up inside emptyView, so it must be part of that layout.
        emptyView.findViewById(R.id.reset).setOnClickListener(v -> {
            if (resetListener != null) resetListener.onReset(v);
        });

        adapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                super.onChanged();

                // For example, a count of 0 shows the empty view and a count of 3 hides it.
                if (adapter.getItemCount() == 0) {
                    emptyView.setVisibility(View.VISIBLE);
                } else {
                    emptyView.setVisibility(View.GONE);
                }
            }
        });
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without arguments the fields keep their defaults and no adapter is built in
        // onViewCreated.
        Bundle args = getArguments();
        if (args != null) {
            models = (ArrayList) args.getSerializable("models");
            isListView = args.getBoolean("isListView");
            options = (GridOptions) args.getSerializable("options");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.menu_tab_page_fragment, container, false);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Forces a fresh layout pass of the page each time it resumes.
        requireView().requestLayout();
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        emptyView = view.findViewById(R.id.empty);
        recyclerView = view.findViewById(R.id.recyclerView);
        // The grid span comes from options here and in setListView.
        recyclerView.setLayoutManager(isListView ? new LinearLayoutManager(getContext()) : new GridLayoutManager(requireContext(), options.getSpanCount()));
        recyclerView.setItemAnimator(new DefaultItemAnimator());

        // With no models the adapter stays null, so getAdapter returns null and setListView only
        // stores the flag.
        if (models != null) {
            setupAdapter(models);
        }
    }

    public TabAdapter getAdapter() {
        return adapter;
    }

    public void setListView(boolean listView) {
        isListView = listView;

        if (recyclerView == null || adapter == null) {
            return;
        }

        // A new layout manager is made on each switch, and the adapter is told the mode as well so
        // it can change its item layout.
        recyclerView.setLayoutManager(listView ? new LinearLayoutManager(getContext()) : new GridLayoutManager(requireContext(), options.getSpanCount()));
        adapter.setListMode(listView);
    }

    /**
     * Returns this so it can be chained after newInstance.
     */
    public MenuTabPageFragment setOnResetListener(final OnResetListener listener) {
        this.resetListener = listener;
        return this;
    }

    public interface OnResetListener {
        void onReset(View v);
    }
}
