/*
 * Shows notifications of one status as a paged list with pull-to-refresh, opens each one in a
 * dialog, and marks unread ones as read on the server. loadNotifications posts the status and the
 * current page, then appends the parsed Notification models to the adapter. The page, pages and
 * loading fields are shared with NotificationsScrollListener and with the scroll-view listener;
 * both set loading, raise page and call loadNotifications again. Each callback clears loading, so
 * neither scroll trigger starts another request while one is pending. A refresh or a new view
 * resets paging and clears the adapter before page 1 is loaded.
 */
package app.fragment;

import agenpulsa.expay.R;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.account.AppConfig;
import app.account.Notification;
import app.dialog.ThemedDialogBuilder;
import app.ui2.ApiClient;

import androidx.recyclerview.widget.DividerItemDecoration;

import java.util.Map;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import adapters.NotificationListAdapter;

import app.dialog.LoginErrorDialogs;

public class NotificationsFragment extends Fragment {

    /**
     * Builds the request parameters and URLs and opens notification links.
     */
    private AppConfig api;
    private ApiClient http;
    private LinearLayoutManager layoutManager;
    private NotificationListAdapter adapter;
    private SwipeRefreshLayout swipeRefresh;
    /**
     * Package-private, together with progressBar, page, pages and loading, so
     * NotificationsScrollListener can read and change them.
     */
    NestedScrollView scrollView;
    ProgressBar progressBar;
    /**
     * page is 1-based; pages is the total the server reports, 0 until the first successful
     * response.
     */
    int page, pages;
    /**
     * Scratch values the scroll-view listener refreshes before each end-of-list check.
     */
    private int totalItemCount, lastVisibleItem;
    /**
     * True from the moment a load is scheduled until its callback runs.
     */
    boolean loading;
    private int status;
    /**
     * Extra items of slack in the end-of-list check; resetPaging sets it to 1.
     */
    private int threshold;

    final void loadNotifications() {
        // The bracketed keys nest the status and page under the notifications request.
        Map params = api.buildRequestParams();
        params.put("requests[notifications][status]", String.valueOf(status));
        params.put("requests[notifications][page]", String.valueOf(page));
        http.post(api.buildApiUrl("get"), params, new ApiClient.ResultListener() {
            @Override
            public void onSuccess(String body) {
                // A response that arrives after the view is gone is dropped; loading stays set
                // until onViewCreated resets paging for a new view.
                if (getView() == null) return;
                if (swipeRefresh.isRefreshing()) {
                    swipeRefresh.setRefreshing(false);
                }

                // The full-screen progress layout covers only the first page; later pages use
                // progressBar.
                if (page == 1) {
                    requireView().findViewById(R.id.progressLayout).setVisibility(View.GONE);
                }

                try {
                    JSONObject data = new JSONObject(body);
                    if (data.getBoolean("success")) {
                        // pages is refreshed from every successful response.
                        pages = data.getJSONObject("notifications").getInt("pages");
                        JSONArray arr = data.getJSONObject("notifications").getJSONArray("results");
                        // A missing key throws JSONException, which ends the loop; models already
                        // added stay in the adapter and the error message is shown.
                        for (int i = 0; i < arr.length(); i++) {
                            JSONObject json = arr.getJSONObject(i);
                            Notification model = new Notification();
                            model.setId(json.getInt("id"));
                            model.setTitle(json.getString("title"));
                            model.setMessage(json.getString("message"));
                            model.setLink(json.getString("link"));
                            model.setAlreadyRead(json.getBoolean("is_already_read"));
                            model.setFeedback(json.getBoolean("is_feedback"));
                            model.setForAdmin(json.getBoolean("is_for_admin"));
                            model.setDate(json.getString("date"));

                            adapter.add(model);
                        }

                        // The info layout appears only when the first page is empty; an empty
                        // later page changes nothing.
                        if (page == 1 && arr.length() == 0) {
                            requireView().findViewById(R.id.layoutInfo).setVisibility(View.VISIBLE);
                        }
                    } else {
                        // When success is false, the server's message is shown and pages keeps its
                        // previous value.
                        LoginErrorDialogs.showErrorDialog(requireView().getContext(), data.getString("message"), false);
                    }
                } catch (JSONException e) {
                    LoginErrorDialogs.showErrorDialog(requireView().getContext(), Objects.requireNonNull(e.getMessage()), false);
                }

                // Cleared after any parsed outcome so that the next scroll can trigger a load.
                loading = false;
                progressBar.setVisibility(View.GONE);
            }

            @Override
            public void onError(String body) {
                if (getView() == null) return;
                if (swipeRefresh.isRefreshing()) {
                    swipeRefresh.setRefreshing(false);
                }

                // For a later page the counter is stepped back so the next trigger asks for the
                // same page again; for example, page 3 fails, page drops to 2, and the next ++page
                // requests 3.
                if (page == 1) {
                    requireView().findViewById(R.id.progressLayout).setVisibility(View.GONE);
                } else {
                    page--;
                }

                LoginErrorDialogs.showErrorDialog(requireView().getContext(), body, false);

                loading = false;
                progressBar.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Posts the id with a fresh ApiClient and, on success, flips the adapter item at position to
     * read. Errors and unparseable bodies are ignored, so the item stays unread and a later click
     * sends the request again.
     */
    private void markAsRead(final int position, int id) {
        if (getActivity() == null) return;

        AppConfig api = AppConfig.getInstance(getContext());
        Map params = api.buildRequestParams();
        params.put("id", String.valueOf(id));

        new ApiClient(getActivity()).post(api.buildApiUrl("notifications-mark-as-read"), params, new ApiClient.ResultListener() {
            @Override
            public void onSuccess(String body) {
                try {
                    JSONObject json = new JSONObject(body);
                    if (json.getBoolean("success")) {
                        // The item is looked up again by the same position when the response
                        // arrives.
                        Notification n = adapter.getItem(position);
                        n.setAlreadyRead(true);
                        adapter.updateItem(n, position);
                    }
                } catch (JSONException e) {
                }
            }

            @Override
            public void onError(String body) {
            }
        });
    }

    /**
     * The status is the only argument, and onCreate throws if the arguments are missing.
     */
    public static NotificationsFragment newInstance(int status) {
        Bundle args = new Bundle();
        args.putInt("status", status);

        NotificationsFragment fragment = new NotificationsFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Sets loading to true because every caller starts a request right after it; threshold 1
     * allows one item of slack at the end.
     */
    private void resetPaging() {
        page = 1;
        pages = 0;
        loading = true;
        threshold = 1;
        totalItemCount = 0;
        lastVisibleItem = 0;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The adapter is created once per fragment; the layout manager is replaced for each view.
        // requireActivity throws if the fragment is not attached.
        api = AppConfig.getInstance(getContext());
        http = new ApiClient(requireActivity());

        adapter = new NotificationListAdapter();
        resetPaging();

        Bundle args = getArguments();
        if (args != null) {
            status = args.getInt("status");
        } else {
            // Reached only when the fragment was created without arguments; newInstance always
            // sets them.
            throw new RuntimeException("status is null");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.info_fragment_notifications, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        scrollView = view.findViewById(R.id.nestedScrollView);
        swipeRefresh = view.findViewById(R.id.swipeRefreshLayout);
        // The RecyclerView sits inside the NestedScrollView, so scrolling is reported by the
        // scroll view; this is why there are two load triggers below.
        RecyclerView recyclerView = view.findViewById(R.id.recyclerView);
        progressBar = view.findViewById(R.id.progressBar);

        layoutManager = new LinearLayoutManager(view.getContext());
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.addItemDecoration(new DividerItemDecoration(view.getContext(), DividerItemDecoration.VERTICAL));
        recyclerView.setAdapter(adapter);

        // Builds a dialog from the clicked row's icon and the notification text, with a close
        // button and a button that opens the link.
        adapter.setOnNotificationClickListener((notificationView, position) -> {
            Notification n = adapter.getItem(position);
            // findViewByPosition returns the row currently on screen, which holds for a row that
            // was just clicked.
            ImageView icon = layoutManager.findViewByPosition(position).findViewById(R.id.icon);
            View v = View.inflate(getContext(), R.layout.dialog_text, null);
            ImageView dialogIcon = v.findViewById(R.id.icon);
            // The drawable is copied through its constant state so the dialog gets its own
            // instance; without a constant state the dialog keeps the icon from its layout.
            if (icon.getDrawable().getConstantState() != null) {
                dialogIcon.setImageDrawable(icon.getDrawable().getConstantState().newDrawable());
            }
            ((TextView) v.findViewById(R.id.title)).setText(n.getTitle());
            ((TextView) v.findViewById(R.id.subtitle)).setText(n.getSubtitle());
            ((TextView) v.findViewById(R.id.message)).setText(n.getMessage());

            ThemedDialogBuilder dialog = new ThemedDialogBuilder(view.getContext());
            dialog.setCustomTitleView(v);
            dialog.setNegativeButtonRes(R.string.close, (dialog1, which) -> {
            });
            dialog.setPositiveButtonRes(R.string.goto_page, (dialog1, which) -> api.openLink(n.getLink()));
            dialog.create().show();

            // Only unread notifications trigger the mark-as-read request.
            if (!n.isAlreadyRead()) {
                markAsRead(position, n.getId());
            }
        });

        scrollView.setOnScrollChangeListener((NestedScrollView.OnScrollChangeListener) (scrollView1, scrollX, scrollY, oldScrollX, oldScrollY) -> {
            // The scroll view is at its bottom when the scroll offset equals the content overflow
            boolean isEndReached = scrollY == scrollView1.getChildAt(0).getMeasuredHeight() - scrollView1.getMeasuredHeight();
            if (isEndReached) {
                totalItemCount = layoutManager.getItemCount();
                lastVisibleItem = layoutManager.findLastVisibleItemPosition();
                // For example, with page 1 of 3, 10 items and the last visible position at 9, 10
                // <= 9 + 1 holds and page 2 is scheduled.
                if (page < pages && !loading && (totalItemCount <= lastVisibleItem + threshold)) {
                    loading = true;
                    progressBar.setVisibility(View.VISIBLE);

                    // Deferred until after the progress bar has been laid out, so fullScroll
                    // brings it into view at the bottom; page is raised only inside this block.
                    progressBar.post(() -> {
                        scrollView.fullScroll(View.FOCUS_DOWN);
                        ++page;
                        loadNotifications();
                    });
                }
            }
        });

        // Covers short lists that never overflow the scroll view, where the end-of-scroll check
        // above cannot fire.
        recyclerView.addOnScrollListener(new NotificationsScrollListener(this));

        swipeRefresh.setOnRefreshListener(() -> {
            // A refresh while a page is loading is ignored, and its spinner is stopped at once.
            if (!loading) {
                resetPaging();
                adapter.clear();
                view.findViewById(R.id.layoutInfo).setVisibility(View.GONE);
                view.findViewById(R.id.progressLayout).setVisibility(View.VISIBLE);
                loadNotifications();
            } else {
                swipeRefresh.setRefreshing(false);
            }
        });

        // Initial load for this view. resetPaging sets page to 1 and loading to true.
        resetPaging();
        // The adapter outlives the view, so rows left from a previous view are cleared before page
        // 1 is loaded again.
        adapter.clear();
        loadNotifications();
    }
}
