/*
 * Shows the user's notifications in three swipeable tabs and offers two menu actions that change
 * them on the server: marking all notifications as read, and deleting either the read ones or all
 * of them. onCreate builds the pager and tabs, and the options menu routes its two items to
 * markAllAsRead and showDeleteDialog. The delete dialog records the chosen scope in deleteType
 * before deleteNotifications sends it. Both server calls show a blocking loading dialog and post
 * the shared request parameters to an API endpoint. When the response's success flag is true, they
 * relaunch this activity with its own intent so the tabs reload with fresh data.
 */
package com.w38s;

import agenpulsa.expay.R;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;
import androidx.viewpager2.widget.ViewPager2;

import app.dialog.LoginErrorDialogs;
import app.dialog.ThemedDialogBuilder;

import adapters.FragmentTabAdapter;

import app.fragment.NotificationsFragment;

import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;

import app.ui2.ApiClient;
import app.ui2.Toaster;

import java.util.Map;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

import app.dialog.LoadingDialog;

public class NotificationActivity extends BaseActivity {

    /**
     * Holds the delete scope that the dialog will send, either "already_read" or "all". The
     * dialog's choice listener writes it, and it is read only when confirm is pressed.
     */
    String deleteType;

    private void showDeleteDialog() {

        // Reset on every opening so it matches the preselected first option; otherwise an earlier
        // "all" choice would carry over into a dialog that shows the first option checked.
        deleteType = "already_read";

        final String[] optionsArray = {getString(R.string.delete_already_read_notifications), getString(R.string.delete_all_notifications)};

        // Cancel sits on the positive button and confirm on the negative one, so only the negative
        // button starts a deletion; the dialog cannot be dismissed by tapping outside it.
        new ThemedDialogBuilder(context)
                .setTitleRes(R.string.delete)
                .setSingleChoiceItems(optionsArray, 0, ((dialog, whichButton) -> deleteType = (whichButton == 0) ? "already_read" : "all"))
                .setCancelable(false)
                .setPositiveButtonRes(R.string.cancel, (dialog, which) -> {
                })
                .setNegativeButtonRes(R.string.confirm, (dialog, which) -> deleteNotifications(deleteType))
                .show();
    }

    private void deleteNotifications(String type) {

        // The dialog is non-cancelable so the user cannot act again while the request runs; each
        // listener path dismisses it first.
        LoadingDialog loadingDialog = new LoadingDialog.LoadingDialogBuilder(context).setMessage(getString(R.string.processing)).setCancelable(false).build();
        loadingDialog.show();

        Map<String, String> params = settings.buildRequestParams();
        params.put("type", type);
        new ApiClient(this).post(settings.buildApiUrl("delete-notifications"), params, new ApiClient.ResultListener() {
            @Override
            public void onError(String error) {
                loadingDialog.dismiss();
                LoginErrorDialogs.showErrorDialog(context, error, false);
            }

            @Override
            public void onSuccess(String result) {
                loadingDialog.dismiss();
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    boolean success = jsonObject.getBoolean("success");
                    if (success) {
                        Toaster.makeText(context, getString(R.string.all_notifications_deleted), Toast.LENGTH_SHORT, Toaster.SUCCESS).show();
                        // Restarting with the same intent and finishing this instance rebuilds
                        // every tab, so the lists show the server's state after the deletion.
                        startActivity(getIntent());
                        finish();
                    } else
                        LoginErrorDialogs.showErrorDialog(context, jsonObject.getString("message"), false);
                } catch (JSONException e) {
                    // A body that is not JSON, or that lacks "success" or "message", lands here
                    // and is reported with the parser's message.
                    LoginErrorDialogs.showErrorDialog(context, Objects.requireNonNull(e.getMessage()), false);
                }
            }
        });
    }

    /**
     * Uses the same loading dialog, response parsing and relaunch-on-success as
     * deleteNotifications, but calls the mark-as-read endpoint and sends only the shared request
     * parameters.
     */
    private void markAllAsRead() {

        LoadingDialog loadingDialog = new LoadingDialog.LoadingDialogBuilder(context).setMessage(getString(R.string.processing)).setCancelable(false).build();
        loadingDialog.show();

        Map<String, String> params = settings.buildRequestParams();
        new ApiClient(this).post(settings.buildApiUrl("notifications-mark-as-read"), params, new ApiClient.ResultListener() {
            @Override
            public void onError(String error) {
                loadingDialog.dismiss();
                LoginErrorDialogs.showErrorDialog(context, error, false);
            }

            @Override
            public void onSuccess(String result) {
                loadingDialog.dismiss();
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    boolean success = jsonObject.getBoolean("success");
                    if (success) {
                        Toaster.makeText(context, getString(R.string.all_notifications_mark_as_read), Toast.LENGTH_SHORT, Toaster.SUCCESS).show();
                        startActivity(getIntent());
                        finish();
                    } else
                        LoginErrorDialogs.showErrorDialog(context, jsonObject.getString("message"), false);
                } catch (JSONException e) {
                    LoginErrorDialogs.showErrorDialog(context, Objects.requireNonNull(e.getMessage()), false);
                }
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.notification_activity);

        Toolbar toolbar = findViewById(R.id.toolbar);

        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        ViewPager2 viewPager = findViewById(R.id.pager);
        TabLayout tabsLayout = findViewById(R.id.tabs);

        final FragmentTabAdapter adapter = new FragmentTabAdapter(this);

        // The tabs come in the order All, Unread, Already read; each fragment gets its own
        // argument (2, 0 and 1 respectively), paired with the label added alongside it.
        adapter.addFragment(NotificationsFragment.newInstance(2), getString(R.string.all));
        adapter.addFragment(NotificationsFragment.newInstance(0), getString(R.string.unread));
        adapter.addFragment(NotificationsFragment.newInstance(1), getString(R.string.already_read));

        // Keeps one neighbouring page on each side alive, so swiping between adjacent tabs does
        // not rebuild their fragments.
        viewPager.setOffscreenPageLimit(1);
        viewPager.setAdapter(adapter);

        // Titles are looked up by position in the same order the fragments were added, so
        // positions 0 to 2 get All, Unread and Already read.
        TabLayoutMediator tabLayoutMediator = new TabLayoutMediator(tabsLayout, viewPager, (tab, position) -> {
            tab.setText(adapter.getSubtitle(position));
            tab.setCustomView(R.layout.tab_textview2_all_caps);
        });
        tabLayoutMediator.attach();

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.notification, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        // Returning true consumes the item; any other item, such as the home-up arrow, falls
        // through to the superclass.
        if (item.getItemId() == R.id.mark_as_read) {
            markAllAsRead();
            return true;
        }

        if (item.getItemId() == R.id.delete_all) {
            showDeleteDialog();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
