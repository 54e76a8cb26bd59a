/*
 * Loads further pages of NotificationsFragment while the list still fits inside the scroll view, a
 * case in which the fragment's end-of-scroll check never fires because nothing overflows. It reads
 * and writes the fragment's page, pages, loading, scrollView and progressBar fields directly,
 * setting loading, raising page and calling loadNotifications in the same order as the fragment's
 * own trigger.
 */
package app.fragment;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

class NotificationsScrollListener extends RecyclerView.OnScrollListener {

    final NotificationsFragment fragment;

    NotificationsScrollListener(NotificationsFragment fragment) {
        super();
        this.fragment = fragment;
    }

    @Override
    public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
        super.onScrolled(recyclerView, dx, dy);

        // Keep loading while the list is still shorter than the scroll view
        if (fragment.page < fragment.pages && !fragment.loading && recyclerView.getHeight() <= fragment.scrollView.getHeight()) {
            fragment.loading = true;
            fragment.progressBar.setVisibility(View.VISIBLE);

            fragment.progressBar.post(() -> {
                fragment.scrollView.fullScroll(View.FOCUS_DOWN);
                ++fragment.page;
                fragment.loadNotifications();
            });
        }
    }
}
