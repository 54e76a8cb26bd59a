/*
 * Loads the next page when the list is no taller than the scroll view, where the bottom-of-scroll
 * trigger in NotificationsFragment cannot fire. It reads and writes the fragment's package-private
 * paging fields directly and uses the same loading guard.
 */
package app.ui;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

class NotificationsScrollListener extends RecyclerView.OnScrollListener {

    final NotificationsFragment fragment;

    NotificationsScrollListener(NotificationsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        super.onScrolled(recyclerView, dx, dy);

        // The list fits in the scroll view, so load more pages right away
        if (fragment.page < fragment.totalPages && !fragment.loading && recyclerView.getHeight() <= fragment.scrollView.getHeight()) {
            fragment.loading = true;

            fragment.loadingBar.setVisibility(View.VISIBLE);

            // Unlike the bottom-of-scroll trigger, this path leaves the navigation bar and padding
            // alone before loading.
            fragment.loadingBar.post(() -> {
                fragment.scrollView.fullScroll(View.FOCUS_DOWN);
                fragment.page++;
                fragment.loadNotifications();
            });
        }
    }
}
