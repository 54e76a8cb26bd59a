/*
 * Shows a paged, filtered list of transactions, with a shimmer placeholder for the first page,
 * pull-to-refresh, a refresh button and, optionally, a bottom menu loaded for the host activity.
 * The arguments give the status filter, the ReceiptHeader filter and the bottom-menu flag.
 * onViewCreated builds the adapter, requests page 1 and adds a scroll listener that raises page
 * and calls loadTransactions near the end of the list. resetAndLoad restarts from page 1 with a
 * new adapter, and the callbacks compare the adapter they captured against the current one to drop
 * stale responses. The params map is built once per view and reused, so keys from earlier calls
 * stay in it unless they are overwritten. The host must be a TransactionsActivity that provides
 * the navigation_bottom and progressBar views used during later-page loads.
 */
package app.fragment;

import agenpulsa.expay.R;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import adapters.TransactionAdapter;

import app.account.AppConfig;
import app.account.ReceiptHeader;
import app.account.Transaction;
import app.dialog.LoginErrorDialogs;
import app.ui2.ApiClient;

import com.facebook.shimmer.ShimmerFrameLayout;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.w38s.TransactionsActivity;

import java.util.Map;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TransactionsFragment extends Fragment {

    private final int mode = 1;

    private AppConfig api;
    /**
     * Built in onViewCreated and shared by every loadTransactions call for that view.
     */
    private Map params;
    /**
     * Its getters are called with isEmpty in each load, so they must return non-null strings.
     */
    private ReceiptHeader searchModel;
    /**
     * The value "all" sends no status key; it must be non-null because equals is called on it.
     */
    private String status;
    private boolean showBottomMenu = false;

    /**
     * page is 1-based; pages comes from the server and is 0 before the first success; the other
     * two are scratch values for the scroll check.
     */
    private int page, pages, lastVisibleItem, totalItemCount;
    /**
     * True from a scroll trigger until the callback for that request runs.
     */
    private boolean loading;

    private LinearLayout infoLayout;
    private SwipeRefreshLayout swipeRefresh;
    private RecyclerView recyclerView;
    private TransactionAdapter adapter;
    private ShimmerFrameLayout shimmerLayout;
    /**
     * Created once in onCreate and set on every new adapter, including those made by resetAndLoad.
     */
    private TransactionAdapter.OnItemClickListener itemClickListener;

    /**
     * Builds the request from the search model and status, then posts it. A response is dropped
     * if resetAndLoad has swapped the adapter since the request. Returns at once if the fragment
     * is detached.
     */
    private void loadTransactions() {
        if (getActivity() == null) return;

        // For the first page the shimmer takes the place of both the list and the info layout.
        if (page == 1) {
            if (!shimmerLayout.isShimmerStarted()) {
                shimmerLayout.startShimmer();
            }

            recyclerView.setVisibility(View.GONE);
            infoLayout.setVisibility(View.GONE);
            shimmerLayout.setVisibility(View.VISIBLE);
        }

        // Empty filter fields are left out of the request. The filter is the ReceiptHeader that
        // TransactionsActivity fills: title the product code, date the number, label the from-date
        // and footer the to-date.
        if (!searchModel.getTitle().isEmpty()) {
            params.put("requests[transactions][produk]", searchModel.getTitle());
        }
        if (!searchModel.getDate().isEmpty()) {
            params.put("requests[transactions][sid]", searchModel.getDate());
        }
        if (!searchModel.getLabel().isEmpty()) {
            params.put("requests[transactions][dari_tanggal]", searchModel.getLabel());
        }
        if (!searchModel.getFooter().isEmpty()) {
            params.put("requests[transactions][ke_tanggal]", searchModel.getFooter());
        }
        if (!status.equals("all")) {
            params.put("requests[transactions][status]", status);
        }

        // Overwritten on every call, unlike the filter keys, which are only ever added.
        params.put("requests[transactions][page]", String.valueOf(page));
        if (showBottomMenu) {
            // Asks the same request to return the bottom menu, which the success callback passes
            // to the activity.
            params.put("requests[1]", "bottom_menu");
        }

        // The callbacks compare against these to drop responses to requests made before a reset.
        final TransactionAdapter requestAdapter = adapter;
        // Captured because resetAndLoad can change page before the response arrives.
        final int requestPage = page;
        new ApiClient(getActivity()).post(api.buildApiUrl("get"), params, new ApiClient.ResultListener() {
            @Override
            public void onSuccess(String body) {
                if (requestAdapter != adapter) return;
                // With showBottomMenu set, the host must be a TransactionsActivity.
                // The bottom menu is skipped if the fragment is already detached.
                if (showBottomMenu && getActivity() != null) {
                    ((TransactionsActivity) getActivity()).loadCustomBottomMenu(body);
                }

                if (swipeRefresh.isRefreshing()) {
                    swipeRefresh.setRefreshing(false);
                }

                // Cleared before the detached check so that pagination can resume even if the
                // fragment is detached.
                loading = false;

                if (getActivity() != null) {

                    // The placeholder is hidden once any response for the current adapter arrives.
                    shimmerLayout.startShimmer();
                    shimmerLayout.setVisibility(View.GONE);

                    try {
                        JSONObject json = new JSONObject(body);
                        if (json.getBoolean("success")) {
                            JSONObject transactionsJson = json.getJSONObject("transactions");
                            pages = transactionsJson.getInt("pages");
                            JSONArray transactionsArray = transactionsJson.getJSONArray("results");
                            if (transactionsArray.length() > 0) {
                                for (int i = 0; i < transactionsArray.length(); i++) {
                                    Transaction model = Transaction.fromJson(getContext(), transactionsArray.getJSONObject(i));
                                    adapter.addItem(model);
                                }

                                // Only the first page switches from the placeholder to the list;
                                // later pages just append rows.
                                if (page == 1) {
                                    infoLayout.setVisibility(View.GONE);
                                    recyclerView.setVisibility(View.VISIBLE);
                                }

                            } else {
                                // An empty first page shows the info layout; an empty later page
                                // leaves the list as it is.
                                if (page == 1) {
                                    recyclerView.setVisibility(View.GONE);
                                    infoLayout.setVisibility(View.VISIBLE);
                                }
                            }
                        } else {
                            if (page == 1 && getContext() != null) {
                                recyclerView.setVisibility(View.GONE);
                                infoLayout.setVisibility(View.VISIBLE);
                            }

                            if (getContext() != null) {
                                LoginErrorDialogs.showErrorDialog(getContext(), json.getString("message"), true);
                            }
                        }
                    } catch (JSONException e) {
                        if (page == 1 && getContext() != null) {
                            recyclerView.setVisibility(View.GONE);
                            infoLayout.setVisibility(View.VISIBLE);
                        }

                        // A parse failure on a later page steps page back, so the next scroll asks
                        // for it again; for example, page 4 fails, page becomes 3, and the next
                        // ++page requests 4.
                        if (page > 1) {
                            --page;
                        }

                        if (getContext() != null) {
                            LoginErrorDialogs.showErrorDialog(getContext(), Objects.requireNonNull(e.getMessage()), false);
                        }
                    }

                    // A page above 1 was started by the scroll listener, which hid the bottom
                    // navigation and showed the activity's progress bar; both are restored here.
                    if (requestPage > 1) {
                        BottomNavigationView navigation = getActivity().findViewById(R.id.navigation_bottom);
                        navigation.animate().translationY(0).alpha(1.0f).setListener(null);
                        getActivity().findViewById(R.id.progressBar).setVisibility(View.GONE);
                    }
                }
            }

            @Override
            public void onError(String message) {
                if (requestAdapter != adapter) return;
                if (swipeRefresh.isRefreshing()) {
                    swipeRefresh.setRefreshing(false);
                }

                loading = false;

                if (getActivity() != null) {
                    if (page == 1 && getContext() != null) {
                        shimmerLayout.startShimmer();
                        shimmerLayout.setVisibility(View.GONE);
                        recyclerView.setVisibility(View.GONE);
                        infoLayout.setVisibility(View.VISIBLE);
                    }

                    if (getContext() != null) {
                        LoginErrorDialogs.showErrorDialog(getContext(), message, false);
                    }

                    // The same restore as on success, plus page is stepped back so the failed page
                    // is requested again.
                    if (page > 1) {
                        BottomNavigationView navigation = getActivity().findViewById(R.id.navigation_bottom);
                        navigation.animate().translationY(0).alpha(1.0f).setListener(null);
                        getActivity().findViewById(R.id.progressBar).setVisibility(View.GONE);
                        --page;
                    }
                }
            }

        });
    }

    /**
     * searchModel and status must be non-null because loadTransactions reads both without checks.
     */
    public static TransactionsFragment newInstance(String status, ReceiptHeader searchModel, boolean getBottomMenu) {
        Bundle args = new Bundle();
        args.putSerializable("status", status);
        args.putSerializable("searchModel", searchModel);
        args.putBoolean("getBottomMenu", getBottomMenu);

        TransactionsFragment fragment = new TransactionsFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Resets the counters, hides the list and info, and builds a new adapter so that callbacks
     * still pending for the old one return early. It then requests page 1 and swaps the new
     * adapter into the RecyclerView. loading is set false here, so a scroll trigger is possible
     * while page 1 is pending once pages is known.
     */
    private void resetAndLoad() {
        page = 1;
        loading = false;
        pages = 0;
        lastVisibleItem = 0;
        totalItemCount = 0;

        infoLayout.setVisibility(View.GONE);
        recyclerView.setVisibility(View.GONE);
        // Stopping the shimmer lets loadTransactions see it as not started and start it again.
        shimmerLayout.stopShimmer();

        adapter = new TransactionAdapter(api.shouldShowProductImage());
        adapter.setItemClickListener(itemClickListener);

        loadTransactions();
        recyclerView.setAdapter(null);
        recyclerView.setAdapter(adapter);
    }

    /**
     * The framework needs a public no-argument constructor to recreate the fragment; the values
     * come through the arguments instead.
     */
    public TransactionsFragment() {
        super();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        page = 1;
        loading = false;
        pages = 0;
        lastVisibleItem = 0;
        totalItemCount = 0;

        api = AppConfig.getInstance(getContext());
        Bundle arguments = getArguments();
        // newInstance always sets arguments, so this is reached only when the fragment is created
        // another way.
        if (arguments == null) {
            throw new RuntimeException("Arguments cannot be null");
        }

        status = arguments.getString("status");
        searchModel = (ReceiptHeader) arguments.getSerializable("searchModel");
        showBottomMenu = arguments.getBoolean("getBottomMenu");

        // Opens the details in the host activity; requireActivity throws if the fragment is
        // detached, and the cast needs a TransactionsActivity.
        itemClickListener = new TransactionAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View v, final int position, Transaction model) {
                ((TransactionsActivity) requireActivity()).openDetails(v, model);
            }
        };
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.transactions_fragment, container, false);
    }

    @Override
    public void onViewCreated(final View view, @Nullable Bundle savedInstanceState) {
        swipeRefresh = view.findViewById(R.id.swipeRefreshLayout);
        // Built per view, so a new view starts with a fresh map holding only the base parameters.
        params = api.buildRequestParams();
        shimmerLayout = view.findViewById(R.id.shimmer);
        recyclerView = view.findViewById(R.id.recyclerView);
        infoLayout = view.findViewById(R.id.layoutInfo);

        adapter = new TransactionAdapter(api.shouldShowProductImage());
        adapter.setItemClickListener(itemClickListener);

        // The page 1 request starts before the layout manager and adapter are attached; its
        // callbacks use only the adapter and views assigned above.
        loadTransactions();

        final LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.addItemDecoration(new DividerItemDecoration(view.getContext(), DividerItemDecoration.VERTICAL));
        recyclerView.setAdapter(adapter);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                if (getActivity() != null) {
                    totalItemCount = layoutManager.getItemCount();
                    lastVisibleItem = layoutManager.findLastVisibleItemPosition();

                    // Load the next page when the end of the list comes into view
                    if (!swipeRefresh.isRefreshing() && page < pages && !loading && totalItemCount <= lastVisibleItem + 1) {
                        // For example, 20 items, the last visible position at 19 and page 1 of 3:
                        // 20 <= 19 + 1 holds, so page 2 is requested.
                        loading = true;
                        ++page;
                        getActivity().findViewById(R.id.progressBar).setVisibility(View.VISIBLE);
                        BottomNavigationView navigation = getActivity().findViewById(R.id.navigation_bottom);
                        // Slides the bottom navigation down by its own height; the callbacks for
                        // pages above 1 slide it back.
                        navigation.animate().translationY(navigation.getHeight()).alpha(1.0f).setListener(null);
                        loadTransactions();
                    }
                }
            }
        });

        swipeRefresh.setOnRefreshListener(this::resetAndLoad);

        // Shows the spinner by hand before reloading; the callback for the new adapter stops it.
        view.findViewById(R.id.buttonRefresh).setOnClickListener(v -> {
            swipeRefresh.setRefreshing(true);
            resetAndLoad();
        });
    }
}
