package app.ui.attrs;

import adapters.ProductListAdapter2;

import com.w38s.FavoritesActivity;

/**
 * The favourites screen's listener on its product list adapter. AdapterListener declares no
 * callbacks, so it only ties the adapter to the activity.
 */
public class PageLoadListener implements ProductListAdapter2.AdapterListener {
    final FavoritesActivity activity;

    public PageLoadListener(FavoritesActivity activity) {
        this.activity = activity;
    }
}
