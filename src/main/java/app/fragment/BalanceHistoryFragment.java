/*
 * Shows a paged list of balance history entries fetched from the server, with a shimmer
 * placeholder while the first page loads and an info view when there is nothing to show.
 * newInstance packs the filter type, date range and callback flag into arguments, and onCreate
 * reads them back. onViewCreated builds the shared request params, creates the adapter and calls
 * loadHistory for page 1. Scrolling to the last row bumps page and calls loadHistory again, while
 * a swipe or the refresh button goes through refresh, which resets paging and replaces the
 * adapter. The page, pageCount and loading fields are shared between the scroll listener and the
 * response callbacks.
 */
package app.fragment;

import agenpulsa.expay.R;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.account.AppConfig;
import app.account.KeyValue;
import app.account.ProductDetail;

import app.dialog.LoginErrorDialogs;

import app.ui2.ApiClient;

import com.facebook.shimmer.ShimmerFrameLayout;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.w38s.BalanceActivity;

import java.util.Map;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import adapters.BalanceAdapter;

public class BalanceHistoryFragment extends Fragment {
    private SwipeRefreshLayout swipeRefresh;
    private RecyclerView recyclerView;
    private LinearLayout infoLayout;
    private TextView balanceText;
    private BalanceAdapter adapter;
    private ShimmerFrameLayout shimmerLayout;
    /**
     * Built once per view in onViewCreated and reused by every loadHistory call, so each call
     * overwrites the same keys in the same map rather than starting from an empty one.
     */
    private Map params;

    /**
     * Filter value from the arguments; the value "all" sends no jenis parameter at all.
     */
    private String type;
    private KeyValue searchModel;
    private int lastVisible;
    private int totalItemCount;
    private int page;
    /**
     * Total pages reported by the last successful response. It stays 0 until page 1 arrives, so
     * the scroll listener cannot ask for page 2 before then.
     */
    private int pageCount;
    /**
     * Set by the scroll listener before a next-page request and cleared by either callback or by
     * refresh; while set, no further next-page request starts.
     */
    private boolean loading;
    /**
     * When true, each request also asks for the bottom menu and the raw response is handed to the
     * host activity.
     */
    private boolean hasCallback;
    private AppConfig settings;
    private final int initialPage = 1;

    /**
     * Sends one request for the current page and appends the returned rows to the adapter that was
     * current when the request was made. For page 1 it first swaps the list and info view for the
     * shimmer; later pages rely on the progress bar shown by the scroll listener.
     */
    private void loadHistory() {
        if (getActivity() == null) return;

        if (this.page == this.initialPage) {
            if (!shimmerLayout.isShimmerStarted()) {
                shimmerLayout.startShimmer();
            }
            recyclerView.setVisibility(View.GONE);
            infoLayout.setVisibility(View.GONE);
            shimmerLayout.setVisibility(View.VISIBLE);
        }


        // Date keys are added only when non-empty, under the key names shown, taken from the
        // searchModel key and value.
        if (!this.searchModel.getKey().isEmpty()) {
            this.params.put("requests[balance_history][dari_tanggal]", this.searchModel.getKey());
        }

        if (!this.searchModel.getValue().isEmpty()) {
            this.params.put("requests[balance_history][ke_tanggal]", this.searchModel.getValue());
        }

        if (!this.type.equals("all")) {
            this.params.put("requests[balance_history][jenis]", this.type);
        }

        this.params.put("requests[balance_history][page]", String.valueOf(this.page));
        // Asking for balance as well lets onSuccess show balance_str in the activity's balance
        // text alongside the history.
        this.params.put("requests[0]", "balance");
        if (this.hasCallback) {
            this.params.put("requests[1]", "bottom_menu");
        }

        // Captured so each callback can tell whether refresh has replaced the adapter since this
        // request; responses for a replaced adapter are ignored entirely and leave page and
        // loading as refresh set them.
        final BalanceAdapter requestAdapter = adapter;
        new ApiClient(getActivity()).post(settings.buildApiUrl("get"), params, new ApiClient.ResultListener() {
            @Override
            public void onError(String error) {
                if (requestAdapter != adapter) return;
                if (swipeRefresh.isRefreshing()) {
                    swipeRefresh.setRefreshing(false);
                }

                // Cleared before the detach check so the flag is reset even when the view work
                // below is skipped.
                loading = false;
                if (getActivity() == null) return;

                if (page == initialPage && getContext() != null) {
                    shimmerLayout.startShimmer();
                    shimmerLayout.setVisibility(View.GONE);
                    recyclerView.setVisibility(View.GONE);
                    infoLayout.setVisibility(View.VISIBLE);
                }

                if (getContext() != null) {
                    LoginErrorDialogs.showErrorDialog(getContext(), error, false);
                }

                // A failed next page is rolled back: the bottom navigation slides back, the
                // progress bar hides and page drops by one. Example: page 3 fails, page returns to
                // 2, and 2 < pageCount lets the next scroll to the end ask for page 3 again.
                if (page > initialPage) {
                    BottomNavigationView navigation = getActivity().findViewById(R.id.navigation_bottom);
                    navigation.animate().translationY(0).alpha(1.0f).setListener(null);
                    getActivity().findViewById(R.id.progressBar).setVisibility(View.GONE);
                    page -= 1;
                }
            }

            @Override
            public void onSuccess(String json) {
                if (requestAdapter != adapter) return;
                // Update custom bottom menu
                if (hasCallback && getActivity() != null) {
                    // The cast assumes the host is BalanceActivity whenever hasCallback is true;
                    // it receives the raw response before the success flag is even checked.
                    BalanceActivity activity = (BalanceActivity) requireActivity();
                    activity.applyCustomBottomMenu(json);
                }

                if (swipeRefresh.isRefreshing()) {
                    swipeRefresh.setRefreshing(false);
                }

                loading = false;
                if (getActivity() == null) return;

                shimmerLayout.startShimmer();
                shimmerLayout.setVisibility(View.GONE);

                boolean failed = false;
                try {
                    JSONObject result = new JSONObject(json);
                    // Both the history and the balance objects must be present; any missing key
                    // throws JSONException and takes the failure path below.
                    if (result.getBoolean("success")) {
                        JSONObject history = result.getJSONObject("balance_history");
                        JSONObject balance = result.getJSONObject("balance");
                        balanceText.setText(balance.getJSONObject("results").getString("balance_str"));

                        // Refreshed on every successful page, so the server can change how many
                        // pages the scroll listener will still request.
                        pageCount = history.getInt("pages");
                        JSONArray arr = history.getJSONArray("results");
                        if (arr.length() > 0) {
                            // Each history row is mapped onto ProductDetail setters that the
                            // adapter reads: id to quantity, debet to name, kredit to code,
                            // saldo_akhir to unit, keterangan to description and tanggal to
                            // amount.
                            for (int i = 0; i < arr.length(); i++) {
                                JSONObject item = arr.getJSONObject(i);
                                ProductDetail data = new ProductDetail();
                                data.setQuantity(item.getInt("id"));
                                data.setName(item.getString("debet"));
                                data.setCode(item.getString("kredit"));
                                data.setUnit(item.getString("saldo_akhir"));
                                data.setDescription(item.getString("keterangan"));
                                data.setAmount(item.getString("tanggal"));

                                adapter.addItem(data);
                            }

                            // Only page 1 decides between list and info view; an empty later page
                            // leaves the rows already shown in place.
                            if (page == initialPage) {
                                infoLayout.setVisibility(View.GONE);
                                recyclerView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (page == initialPage) {
                                recyclerView.setVisibility(View.GONE);
                                infoLayout.setVisibility(View.VISIBLE);
                            }
                        }
                    } else {
                        // A response with success false counts as failed so a next-page request is
                        // rolled back; its server message is shown with the dialog's third
                        // argument true, unlike the other error paths.
                        failed = true;
                        if (page == initialPage && getContext() != null) {
                            recyclerView.setVisibility(View.GONE);
                            infoLayout.setVisibility(View.VISIBLE);
                        }

                        if (getContext() != null) {
                            LoginErrorDialogs.showErrorDialog(getContext(), result.getString("message"), true);
                        }
                    }
                } catch (JSONException e) {
                    failed = true;
                    if (page == initialPage && getContext() != null) {
                        recyclerView.setVisibility(View.GONE);
                        infoLayout.setVisibility(View.VISIBLE);
                    }

                    if (getContext() != null) {
                        LoginErrorDialogs.showErrorDialog(getContext(), Objects.requireNonNull(e.getMessage()), false);
                    }
                }

                // Bottom navigation and progress bar are restored after every next-page response,
                // but page is rolled back only when failed is set, so a successful page 2 stays at
                // 2.
                if (page > initialPage) {
                    BottomNavigationView navigation = getActivity().findViewById(R.id.navigation_bottom);
                    navigation.animate().translationY(0).alpha(1.0f).setListener(null);
                    getActivity().findViewById(R.id.progressBar).setVisibility(View.GONE);
                    if (failed) page -= 1;
                }
            }
        });
    }

    /**
     * Packs the arguments onCreate insists on; the searchModel key and value are later sent under
     * the dari_tanggal and ke_tanggal keys when non-empty.
     */
    public static BalanceHistoryFragment newInstance(String type, KeyValue searchModel, boolean hasCallback) {
        Bundle args = new Bundle();
        args.putString("type", type);
        args.putSerializable("searchModel", searchModel);
        args.putBoolean("callback", hasCallback);

        BalanceHistoryFragment fragment = new BalanceHistoryFragment();
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * Resets paging and swaps in a fresh adapter so old rows are dropped. A response to a request
     * made before the swap is dropped too.
     */
    private void refresh() {
        this.page = this.initialPage;
        this.loading = false;
        this.pageCount = 0;
        this.lastVisible = 0;
        this.totalItemCount = 0;

        infoLayout.setVisibility(View.GONE);
        recyclerView.setVisibility(View.GONE);
        // Stopping the shimmer here lets loadHistory see it as not started and restart it for page
        // 1.
        shimmerLayout.stopShimmer();

        adapter = new BalanceAdapter();
        // Rows are added to the adapter field, which already points at the new adapter, so the
        // reply to this request fills the adapter attached just below.
        loadHistory();
        recyclerView.setAdapter(null);
        recyclerView.setAdapter(adapter);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.page = this.initialPage;
        this.loading = false;
        this.pageCount = 0;
        this.lastVisible = 0;
        this.totalItemCount = 0;

        this.settings = AppConfig.getInstance(getContext());
        Bundle args = getArguments();
        if (args == null) {
            // A fragment not built through newInstance fails here instead of on a null type or
            // searchModel later.
            throw new RuntimeException("Arguments must be provided.");
        }

        this.type = args.getString("type");
        this.searchModel = (KeyValue)args.getSerializable("searchModel");
        this.hasCallback = args.getBoolean("callback");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.balance_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        swipeRefresh = view.findViewById(R.id.swipeRefreshLayout);
        params = settings.buildRequestParams();
        // Looked up in the activity's layout, not the fragment's, so the host must contain
        // accountBalance.
        balanceText = requireActivity().findViewById(R.id.accountBalance);
        shimmerLayout = view.findViewById(R.id.shimmer);
        recyclerView = view.findViewById(R.id.recyclerView);
        infoLayout = view.findViewById(R.id.layoutInfo);
        ((TextView)view.findViewById(R.id.message)).setText(settings.getCustomMessage("empty_balance_history", getString(R.string.empty_balance_history)));

        // Created before loadHistory so the adapter that request captures is the one attached
        // below.
        adapter = new BalanceAdapter();
        loadHistory();

        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.addItemDecoration(new DividerItemDecoration(view.getContext(), DividerItemDecoration.VERTICAL));
        recyclerView.setAdapter(adapter);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView rv, int dx, int dy) {
                super.onScrolled(rv, dx, dy);
                if (getActivity() == null) return;

                // dx -> right/left
                // dy -> up/down
                totalItemCount = layoutManager.getItemCount();
                lastVisible = layoutManager.findLastVisibleItemPosition();

                // A next page is requested only when no swipe refresh runs, more pages remain, no
                // page request is pending and the last row is visible. Example: with 20 rows and
                // last visible position 19, 20 <= 20 holds, so with pageCount 3 page 1 moves to 2.
                if (!swipeRefresh.isRefreshing() && page < pageCount && !loading && totalItemCount <= (lastVisible + 1)) {
                    loading = true;
                    page += 1;
                    getActivity().findViewById(R.id.progressBar).setVisibility(View.VISIBLE);
                    View bottomMenu = getActivity().findViewById(R.id.navigation_bottom);
                    // Slides the bottom navigation down by its own height while the page loads;
                    // both callbacks slide it back to 0.
                    bottomMenu.animate().translationY(bottomMenu.getHeight()).alpha(1.0f).setListener(null);

                    loadHistory();
                }
            }
        });

        this.swipeRefresh.setOnRefreshListener(()-> {
            refresh();
        });

        view.findViewById(R.id.buttonRefresh).setOnClickListener((v)-> {
            // Showing the spinner also blocks the scroll listener until a callback stops it.
            swipeRefresh.setRefreshing(true);
            refresh();
        });
    }
}
