/*
 * Base screen for the app: it sets up shared state, the day/night theme, fonts, window insets and
 * a PIN lock after time in the background. In onCreate it fills context and settings and picks the
 * night mode from the stored app_theme_id and the system mode. For screens not in noLockActivities
 * it also creates a lock receiver and a process-wide lifecycle observer. When the app process
 * stops, the observer records the time and registers the receiver for "LOCK_SCREEN". On the next
 * start, if more than 300 seconds have passed and a PIN is stored, it broadcasts that action, and
 * the matching screen opens PinActivity. Each setContentView override applies edge-to-edge insets
 * after the layout is in place.
 */
package com.w38s;

import agenpulsa.expay.R;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.ProcessLifecycleOwner;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.account.AppConfig;

import app.ui2.TitleTypefaceSpan;

import app.ui2.WebAppInterface;

import com.google.android.material.bottomsheet.BottomSheetDialog;

import io.github.inflationx.calligraphy3.CalligraphyConfig;
import io.github.inflationx.calligraphy3.CalligraphyInterceptor;
import io.github.inflationx.viewpump.ViewPump;
import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import java.util.Arrays;

public abstract class BaseActivity extends AppCompatActivity {

    /**
     * Stays null for screens listed in noLockActivities, so unregisterLockReceiver and the stop
     * handler only touch it on lockable screens.
     */
    BroadcastReceiver lockReceiver;
    WebAppInterface loader;
    /**
     * While this sheet is showing at process stop, no stop time is recorded and no receiver is
     * registered, so no lock follows that background period.
     */
    BottomSheetDialog dialog;
    protected DefaultLifecycleObserver lifecycleObserver;
    /**
     * Seconds since the epoch at the last process stop; 0 means no lock check is pending, and
     * onStart returns early in that case.
     */
    long lastStopTime = 0;
    /**
     * Compared by full class name with getClass().getName() in onCreate; these screens get neither
     * a lock receiver nor a lifecycle observer.
     */
    String[] noLockActivities = {StartupActivity.class.getName(), LoginActivity.class.getName(), RegisterActivity.class.getName(),
            VerificationsActivity.class.getName(), ForgotPassActivity.class.getName(), ForgotPassActivityV2.class.getName(),
            ExitActivity.class.getName(), PinActivity.class.getName(), EmailVerificationActivity.class.getName(), PhoneVerificationActivity.class.getName()};

    protected Context context;
    protected AppConfig settings;

    /**
     * The observer watches ProcessLifecycleOwner, so its start and stop follow the whole app going
     * to or leaving the background, not this one screen.
     */
    private void registerLifecycleObserver() {
        lifecycleObserver = new DefaultLifecycleObserver() {
            @Override
            public void onDestroy(@NonNull LifecycleOwner owner) {
                DefaultLifecycleObserver.super.onDestroy(owner);
                if (lifecycleObserver != null) {
                    ProcessLifecycleOwner.get().getLifecycle().removeObserver(lifecycleObserver);
                    unregisterLockReceiver();
                }
            }

            @Override
            public void onStart(@NonNull LifecycleOwner owner) {
                DefaultLifecycleObserver.super.onStart(owner);
                // Nothing was recorded, either because no stop has happened yet or because the
                // dialog was showing at the stop.
                if (lastStopTime == 0) return;
                // Example: a stop at 1000 and a start at 1301 gives 301, which is over 300 and
                // locks; a start at 1300 gives exactly 300, which does not.
                long currentTime = System.currentTimeMillis() / 1000;
                // Ask for the PIN again after more than 300 seconds in the background
                if (currentTime - lastStopTime > 300) {
                    // Reset so that a later start does not lock again without a new stop being
                    // recorded first.
                    lastStopTime = 0;
                    String pinApp = settings.getPinApp();
                    if (!pinApp.isEmpty()) {
                        // The receiver registered in onStop gets this broadcast; the "activity"
                        // extra lets it check that the lock was meant for its own class.
                        LocalBroadcastManager.getInstance(context)
                                .sendBroadcast(new Intent("LOCK_SCREEN")
                                        .putExtra("pin", pinApp)
                                        .putExtra("activity", context.getClass().getName()));
                    } else {
                        // No PIN is set, so the receiver registered at stop is dropped and no lock
                        // happens.
                        unregisterLockReceiver();
                    }
                } else {
                    unregisterLockReceiver();
                }
            }

            @Override
            public void onStop(@NonNull LifecycleOwner owner) {
                DefaultLifecycleObserver.super.onStop(owner);
                if (dialog == null || !dialog.isShowing()) {
                    lastStopTime = System.currentTimeMillis() / 1000;
                    // Registered at each qualifying stop; it is removed on the next start, when a
                    // broadcast arrives, or when the screen is destroyed.
                    LocalBroadcastManager.getInstance(context).registerReceiver(lockReceiver, new IntentFilter("LOCK_SCREEN"));
                }
            }
        };
        ProcessLifecycleOwner.get().getLifecycle().addObserver(lifecycleObserver);
    }

    /**
     * Only on API level 35 (VANILLA_ICE_CREAM) and above: the top system-bar inset becomes the app
     * bar's top padding and the bottom inset becomes the coordinator layout's bottom padding.
     */
    private void applyEdgeToEdgeInsets() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            final View appbarLayout = findViewById(R.id.appBarLayout);
            if (appbarLayout != null) {
                ViewCompat.setOnApplyWindowInsetsListener(appbarLayout, (view, windowInsets) -> {
                    Insets insets = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars());
                    View coordinatorLayout = findViewById(R.id.coordinatorLayout);
                    if (coordinatorLayout != null)
                        coordinatorLayout.setPadding(coordinatorLayout.getPaddingLeft(),
                                coordinatorLayout.getPaddingTop(),
                                coordinatorLayout.getPaddingRight(),
                                insets.bottom);
                    // Left and right padding are kept; only the top padding is replaced by the
                    // status-bar side of the insets.
                    view.setPadding(appbarLayout.getPaddingLeft(),
                            insets.top,
                            appbarLayout.getPaddingRight(),
                            appbarLayout.getPaddingBottom());
                    // The insets are returned unconsumed, so child views still receive them.
                    return windowInsets;
                });
            }
        }
    }

    /**
     * Loaded lazily by getBoldTypeface and then reused for this activity instance.
     */
    private Typeface boldTypeface;

    /**
     * Wraps the whole title in one span from 0 to its length, using the cached bold typeface.
     */
    public void applyBoldTitle(MenuItem item) {
        SpannableString title = new SpannableString(item.getTitle());
        title.setSpan(new TitleTypefaceSpan("", getBoldTypeface()), 0, title.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        item.setTitle(title);
    }

    public Typeface getBoldTypeface() {
        // The asset path comes from the font_bold string resource; the asset is read only on the
        // first call.
        if (boldTypeface == null)
            boldTypeface = Typeface.createFromAsset(getAssets(), getString(R.string.font_bold));
        return boldTypeface;
    }

    /**
     * With extraPadding, the bottom inset is added to the existing bottom padding; otherwise it
     * replaces it. For example, padding 24 with a bottom inset of 48 gives 72, or 48.
     */
    public void applyBottomPadding(int layoutResId, boolean extraPadding) {
        final View bottomLayout = findViewById(layoutResId);
        if (bottomLayout != null) {
            // The padding is captured once, before the listener runs, so repeated inset dispatches
            // do not keep adding the inset on top of itself.
            final int initialPaddingBottom = bottomLayout.getPaddingBottom();
            ViewCompat.setOnApplyWindowInsetsListener(bottomLayout, (view, windowInsets) -> {
                Insets insets = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars());
                view.setPadding(bottomLayout.getPaddingLeft(),
                        bottomLayout.getPaddingTop(),
                        bottomLayout.getPaddingRight(),
                        extraPadding ? initialPaddingBottom + insets.bottom : insets.bottom);
                return windowInsets;
            });
        }
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wrapping the base context lets the ViewPump interceptors set up in onCreate, such as the
        // Calligraphy default font, act on inflated views.
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

    /**
     * Does nothing when no receiver was created, as on screens in noLockActivities.
     */
    public void unregisterLockReceiver() {
        if (lockReceiver != null) LocalBroadcastManager.getInstance(context).unregisterReceiver(lockReceiver);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Drops any receiver registered during a stop, so a lock broadcast does not reach this
        // screen after it returns from another activity with a result.
        unregisterLockReceiver();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.context = this;
        settings = AppConfig.getInstance(this);
        // The mask leaves only the night bits of uiMode, so the comparison below checks just
        // whether the system is in dark mode.
        int currentNightMode = getApplicationContext().getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
        final boolean isSystemDarkModeOn = currentNightMode == Configuration.UI_MODE_NIGHT_YES;
        final int appTheme = settings.getPrefs().getInt("app_theme_id", AppConfig.defaultThemeId);
        // Theme id 1 forces light while the system is dark, and 2 forces dark while the system is
        // light; any other case follows the system. Example: system dark with id 1 gives
        // MODE_NIGHT_NO.
        if (isSystemDarkModeOn && appTheme == 1) {
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
        } else if (!isSystemDarkModeOn && appTheme == 2) {
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
        } else {
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
        }
        // Applies the night mode just set to this activity.
        getDelegate().applyDayNight();
        // ViewPump.init sets a global configuration, and it runs again on every onCreate of any
        // screen built on this class.
        ViewPump.init(ViewPump.builder()
                .addInterceptor(new CalligraphyInterceptor(
                        new CalligraphyConfig.Builder()
                                .setDefaultFontPath(getString(R.string.font))
                                .setFontAttrId(R.attr.fontPath)
                                .build()))
                .build());
        // Only screens missing from noLockActivities get the receiver and the observer; for the
        // others lifecycleObserver stays null.
        if (!Arrays.asList(noLockActivities).contains(context.getClass().getName())) {
            lockReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // Each receiver handles one lock broadcast; only the sender's own screen opens the PIN screen.
                    unregisterLockReceiver();
                    // Broadcasts for another screen's class are ignored here, after the receiver
                    // has already been removed.
                    if (!BaseActivity.this.getClass().getName().equals(intent.getStringExtra("activity"))) return;
                    // CLEAR_TOP together with NEW_TASK opens PinActivity and passes on the PIN and
                    // the name of the locked screen.
                    startActivity(new Intent(context, PinActivity.class)
                            .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP)
                            .putExtra("pin", intent.getStringExtra("pin"))
                            .putExtra("activity", intent.getStringExtra("activity")));
                }
            };
            registerLifecycleObserver();
        }
    }

    @Override
    protected void onDestroy() {
        // Non-null only on lockable screens; removes the process observer so it does not outlive
        // this activity.
        if (lifecycleObserver != null) {
            ProcessLifecycleOwner.get().getLifecycle().removeObserver(lifecycleObserver);
            unregisterLockReceiver();
        }
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        unregisterLockReceiver();
    }

    @Override
    public void setContentView(View view) {
        super.setContentView(view);
        // The insets listener looks up views of the new layout, so it has to run after
        // super.setContentView has inflated or attached it.
        applyEdgeToEdgeInsets();
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        applyEdgeToEdgeInsets();
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        super.setContentView(view, params);
        applyEdgeToEdgeInsets();
    }

}
