/*
 * Shows a two-tab screen with a notification list first and a web info page second, plus overflow
 * actions that mark every notification read or delete them. Each action shows a loading dialog,
 * posts to the API and, on success, asks the notification fragment registered through
 * setCurrentFragment to refresh. The tab listener and onCreateOptionsMenu share the two overflow
 * items: selecting the web tab hides them and selecting the list shows them again. The animation
 * extra picks the slide direction on entry and the reverse direction on exit. A bottom navigation
 * bar is built from config and stored preferences unless config hides it.
 */
package com.w38s;

import agenpulsa.expay.R;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.RadioGroup;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.widget.Toolbar;
import androidx.viewpager2.widget.ViewPager2;

import app.ui.NotificationsFragment;
import app.ui.InfoWebFragment;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;

import app.ui2.BottomMenuBuilder;
import app.ui2.Navigator;
import app.ui2.ApiClient;
import app.ui2.Toaster;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import adapters.FragmentTabAdapter;

import app.dialog.LoginErrorDialogs;

import app.dialog.LoadingDialog;

public class InfoActivity extends BaseActivity {

    /**
     * Set from the animation extra in onCreate, defaulting to none, and read again by the back
     * callback.
     */
    String animationType;
    /**
     * Null until a fragment registers through setCurrentFragment; until then, reloads do nothing.
     */
    NotificationsFragment currentFragment;

    /**
     * Created in onCreateOptionsMenu and shown or hidden by the tab listener.
     */
    MenuItem markAsReadItem, deleteAllItem;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getOnBackPressedDispatcher().addCallback(new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                // Reverses the entry slide: a screen opened with right leaves with the left
                // animations, one opened with left leaves with the right ones, and none keeps the
                // default transition.
                if("right".equals(animationType)){
                    overridePendingTransition(R.anim.trans_left_in, R.anim.trans_left_out);
                }else if("left".equals(animationType)){
                    overridePendingTransition(R.anim.trans_right_in, R.anim.trans_right_out);
                }

                finish();
            }
        });

        setContentView(R.layout.info_activity);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            // Sends the toolbar arrow through the dispatcher, so it gets the same exit animation
            // as the system back.
            toolbar.setNavigationOnClickListener(v -> {
                getOnBackPressedDispatcher().onBackPressed();
            });
        }

        animationType = getIntent().getStringExtra("animation");
        // The none default keeps the animationType.equals calls below from throwing when the extra
        // is missing.
        if(animationType == null){
            animationType = "none";
        }

        if(animationType.equals("right")){
            overridePendingTransition(R.anim.trans_right_in, R.anim.trans_right_out);
        }else if(animationType.equals("left")){
            overridePendingTransition(R.anim.trans_left_in, R.anim.trans_left_out);
        }

        // tabs
        ViewPager2 pager2 = findViewById(R.id.pager);
        TabLayout tabLayout = findViewById(R.id.tabs);

        FragmentTabAdapter adapter = new FragmentTabAdapter(this);
        // Tab 0 is the notification list and tab 1 the web info page; the tab listener relies on
        // this order.
        adapter.addFragment(NotificationsFragment.newInstance(2), "Info Umum");
        adapter.addFragment(InfoWebFragment.newInstance(), "Info Terkini");
        pager2.setAdapter(adapter);

        new TabLayoutMediator(tabLayout, pager2, (tab, position) -> {
            tab.setCustomView(R.layout.tab_trx_all_caps);
            // Each tab inflates the custom view and takes the title stored with its fragment in
            // the adapter.
            tab.setText(adapter.getSubtitle(position));
        }).attach();

        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override public void onTabReselected(TabLayout.Tab tab) { }
            @Override public void onTabUnselected(TabLayout.Tab tab) { }

            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                int position = tab.getPosition();
                // Position 1 is the web page, so both overflow items are hidden there and shown on
                // the list tab.
                if(position == 1){
                    markAsReadItem.setVisible(false);
                    deleteAllItem.setVisible(false);
                }else{
                    markAsReadItem.setVisible(true);
                    deleteAllItem.setVisible(true);
                }
            }
        });

        BottomNavigationView bottomNavigationView = findViewById(R.id.navigation_bottom);
        // The default false keeps the bar visible when the config key is absent.
        Boolean hideBottomMenu = (Boolean) settings.getConfigValue("hide_bottom_menu", false);

        if (!hideBottomMenu) {
            Menu menu = bottomNavigationView.getMenu();

            menu.findItem(R.id.navb_home).setChecked(true);

            // display custom menu
            if(settings.getPrefs().getString("custom_bottom_menu", null) != null){
                try {
                    // The presence check reads with a null default, while this read uses {} as its
                    // default. A stored value that fails to parse falls back to just retitling the
                    // balance item.
                    JSONObject customMenu = new JSONObject(settings.getPrefs().getString("custom_bottom_menu", "{}"));

                    BottomMenuBuilder.setupBottomNav(context, bottomNavigationView, customMenu);

                }catch (JSONException ex){
                    menu.findItem(R.id.navb_saldo).setTitle(settings.getCustomMessage("balance", getString(R.string.balance)));
                }
            }else{
                menu.findItem(R.id.navb_saldo).setTitle(settings.getCustomMessage("balance", getString(R.string.balance)));
            }

            for (int i = 0; i < menu.size(); i++) {
                MenuItem item = menu.getItem(i);
                // Every item is passed to applyBoldTitle, whether the custom or the default menu
                // was used.
                applyBoldTitle(item);
            }

            bottomNavigationView.setVisibility(View.VISIBLE);
        } else {
            bottomNavigationView.setVisibility(View.GONE);
        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        markAsReadItem = menu.add(getString(R.string.mark_as_read));
        // Both items always sit in the overflow menu.
        markAsReadItem.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_NEVER);
        // Returning true marks the click as handled.
        markAsReadItem.setOnMenuItemClickListener((item) -> {
            markAllAsRead();
            return true;
        });

        deleteAllItem = menu.add(getString(R.string.delete_all_notifications));
        deleteAllItem.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_NEVER);
        deleteAllItem.setOnMenuItemClickListener((item) -> {
            showDeleteDialog();
            return true;
        });

        return true;
    }

    private void showDeleteDialog(){
        View v = View.inflate(context, R.layout.info_fragment_notifications_delete_dialog, null);
        RadioGroup radioGroup = v.findViewById(R.id.type);
        // Not cancelable, so the dialog closes only through Cancel or Confirm.
        new MaterialAlertDialogBuilder(context)
                .setView(v)
                .setCancelable(false)
                .setNegativeButton(R.string.cancel, (dialog, which) -> {})
                .setPositiveButton(R.string.confirm, (dialog, which) -> {
                    // Any state other than the all button being checked sends already_read,
                    // including when no button is checked.
                    deleteNotifications(radioGroup.getCheckedRadioButtonId() == R.id.all ? "all" : "already_read");
                })
                .show();
    }

    /**
     * The type is all or already_read, as chosen in showDeleteDialog, and is added on top of the
     * shared request parameters.
     */
    private void deleteNotifications(String type){
        LoadingDialog loadingDialog = new LoadingDialog.LoadingDialogBuilder(context)
                .setMessage(getString(R.string.processing))
                .setCancelable(false)
                .build();

        loadingDialog.show();

        Map<String, String> mapParameter = settings.buildRequestParams();
        mapParameter.put("type", type);

        ApiClient apiClient = new ApiClient(this);
        apiClient.post(settings.buildApiUrl("delete-notifications"), mapParameter, new ApiClient.ResultListener() {
            @Override
            public void onError(String message) {
                loadingDialog.dismiss();
                LoginErrorDialogs.showErrorDialog(context, message, false);
            }

            @Override
            public void onSuccess(String result) {
                // Dismissed before parsing, so it closes whether the reply reports success,
                // reports failure or cannot be read.
                loadingDialog.dismiss();
                try {
                    JSONObject obj = new JSONObject(result);
                    if(obj.getBoolean("success")){
                        Toaster.makeText(context, getString(R.string.all_notifications_deleted), Toast.LENGTH_SHORT, Toaster.SUCCESS).show();
                        // Refreshes the registered list so the change is shown; does nothing when
                        // no fragment has registered.
                        reloadCurrentFragment();
                    }else{
                        LoginErrorDialogs.showErrorDialog(context, obj.getString("message"), false);
                    }
                } catch (JSONException e) {
                    LoginErrorDialogs.showErrorDialog(context, e.getMessage(), false);
                }
            }
        });
    }

    /**
     * Follows the same flow as deleteNotifications, but sends only the shared parameters to the
     * mark-as-read endpoint.
     */
    private void markAllAsRead(){
        LoadingDialog loadingDialog = new LoadingDialog.LoadingDialogBuilder(context)
                .setMessage(getString(R.string.processing))
                .setCancelable(false)
                .build();

        loadingDialog.show();

        Map<String, String> mapParameter = settings.buildRequestParams();

        ApiClient apiClient = new ApiClient(this);
        apiClient.post(settings.buildApiUrl("notifications-mark-as-read"), mapParameter, new ApiClient.ResultListener() {
            @Override
            public void onError(String message) {
                loadingDialog.dismiss();
                LoginErrorDialogs.showErrorDialog(context, message, false);
            }

            @Override
            public void onSuccess(String result) {
                loadingDialog.dismiss();
                try {
                    JSONObject obj = new JSONObject(result);
                    if(obj.getBoolean("success")){
                        Toaster.makeText(context, getString(R.string.all_notifications_mark_as_read), Toast.LENGTH_SHORT, Toaster.SUCCESS).show();
                        reloadCurrentFragment();
                    }else{
                        LoginErrorDialogs.showErrorDialog(context, obj.getString("message"), false);
                    }
                } catch (JSONException e) {
                    LoginErrorDialogs.showErrorDialog(context, e.getMessage(), false);
                }
            }
        });
    }

    private void reloadCurrentFragment(){
        if(currentFragment != null){
            currentFragment.refresh();
        }
    }

    public void setCurrentFragment(NotificationsFragment fragment) {
        // A later call replaces the fragment registered earlier as the target of reloads.
        this.currentFragment = fragment;
    }

    // handle bottom menu
    public void menuClickListener(MenuItem item){
        // The favorite item is ignored here; every other item is handed to Navigator.
        if (item.getItemId() != R.id.navb_favorite) {
            Navigator.onBottomMenuSelected(this, item);
        }
    }
}
