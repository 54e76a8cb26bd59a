/*
 * Shows a list or grid of menu entries passed in through the launching Intent, lets the user
 * filter them by typing, and opens the tapped entry through Navigator. onCreate first registers a
 * back handler that plays the right-slide exit animation and finishes. It then either leaves
 * through that same handler when the title or categories extra is missing, or builds the toolbar,
 * the RecyclerView with its ProductListAdapter, and the search box. One adapter instance is shared
 * by the click listener, which reads items by position, and by the search watcher, which filters
 * it.
 */
package com.w38s;

import agenpulsa.expay.R;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.widget.Toolbar;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.ui2.Navigator;

import java.util.ArrayList;

import adapters.ProductListAdapter;

public class SubcategoryActivity extends BaseActivity {
    /**
     * Raw list read from the "categories" extra and handed to the adapter as is.
     */
    ArrayList categories;
    String animation;
    /**
     * Read from the "circle_icon" extra, defaulting to true when absent; passed both to the
     * adapter and to Navigator when an entry is opened.
     */
    boolean circle_icon;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered before anything else so the early exit below can go through it; back actions,
        // including the toolbar navigation icon, end here with the right-slide transition and
        // finish().
        getOnBackPressedDispatcher().addCallback(new OnBackPressedCallback(true) {
            @Override
			public void handleOnBackPressed() {
                // Handle the back button event
                overridePendingTransition(R.anim.trans_right_in,R.anim.trans_right_out);
                finish();
            }
        });
        // Ambil data dari Intent
        if (getIntent().getStringExtra("title") == null || getIntent().getSerializableExtra("categories") == null) {
            // Without a title or categories the screen cannot be built, so it closes through the
            // callback above without inflating a layout, and nothing in the else branch runs.
            getOnBackPressedDispatcher().onBackPressed();
        }
        else {
            categories = (ArrayList) getIntent().getSerializableExtra("categories");
            circle_icon = getIntent().getBooleanExtra("circle_icon",true);
            animation = getIntent().getStringExtra("animation");
            // The default "none" keeps the equals check below from throwing on a missing extra;
            // only the value "left" plays an entry animation.
            if (animation == null) {
                animation = "none";
            }
            if (animation.equals("left")) {
                overridePendingTransition(R.anim.trans_left_in,R.anim.trans_left_out);
            }
            // Setup top layout
            setContentView(R.layout.subcategory_activity);
            Toolbar toolbar = findViewById(R.id.toolbar);
            toolbar.setTitle(getIntent().getStringExtra("title"));
			toolbar.setNavigationOnClickListener(view -> getOnBackPressedDispatcher().onBackPressed());
            setSupportActionBar(toolbar);
            if (getSupportActionBar() != null) {
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                toolbar.setNavigationOnClickListener(view -> getOnBackPressedDispatcher().onBackPressed());
            }
            // Only special hosts get the colorBackground fill on the scroll container; other hosts
            // keep the layout's own background.
            if (settings.isSpecialHost()) {
                NestedScrollView nestedScrollView = findViewById(R.id.nestedScrollView);
                nestedScrollView.setBackgroundColor(getResources().getColor(R.color.colorBackground));
            }
            String type = getIntent().getStringExtra("type");
            boolean listView;
            // List mode is the default: any type other than exactly "grid", including a missing
            // one, gives listView true; type "grid" gives false and a 4-column grid.
            listView = type == null || !type.equals("grid");
            // Setup recycler view
            final RecyclerView recyclerView = findViewById(R.id.recyclerView);
            final ProductListAdapter adapter = new ProductListAdapter(categories,0,circle_icon,listView);
            recyclerView.setLayoutManager(new LinearLayoutManager(context));
            // Grid mode replaces the linear manager with a 4-column GridLayoutManager, while list
            // mode clears the RecyclerView's padding.
            if (!listView) {
                recyclerView.setLayoutManager(new GridLayoutManager(this,4));
            }
            else {
                recyclerView.setLayoutManager(new LinearLayoutManager(context));
                recyclerView.setPadding(0,0,0,0);
            }
            recyclerView.setItemAnimator(new DefaultItemAnimator());
            recyclerView.setAdapter(adapter);
            adapter.setOnProductClickListener(new ProductListAdapter.OnProductClickListener() {
                @Override
                public void onProductClick(int position) {
                    // The adapter's item at the tapped position is passed to Navigator along with
                    // the icon style.
                    Navigator.openMenuEntry(SubcategoryActivity.this,circle_icon,adapter.getItem(position));
                }

                @Override
                public void onMoreClick(int position) {
                }
            });
            // Setup search
            EditText search = findViewById(R.id.search);
            // The hint is "Cari " followed by the screen title, so a title of "Pulsa" gives "Cari
            // Pulsa".
            search.setHint("Cari "+getIntent().getStringExtra("title"));
            ImageButton close = findViewById(R.id.close);
            search.addTextChangedListener(new TextWatcher() {
                @Override
			    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {}
                @Override
				public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {}
                @Override
				public void afterTextChanged(Editable editable) {
                    // Every edit re-runs the adapter filter with the whole current text, and the
                    // clear button is shown only while there is text.
                    adapter.getFilter().filter(editable.toString());
                    if (editable.length() > 0) {
                        close.setVisibility(View.VISIBLE);
                    }
                    else {
                        close.setVisibility(View.GONE);
                    }
                }
            });
            // Clearing the text fires afterTextChanged above, which filters with an empty query
            // and hides this button again.
            close.setOnClickListener(v -> search.setText(""));


        }
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The home shortcut is added only for four fixed hosts; tapping it starts HomeActivity and
        // finishes this screen so it does not remain behind it.
        if (settings.getHost().equals("first-shop.example") || settings.getHost().equals("second-shop.example") || settings.getHost().equals("third-shop.example") || settings.getHost().equals("fourth-shop.example")) {
            MenuItem home = menu.add(R.string.home);
            home.setIcon(R.drawable.ic_baseline_home_24_w);
            home.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS);
			home.setOnMenuItemClickListener(item -> {
                Intent intent = new Intent(context, HomeActivity.class);
                startActivity(intent);
                finish();
                return true;
            });
        }
        return super.onCreateOptionsMenu(menu);
    }
}
