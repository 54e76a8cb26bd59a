/*
 * Lists, adds and deletes saved shipping addresses kept in the local SQLite table
 * shipping_address. onCreate reads every row, newest first, into an AddressAdapter, or shows the
 * empty view when there are none. The add button opens a bottom-sheet form unless 50 rows already
 * exist. Saving inserts a row, then either appends it to the adapter or restarts the activity when
 * no adapter was built. Deleting from a row's menu or by swipe (SwipeDeleteCallback) takes the
 * item off the list at once, stores its id in selectedId when the undo snackbar appears, and
 * deletes the row when the snackbar closes unless undo has reset selectedId to zero.
 */
package com.w38s;

import agenpulsa.expay.R;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.account.City;
import app.account.Region;
import app.account.ShippingAddress;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.BaseTransientBottomBar;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import app.ui2.DatabaseHelper;
import app.ui2.Toaster;

import java.util.ArrayList;

import app.dialog.ThemedDialogBuilder;

public class ShippingAddressActivity extends BaseActivity {

    /**
     * Null until onCreate finds at least one row; showAddDialog checks it to choose between
     * appending the new item and restarting the screen.
     */
    AddressAdapter adapter;

    /**
     * Id of the row waiting to be deleted, shared with SwipeDeleteCallback. It is set when an undo
     * snackbar is shown, reset to 0 by undo, and read on dismissal; zero means nothing is deleted.
     */
    int selectedId;
    /**
     * Positions last picked in the province and city dropdowns, used to look up the ids saved with
     * a new row. They index settings.getRegional() and that province's city list.
     */
    private int provinceIndex, cityIndex;

    private void attachSwipeDelete(RecyclerView mRecyclerView) {
        // Drag directions 0 turn reordering off. Swipe directions 12 is ItemTouchHelper.LEFT (4) |
        // RIGHT (8), so a row can be swiped either way to delete it.
        new ItemTouchHelper(new SwipeDeleteCallback(this, 0, 12)).attachToRecyclerView(mRecyclerView);
    }

    private void showDeleteAllConfirm() {
        new ThemedDialogBuilder(context)
                .setTitleRes(R.string.delete_all)
                .setMessage(getString(R.string.confirm_message_1))
                .setNegativeButtonRes(R.string.yes, (dialog, which) -> {
                    // A delete with a null where clause removes every row; try-with-resources
                    // closes the helper afterwards.
                    try (SQLiteOpenHelper db = new DatabaseHelper(context)) {
                        db.getReadableDatabase().delete("shipping_address", null, null);
                    }
                    Toaster.make(
                            context,
                            getString(R.string.shipping_address_deleted),
                            Toast.LENGTH_SHORT,
                            Toaster.SUCCESS
                    ).show();
                    // Relaunching with the same intent rebuilds the screen from the now-empty
                    // table, which shows the empty view and leaves no adapter.
                    startActivity(getIntent());
                    finish();
                })
                .setPositiveButtonRes(R.string.no, (dialog, which) -> { })
                .show();
    }

    private void showInfoDialog() {
        new ThemedDialogBuilder(context)
                .setTitleRes(R.string.information)
                .setMessage(getString(R.string.shipping_address_info))
                .setNegativeButtonRes(R.string.close, (dialog, which) -> { })
                .show();
    }

    private void showAddDialog() {
        final BottomSheetDialog mBottomSheetAdd = new BottomSheetDialog(context);

        final View contentAdd = View.inflate(context, R.layout.shipping_address_add_dialog, null);
        TextInputEditText name = contentAdd.findViewById(R.id.name);
        TextInputEditText phone = contentAdd.findViewById(R.id.phoneNumber);
        AutoCompleteTextView province = contentAdd.findViewById(R.id.provinsi);
        AutoCompleteTextView city = contentAdd.findViewById(R.id.kota);
        TextInputEditText postalCode = contentAdd.findViewById(R.id.kodePos);
        TextInputEditText address = contentAdd.findViewById(R.id.alamat);
        // provinceNames is built in the same order as provinces, and cityNames in the same order
        // as the chosen province's cities, so a dropdown position is used directly as an index
        // into them.
        ArrayList<Region> provinces = settings.getRegional();
        ArrayList<String> provinceNames = new ArrayList<>();
        ArrayList<String> cityNames = new ArrayList<>();
        for (int i = 0; i < provinces.size(); i++) provinceNames.add(provinces.get(i).getName());
        province.setAdapter(new ArrayAdapter<>(context, android.R.layout.simple_spinner_dropdown_item, provinceNames));
        province.setOnItemClickListener((parent, view, position, id) -> {
            // Choosing a province clears the city and postal code and rebuilds the city dropdown,
            // since a city from the previous province would no longer fit.
            city.setText("");
            postalCode.setText("");
            cityNames.clear();
            Region cities = provinces.get(position);
            provinceIndex = position;
            ArrayList<City> ar = cities.getCities();
            for (int i = 0; i < ar.size(); i++) {
                cityNames.add(ar.get(i).getName());
            }
            city.setAdapter(new ArrayAdapter<>(context, android.R.layout.simple_spinner_dropdown_item, cityNames));
        });
        city.setOnItemClickListener((parent, view, position, id) -> {
            // Picking a city clears the postal code as well.
            cityIndex = position;
            postalCode.setText("");
        });

        contentAdd.findViewById(R.id.saveAddress).setOnClickListener(v -> {
            Editable name_ = name.getText();
            Editable phone_ = phone.getText();
            String province_ = province.getText().toString();
            String city_ = city.getText().toString();
            Editable postalCode_ = postalCode.getText();
            Editable address_ = address.getText();

            // Every check runs rather than stopping at the first failure, so all invalid fields
            // show their errors together.
            boolean canProceed = true;

            // The error is set on the TextInputLayout two parents above the edit text; this cast
            // depends on the field sitting in an inner container of that layout.
            if (name_ == null || name_.length() == 0) {
                ((TextInputLayout) name.getParent().getParent()).setError(getString(R.string.error_recipient_name_empty));
                canProceed = false;
            }

            if (phone_ == null || phone_.length() == 0) {
                ((TextInputLayout) phone.getParent().getParent()).setError(getString(R.string.error_shipping_phone));
                canProceed = false;
            }

            if (province_.isEmpty()) {
                ((TextInputLayout) province.getParent().getParent()).setError(getString(R.string.error_shipping_province));
                canProceed = false;
            }

            if (city_.isEmpty()) {
                ((TextInputLayout) city.getParent().getParent()).setError(getString(R.string.error_shipping_city));
                canProceed = false;
            }

            // The postal code must be exactly five characters, so "1234" and "123456" both fail.
            if (postalCode_ == null || postalCode_.length() != 5) {
                ((TextInputLayout) postalCode.getParent().getParent()).setError(getString(R.string.error_postal_code_length));
                canProceed = false;
            }

            if (address_ == null || address_.length() == 0) {
                ((TextInputLayout) address.getParent().getParent()).setError(getString(R.string.error_shipping_address));
                canProceed = false;
            }

            if (canProceed) {
                // Removes everything except digits and dots, e.g. "+62 812-3456" becomes
                // "628123456".
                String phone__ = phone_.toString().replaceAll("[^\\d.]", "");
                ContentValues values = new ContentValues();
                values.put("name", name_.toString());
                values.put("phone", phone__);
                // Province and city ids come from the last picked dropdown positions, not from the
                // typed text.
                values.put("province_id", provinces.get(provinceIndex).getId());
                values.put("province", province_);
                values.put("city_id", provinces.get(provinceIndex).getCities().get(cityIndex).getId());
                values.put("city", city_);
                values.put("postal_code", postalCode_.toString());
                values.put("address", address_.toString());
                long id;

                try (SQLiteOpenHelper db = new DatabaseHelper(context)) {
                    // insert returns the new row id, or -1 if the insert fails. That id goes onto
                    // the adapter item so a later delete targets this row.
                    id = db.getReadableDatabase().insert("shipping_address", null, values);
                }

                Toaster.make(
                        context,
                        getString(R.string.shipping_address_added),
                        Toast.LENGTH_SHORT,
                        Toaster.SUCCESS
                ).show();

                // With an adapter the new item is appended at the end of the list. Without one,
                // the table was empty when the screen was built, so the activity restarts with
                // add=false and the list is rebuilt without the form reopening.
                if (adapter != null) {
                    ShippingAddress data = new ShippingAddress();
                    data.setId((int) id);
                    data.setName(values.getAsString("name"));
                    data.setPhone(values.getAsString("phone"));
                    data.setProvinceId(values.getAsInteger("province_id"));
                    data.setProvince(values.getAsString("province"));
                    data.setCityId(values.getAsInteger("city_id"));
                    data.setCity(values.getAsString("city"));
                    data.setPostalCode(values.getAsString("postal_code"));
                    data.setAddress(values.getAsString("address"));
                    adapter.addItem(data);
                } else {
                    startActivity(getIntent().putExtra("add", false));
                    finish();
                }

                mBottomSheetAdd.dismiss();
            }
        });

        mBottomSheetAdd.setContentView(contentAdd);
        // The peek height is set once the sheet is shown and contentAdd has a height, so the sheet
        // opens at the form's full height.
        mBottomSheetAdd.setOnShowListener(dialog -> {
            FrameLayout bottomSheet = ((BottomSheetDialog) dialog).findViewById(R.id.design_bottom_sheet);
            if (bottomSheet != null) BottomSheetBehavior.from(bottomSheet).setPeekHeight(contentAdd.getHeight());
            contentAdd.findViewById(R.id.close).setOnClickListener(v -> dialog.dismiss());
        });
        mBottomSheetAdd.show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Fade transition on entry; the back callback below repeats it on exit.
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        setContentView(R.layout.shipping_address_activity);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getOnBackPressedDispatcher().addCallback(
                new OnBackPressedCallback(true) {
                    @Override
                    public void handleOnBackPressed() {
                        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                        finish();
                    }
                }
        );

        try (SQLiteOpenHelper db = new DatabaseHelper(context)) {
            SQLiteDatabase database = db.getReadableDatabase();
            FloatingActionButton add = findViewById(R.id.fab);
            add.setColorFilter(Color.WHITE);
            add.setOnClickListener(v -> {
                try (SQLiteOpenHelper newDb = new DatabaseHelper(context)) {
                    // The count is queried fresh on each tap, so rows added in this session count
                    // toward the limit of 50.
                    if (DatabaseUtils.queryNumEntries(newDb.getReadableDatabase(), "shipping_address") >= 50L) {
                        // The {MAX} placeholder in the warning is replaced with the same limit,
                        // 50.
                        Toaster.make(
                                context,
                                getString(R.string.shipping_address_error_max).replace("{MAX}", String.valueOf(50)),
                                Toast.LENGTH_SHORT,
                                Toaster.WARNING
                        ).show();
                    } else showAddDialog();
                }
            });

            // With no rows the RecyclerView gets no adapter, which leaves adapter null for
            // showAddDialog.
            if (DatabaseUtils.queryNumEntries(database, "shipping_address") == 0) {
                findViewById(R.id.empty).setVisibility(View.VISIBLE);
            } else {
                RecyclerView recyclerView = findViewById(R.id.recyclerView);
                recyclerView.setLayoutManager(new LinearLayoutManager(this));
                recyclerView.setItemAnimator(new DefaultItemAnimator());
                recyclerView.setAdapter(adapter = new AddressAdapter());
                attachSwipeDelete(recyclerView);
                // Rows come newest first by id and are appended in that order, so position 0 holds
                // the latest address.
                Cursor cursor = database.rawQuery("select * from shipping_address order by id desc", null);
                int count = cursor.getCount();
                // After moveToFirst, count rounds of reading and moveToNext visit each row once.
                cursor.moveToFirst();

                for (int i = 0; i < count; i++) {
                    ShippingAddress shippingAddress = new ShippingAddress();
                    // getColumnIndex finds each column by name, so the column order of select *
                    // does not matter.
                    shippingAddress.setId(cursor.getInt(cursor.getColumnIndex("id")));
                    shippingAddress.setName(cursor.getString(cursor.getColumnIndex("name")));
                    shippingAddress.setPhone(cursor.getString(cursor.getColumnIndex("phone")));
                    shippingAddress.setProvinceId(cursor.getInt(cursor.getColumnIndex("province_id")));
                    shippingAddress.setProvince(cursor.getString(cursor.getColumnIndex("province")));
                    shippingAddress.setCityId(cursor.getInt(cursor.getColumnIndex("city_id")));
                    shippingAddress.setCity(cursor.getString(cursor.getColumnIndex("city")));
                    shippingAddress.setPostalCode(cursor.getString(cursor.getColumnIndex("postal_code")));
                    shippingAddress.setAddress(cursor.getString(cursor.getColumnIndex("address")));
                    adapter.addItem(shippingAddress);
                    cursor.moveToNext();
                }

                cursor.close();
            }
        }

        // The "add" extra opens the form straight away; the restart after saving sets it to false
        // so the form does not reopen.
        if (getIntent().getBooleanExtra("add", false)) showAddDialog();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Both items are added in code with SHOW_AS_ACTION_NEVER, so they appear only in the
        // overflow menu.
        MenuItem deleteAll = menu.add(R.string.delete_all);
        deleteAll.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_NEVER);
        deleteAll.setOnMenuItemClickListener(item -> {
            showDeleteAllConfirm();
            return true;
        });
        MenuItem info = menu.add(R.string.information);
        info.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_NEVER);
        info.setIcon(R.drawable.ic_delete_forever_white_24dp);
        info.setOnMenuItemClickListener(item -> {
            showInfoDialog();
            return true;
        });

        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Holds the addresses in memory in display order. removeItem and insertItem only change this
     * list and notify the RecyclerView; deleting from the database is left to the snackbar
     * callbacks.
     */
    class AddressAdapter extends RecyclerView.Adapter {

        ArrayList<ShippingAddress> items = new ArrayList<>();

        class AddressViewHolder extends RecyclerView.ViewHolder {

            private final TextView receiverText, phoneText, addressText;
            private final ImageButton menuButton;

            AddressViewHolder(View itemView) {
                super(itemView);
                receiverText = itemView.findViewById(R.id.shippingReceiver);
                phoneText = itemView.findViewById(R.id.shippingPhone);
                addressText = itemView.findViewById(R.id.shippingAddress);
                menuButton = itemView.findViewById(R.id.button);
            }

        }

        public void addItem(ShippingAddress data) {
            items.add(data);
            // The new item is last, so its position is the size minus one.
            notifyItemInserted(getItemCount() - 1);
        }

        public void removeItem(int position) {
            items.remove(position);
            notifyItemRemoved(position);
            // Rebinds the rows from the removed position onward, whose positions have each moved
            // up by one.
            notifyItemRangeChanged(position, items.size());
        }

        public ShippingAddress getItem(int position) {
            return items.get(position);
        }

        /**
         * Used by undo to put an item back at the position it was removed from.
         */
        public void insertItem(int position, ShippingAddress data) {
            items.add(position, data);
            notifyItemInserted(position);
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        @Override
        public AddressViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.shipping_address_list2, parent, false);
            return new AddressViewHolder(view);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindItem((AddressViewHolder) holder, position);
        }

        public void bindItem(AddressViewHolder holder, int position) {
            final ShippingAddress address = items.get(position);
            holder.receiverText.setText(address.getName());
            holder.phoneText.setText(address.getPhone());
            // Address, city and province are joined with commas and the postal code follows a
            // space, e.g. "A, B, C 12345".
            String addressText = address.getAddress() + ", " + address.getCity() + ", " + address.getProvince() + " " + address.getPostalCode();
            holder.addressText.setText(addressText);
            holder.menuButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View view) {
                    PopupMenu popupMenu = new PopupMenu(context, view);
                    popupMenu.getMenu().add(R.string.delete).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {
                            // The position is read when the menu item is clicked, so it reflects
                            // earlier removals rather than the position first bound.
                            int removedPosition = holder.getAdapterPosition();
                            removeItem(removedPosition);
                            Snackbar snackbar = Snackbar.make(
                                    holder.itemView,
                                    R.string.shipping_address_deleted,
                                    Snackbar.LENGTH_LONG
                            );
                            // Undo clears selectedId before the snackbar is dismissed, so
                            // onDismissed skips the database delete; the same object goes back at
                            // its old position.
                            snackbar.setAction(R.string.cancel, v -> {
                                selectedId = 0;
                                adapter.insertItem(
                                        removedPosition,
                                        address
                                );
                            });
                            snackbar.addCallback(new BaseTransientBottomBar.BaseCallback<Snackbar>() {
                                @Override
                                public void onDismissed(final Snackbar snack, int event) {
                                    super.onDismissed(snack, event);
                                    // the row only leaves the database once the undo offer is gone
                                    if (selectedId != 0) {
                                        // Deletes by id and, if the table is now empty, brings
                                        // back the empty view.
                                        try (SQLiteOpenHelper newDb = new DatabaseHelper(context)) {
                                            SQLiteDatabase db = newDb.getReadableDatabase();
                                            db.delete(
                                                    "shipping_address",
                                                    "id=" + selectedId,
                                                    null
                                            );

                                            if (DatabaseUtils.queryNumEntries(db, "shipping_address") == 0) {
                                                findViewById(R.id.empty).setVisibility(View.VISIBLE);
                                            }
                                        }
                                    }
                                }

                                @Override
                                public void onShown(Snackbar snack) {
                                    super.onShown(snack);
                                    // Recording the id when the snackbar appears is what lets the
                                    // dismissal delete this row.
                                    selectedId = address.getId();
                                }
                            });

                            snackbar.setActionTextColor(Color.YELLOW);
                            snackbar.show();
                            return true;
                        }
                    });
                    popupMenu.show();
                }
            });
        }

    }
}
