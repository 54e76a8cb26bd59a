/*
 * Lets the shipping address list delete rows by swiping and draws the background behind a swiped
 * row. A swipe removes the item from the activity's adapter at once and shows a snackbar. When the
 * snackbar is shown, the item's id goes into the activity's selectedId. The undo action sets that
 * id to 0 and puts the item back at its old position. On dismissal, the stored id is deleted from
 * shipping_address if it is still non-zero. The flag lives on the activity, so the row menu's
 * delete path uses the same selectedId.
 */
package com.w38s;

import agenpulsa.expay.R;

import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import app.account.ShippingAddress;

import com.google.android.material.snackbar.BaseTransientBottomBar;
import com.google.android.material.snackbar.Snackbar;

import app.ui2.DatabaseHelper;
import app.ui2.SwipeActionDrawer;

class SwipeDeleteCallback extends ItemTouchHelper.SimpleCallback {

    /**
     * The owning screen, which supplies the context, the adapter, selectedId and the empty view.
     */
    final ShippingAddressActivity activity;

    SwipeDeleteCallback(ShippingAddressActivity activity, int dragDirs, int swipeDirs) {
        super(dragDirs, swipeDirs);
        this.activity = activity;
    }

    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
        // Returning false refuses every move; with drag directions 0 no drag starts anyway.
        return false;
    }

    @Override
    public void onChildDraw(
            Canvas c,
            RecyclerView recyclerView,
            RecyclerView.ViewHolder viewHolder,
            float dX,
            float dY,
            int actionState,
            boolean isCurrentlyActive
    ) {
        // Paints the danger-coloured background and the delete icon under the row as it moves by
        // dX; the super call then moves the row itself.
        new SwipeActionDrawer.Builder(
                activity.context,
                c,
                recyclerView,
                viewHolder,
                dX,
                dY,
                actionState,
                isCurrentlyActive
        ).setBackgroundColor(ContextCompat.getColor(activity.context, R.color.danger))
                .setIconRes(R.drawable.ic_delete_forever_white_24dp).build().draw();
        super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int swipeDir) {
        // The position is read before removal, and the same value is used by undo to reinsert the
        // item.
        final int position = viewHolder.getAdapterPosition();
        final ShippingAddress address = activity.adapter.getItem(position);
        // The row leaves the list immediately, while the database row stays until the snackbar
        // closes.
        activity.adapter.removeItem(position);

        Snackbar snackbar = Snackbar.make(
                viewHolder.itemView,
                R.string.shipping_address_deleted,
                Snackbar.LENGTH_LONG
        );

        snackbar.setAction(R.string.cancel, v -> {
            activity.selectedId = 0;

            activity.adapter.insertItem(
                    position,
                    address
            );
        });

        snackbar.addCallback(new BaseTransientBottomBar.BaseCallback<Snackbar>() {
            @Override
            public void onDismissed(final Snackbar snack, int event) {
                super.onDismissed(snack, event);
                // the row only leaves the database once the undo offer is gone
                if (activity.selectedId != 0) {
                    // The where clause is built from the id, e.g. selectedId 7 gives "id=7". After
                    // the delete, an empty table brings back the empty view.
                    try (SQLiteOpenHelper db = new DatabaseHelper(activity.context)) {
                        SQLiteDatabase database = db.getReadableDatabase();
                        database.delete(
                                "shipping_address",
                                "id=" + activity.selectedId,
                                null
                        );

                        if (DatabaseUtils.queryNumEntries(database, "shipping_address") == 0) {
                            activity.findViewById(R.id.empty).setVisibility(View.VISIBLE);
                        }
                    }
                }
            }

            @Override
            public void onShown(Snackbar snack) {
                super.onShown(snack);
                // Setting selectedId here arms the delete of this item for when the snackbar
                // closes.
                activity.selectedId = address.getId();
            }
        });

        snackbar.setActionTextColor(Color.YELLOW);
        snackbar.show();
    }

}
