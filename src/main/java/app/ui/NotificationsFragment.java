/*
 * Shows a paged list of notifications for one status, loaded page by page from the API into a
 * NotificationListAdapter. onViewCreated wires the list, a click handler that opens a detail
 * dialog and marks the item read, swipe-to-refresh, and two next-page triggers: the nested scroll
 * view reaching its bottom, and NotificationsScrollListener when the list is too short to scroll.
 * The fields page, totalPages and loading are shared with that listener and keep one request in
 * flight at a time. Both request callbacks clear loading, and for pages after the first they undo
 * the navigation bar, activity progress bar and container padding changes made by the
 * bottom-of-scroll trigger.
 */
package app.ui;

import agenpulsa.expay.R;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.account.AppConfig;
import app.account.Notification;

import app.dialog.LoginErrorDialogs;

import app.ui2.ApiClient;

import adapters.NotificationListAdapter;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.w38s.InfoActivity;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import androidx.appcompat.app.AlertDialog;

public class NotificationsFragment extends Fragment {

    private AppConfig session;
    private ApiClient api;
    private LinearLayoutManager layoutManager;
    NestedScrollView scrollView;
    private NotificationListAdapter adapter;
    private SwipeRefreshLayout refreshLayout;
    /**
     * status is sent with every request as the filter. prefetchThreshold is how many items from
     * the end the last visible row may be and still trigger the next page.
     */
    private int status, prefetchThreshold, totalItemCount, lastVisibleItem;
    /**
     * Set true before each request and cleared in both callbacks; every trigger checks it first.
     */
    boolean loading;

    /**
     * page is 1-based. totalPages is 0 until the first successful response. containerPaddingBottom
     * keeps the host container's original bottom padding so it can be restored after a page load.
     */
    int page, totalPages, containerPaddingBottom = 0;
    ProgressBar loadingBar;
    ConstraintLayout container;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle bundle = getArguments();
        // The status can only come from the arguments set by newInstance, so a fragment without
        // them fails at once.
        if(bundle == null) {
            throw new RuntimeException("status is null!");
        }

        status = bundle.getInt("status");

        session = AppConfig.getInstance(requireContext());
        api = new ApiClient(requireActivity());
        adapter = new NotificationListAdapter();
        resetPaging();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.notifications_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        if(getActivity() != null) {
            // Captured before any page load zeroes the padding, so the saved value is the original
            // one.
            container = getActivity().findViewById(R.id.container);
            containerPaddingBottom = container.getPaddingBottom();
        }

        scrollView = view.findViewById(R.id.nestedScrollView);
        refreshLayout = view.findViewById(R.id.swipeRefreshLayout);
        RecyclerView recyclerView = view.findViewById(R.id.recyclerView);
        loadingBar = view.findViewById(R.id.progressBar);

        layoutManager = new LinearLayoutManager(view.getContext());
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(adapter);

        adapter.setOnNotificationClickListener((v, position) -> {
            // The icon is copied through its constant state so the dialog gets its own Drawable
            // instance rather than sharing the row's.
            Notification notification = adapter.getItem(position);

            ImageView originalIcon = layoutManager
                    .findViewByPosition(position)
                    .findViewById(R.id.icon);

            View dialogView = View.inflate(requireContext(), R.layout.info_fragment_notifications_read_dialog, null);
            ImageView icon = dialogView.findViewById(R.id.icon);
            if (originalIcon.getDrawable().getConstantState() != null) {
                icon.setImageDrawable(originalIcon.getDrawable()
                                .getConstantState()
                                .newDrawable());
            }

            TextView titleTextView =  dialogView.findViewById(R.id.title);
            titleTextView.setText(notification.getTitle());

            TextView messageTextView =  dialogView.findViewById(R.id.message);
            messageTextView.setText(notification.getMessage());

            AlertDialog.Builder builder = new AlertDialog.Builder(requireContext());
            builder.setView(dialogView);
            Dialog dialog = builder.create();

            // The button handlers are attached once the dialog is showing; the action button
            // dismisses and then passes the notification's link to openLink.
            dialog.setOnShowListener(dialogInterface -> {
                dialogView.findViewById(R.id.close).setOnClickListener(view1 -> dialogInterface.dismiss());
                dialogView.findViewById(R.id.button).setOnClickListener(view1 -> {
                    dialogInterface.dismiss();
                    session.openLink(notification.getLink());
                });
            });

            dialog.show();

            // The dialog opens for every item, but the read request is sent only for unread ones.
            if(!notification.isRead()) {
                markAsRead(position, notification.getId());
            }
        });

        scrollView.setOnScrollChangeListener(new NestedScrollView.OnScrollChangeListener() {
            @Override
            public void onScrollChange(NestedScrollView v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
                // Load the next page once the scroll view reaches its bottom
                if (scrollY == ((v.getChildAt(0).getMeasuredHeight() - v.getMeasuredHeight()))) {
                    totalItemCount = layoutManager.getItemCount();
                    lastVisibleItem = layoutManager.findLastVisibleItemPosition();
                    // Example: page 2 of 5, not loading, 20 items, last visible position 19,
                    // threshold 1; 20 <= 19 + 1, so page 3 is requested.
                    if (page < totalPages && !loading && totalItemCount <= (lastVisibleItem + prefetchThreshold)) {
                        // Set synchronously, before the posted work, so further scroll events in
                        // the same frame cannot start a second request.
                        loading = true;

                        loadingBar.setVisibility(View.VISIBLE);

                        // Posted so the inline bar is laid out before scrolling down to it. page
                        // is incremented inside the runnable, just before loadNotifications reads
                        // it.
                        loadingBar.post(() -> {
                            scrollView.fullScroll(View.FOCUS_DOWN);
                            page++;

                            if(getActivity() != null) {
                                if(container != null) {
                                    // The padding is zeroed and the navigation bar slid down by
                                    // its own height while the page loads; the callbacks restore
                                    // both for pages after the first.
                                    container.setPadding(0, 0, 0, 0);
                                }

                                getActivity().findViewById(R.id.progressBar).setVisibility(View.VISIBLE);

                                BottomNavigationView navView = getActivity().findViewById(R.id.navigation_bottom);
                                navView.animate()
                                        .translationY(navView.getHeight())
                                        .alpha(1.0f)
                                        .setListener(null);
                            }

                            loadNotifications();
                        });
                    }
                }
            }
        });

        recyclerView.addOnScrollListener(new NotificationsScrollListener(this));

        refreshLayout.setOnRefreshListener(() -> refresh());
        // First page request for this view. resetPaging sets loading to true.
        resetPaging();
        // The adapter is created in onCreate and outlives a recreated view, so it is emptied
        // before page 1 is loaded again to avoid duplicates.
        adapter.clear();
        loadNotifications();

        ((InfoActivity)requireActivity()).setCurrentFragment(this);
    }

    /**
     * Leaves loading true, so each caller follows it with loadNotifications; otherwise paging and
     * refresh stay blocked.
     */
    private void resetPaging() {
        page = 1;
        totalPages = 0;
        loading = true;
        prefetchThreshold = 1;
        totalItemCount = 0;
        lastVisibleItem = 0;
    }

    /**
     * Requests the current page for the fragment's status. A successful response carries success,
     * notifications.pages and a notifications.results array.
     */
    final void loadNotifications() {
        Map<String, String> params = session.buildRequestParams();
        params.put("requests[notifications][status]", String.valueOf(status));
        params.put("requests[notifications][page]", String.valueOf(page));
        api.post(session.buildApiUrl("get"), params, new ApiClient.ResultListener() {
            @Override
            public void onError(String message) {
                // Without a view the fragment is no longer on screen, so the result is dropped.
                if(getView() == null) {
                    return;
                }

                // Kept before page is decremented, so restoring the UI follows the page that was
                // asked for. For example, a failed page 3 sets page back to 2, so the next trigger
                // asks for page 3 again, while loadedPage 3 still restores the navigation bar.
                final int loadedPage = page;

                if(refreshLayout.isRefreshing()) {
                    refreshLayout.setRefreshing(false);
                }

                // A failed first page only hides the full-screen progress; page stays at 1, the
                // lowest value.
                if(page == 1) {
                    requireView().findViewById(R.id.progressLayout).setVisibility(View.GONE);
                }
                else {
                    page--;
                }

                LoginErrorDialogs.showErrorDialog(requireContext(), message, false);
                loading = false;

                loadingBar.setVisibility(View.GONE);

                // The navigation bar, inline bar and container padding are restored only for page
                // loads after the first.
                if(loadedPage > 1 && getActivity() != null) {
                    BottomNavigationView navView = getActivity().findViewById(R.id.navigation_bottom);
                    navView.animate()
                            .translationY(0)
                            .alpha(1.0f)
                            .setListener(null);
                    getActivity().findViewById(R.id.progressBar).setVisibility(View.GONE);

                    if(container != null) {
                        container.setPadding(0, 0, 0, containerPaddingBottom);
                    }
                }
            }

            @Override
            public void onSuccess(String response) {
                if(getView() == null) {
                    return;
                }

                if(refreshLayout.isRefreshing()) {
                    refreshLayout.setRefreshing(false);
                }

                if(page == 1) {
                    requireView().findViewById(R.id.progressLayout).setVisibility(View.GONE);
                }

                try {
                    JSONObject json = new JSONObject(response);
                    if(json.getBoolean("success")) {
                        // Updated on every success, so paging stops once page reaches the server's
                        // count.
                        totalPages = json.getJSONObject("notifications").getInt("pages");
                        JSONArray jsonArray = json.getJSONObject("notifications").getJSONArray("results");
                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject object = jsonArray.getJSONObject(i);
                            Notification notification = new Notification();
                            // Each getter throws JSONException on a missing or mistyped key, which
                            // ends the loop: items already added stay, and the error dialog is
                            // shown.
                            notification.setId(object.getInt("id"));
                            notification.setTitle(object.getString("title"));
                            notification.setMessage(object.getString("message"));
                            notification.setLink(object.getString("link"));
                            notification.setRead(object.getBoolean("is_already_read"));
                            notification.setFeedback(object.getBoolean("is_feedback"));
                            notification.setForAdmin(object.getBoolean("is_for_admin"));

                            notification.setDate(object.getString("date"));

                            adapter.add(notification);
                        }

                        // Only an empty first page shows the empty-state layout; an empty later
                        // page adds nothing.
                        if(page == 1 && jsonArray.length() == 0) {
                            requireView().findViewById(R.id.layoutInfo).setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        LoginErrorDialogs.showErrorDialog(requireContext(), json.getString("message"), false);
                    }
                } catch (JSONException e) {
                    LoginErrorDialogs.showErrorDialog(requireContext(), e.getMessage(), false);
                }

                // Cleared whatever the outcome, including a parse failure, so the next trigger can
                // run.
                loading = false;

                loadingBar.setVisibility(View.GONE);

                // page is not decremented on success, so page > 1 here means the request was for a
                // page after the first.
                if(page > 1 && getActivity() != null) {
                    BottomNavigationView navView = getActivity().findViewById(R.id.navigation_bottom);
                    navView.animate()
                            .translationY(0)
                            .alpha(1.0f)
                            .setListener(null);

                    getActivity().findViewById(R.id.progressBar).setVisibility(View.GONE);

                    if(container != null) {
                        container.setPadding(0, 0, 0, containerPaddingBottom);
                    }
                }
            }
        });
    }

    /**
     * Uses its own ApiClient. Errors and parse failures are ignored and the item stays unread; on
     * success the item at the captured position is updated in place.
     */
    private void markAsRead(final int position, final int id) {
        if(getActivity() == null) {
            return;
        }

        Map<String, String> params = session.buildRequestParams();
        params.put("id", String.valueOf(id));

        new ApiClient(getActivity()).post(session.buildApiUrl("notifications-mark-as-read"), params, new ApiClient.ResultListener() {
            @Override
            public void onError(String message) {}

            @Override
            public void onSuccess(String response) {
                try {
                    JSONObject json = new JSONObject(response);
                    if(json.getBoolean("success")) {
                        Notification notification = adapter.getItem(position);
                        notification.setRead(true);
                        adapter.updateItem(notification, position);
                    }
                }
                catch (JSONException ignored) {}
            }
        });
    }

    /**
     * The only place the status read by onCreate is put into the arguments.
     */
    public static NotificationsFragment newInstance(int status) {
        Bundle bundle = new Bundle();
        bundle.putInt("status", status);

        NotificationsFragment notificationsFragment = new NotificationsFragment();
        notificationsFragment.setArguments(bundle);
        return notificationsFragment;
    }

    /**
     * While a request is in flight the swipe is ignored and its spinner is stopped. Otherwise
     * paging is reset, the list and empty-state layout are cleared, and page 1 is loaded again
     * behind the full-screen progress.
     */
    public void refresh()
    {
        if(!loading) {
            resetPaging();
            adapter.clear();
            requireView().findViewById(R.id.layoutInfo).setVisibility(View.GONE);
            requireView().findViewById(R.id.progressLayout).setVisibility(View.VISIBLE);
            loadNotifications();
        }
        else {
            refreshLayout.setRefreshing(false);
        }
    }
}
