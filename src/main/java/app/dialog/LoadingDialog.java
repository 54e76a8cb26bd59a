/*
 * Builds its layout in code: a spinner beside a message, with 20dp padding. The builder creates
 * the dialog, and a non-null locationActivity turns on location mode. In that mode onStart
 * registers a preference listener and picks a provider. It then either uses a last known fix or
 * asks for live updates. onStop removes both listeners, so nothing outlives the dialog.
 */
package app.dialog;

import agenpulsa.expay.R;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import app.account.AppConfig;

/**
 * Modal progress dialog with a message. In location mode (built with one of the builder's
 * {@code (Activity, boolean)} methods) it also resolves the device position: the fix is stored as
 * the "latitude", "longitude" and "location_updated" preferences that every request carries, and
 * the dialog dismisses itself once a position arrives (from GPS here, or from the JS bridge
 * {@code setLatLong}), so callers continue in their dismiss listener. Without location permission
 * or a location provider there is nothing to wait for and it dismisses at once.
 */
public class LoadingDialog extends Dialog {
    private final TextView messageView;
    /**
     * Null means a plain progress dialog with no location work.
     */
    private Activity locationActivity;
    /**
     * When true, a last known position is not enough and the dialog waits for a live update.
     */
    private boolean freshFix;
    private LocationManager locationManager;
    private LocationListener locationListener;
    private SharedPreferences.OnSharedPreferenceChangeListener prefsListener;

    LoadingDialog(Context context) {
        super(context);
        float density = context.getResources().getDisplayMetrics().density;
        // Converts 20dp to pixels; at density 2.0 this gives 40 pixels of padding.
        int pad = (int) (20 * density);
        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.HORIZONTAL);
        root.setGravity(Gravity.CENTER_VERTICAL);
        root.setPadding(pad, pad, pad, pad);
        root.addView(new ProgressBar(context));
        messageView = new TextView(context);
        messageView.setPadding(pad, 0, 0, 0);
        messageView.setText(R.string.please_wait_);
        root.addView(messageView);
        setContentView(root);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Runs on each show, so reopening the same dialog starts location work again.
        if (locationActivity != null) startLocation();
    }

    @Override
    protected void onStop() {
        // Stopped before the parent so updates and the preference listener end with the dialog.
        stopLocation();
        super.onStop();
    }

    @SuppressLint("MissingPermission")
    private void startLocation() {
        SharedPreferences prefs = AppConfig.getInstance(getContext()).getPrefs();
        // Catches "latitude" written elsewhere, for example by the JS bridge. saveLocation
        // unregisters this listener before it writes, so it does not fire here.
        prefsListener = (p, key) -> {
            if ("latitude".equals(key) && isShowing()) dismiss();
        };
        prefs.registerOnSharedPreferenceChangeListener(prefsListener);

        locationManager = (LocationManager) locationActivity.getSystemService(Context.LOCATION_SERVICE);
        // Either fine or coarse permission is enough to try a provider.
        boolean granted = ContextCompat.checkSelfPermission(locationActivity, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(locationActivity, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
        String provider = null;
        if (locationManager != null && granted) {
            // GPS wins when both providers are on; the network provider is used only if GPS is
            // off.
            if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                provider = LocationManager.GPS_PROVIDER;
            } else if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                provider = LocationManager.NETWORK_PROVIDER;
            }
        }
        if (provider == null) {
            // Dismissal is posted to the view's queue rather than done inside onStart; callers
            // then continue in their dismiss listener.
            messageView.post(this::dismiss);
            return;
        }
        // When a fresh fix is not required, a cached position ends the wait at once. If the cache
        // is null, the code falls through to live updates.
        if (!freshFix) {
            Location last = locationManager.getLastKnownLocation(provider);
            if (last != null) {
                saveLocation(last);
                messageView.post(this::dismiss);
                return;
            }
        }
        locationListener = new LocationListener() {
            @Override
            public void onLocationChanged(@NonNull Location location) {
                saveLocation(location);
            }

            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {}

            @Override
            public void onProviderEnabled(@NonNull String provider) {}

            @Override
            public void onProviderDisabled(@NonNull String provider) {}
        };
        // A zero interval and zero distance make the first update come as soon as the provider has
        // one; callbacks run on the main thread.
        locationManager.requestLocationUpdates(provider, 0L, 0f, locationListener, Looper.getMainLooper());
    }

    /**
     * Unregistering first means the first fix ends all updates, so later fixes are not saved.
     */
    private void saveLocation(Location location) {
        stopLocation();
        // Coordinates are stored as strings, and location_updated as epoch milliseconds of the
        // save.
        AppConfig.getInstance(getContext()).getPrefs().edit()
                .putString("longitude", String.valueOf(location.getLongitude()))
                .putString("latitude", String.valueOf(location.getLatitude()))
                .putLong("location_updated", System.currentTimeMillis())
                .apply();
        // Guarded, because the dialog may already be closed when a late fix arrives.
        if (isShowing()) dismiss();
    }

    /**
     * Nulling both fields makes a second call do nothing, so onStop and saveLocation can both run
     * it.
     */
    private void stopLocation() {
        if (locationManager != null && locationListener != null) {
            locationManager.removeUpdates(locationListener);
        }
        locationListener = null;
        if (prefsListener != null) {
            AppConfig.getInstance(getContext()).getPrefs().unregisterOnSharedPreferenceChangeListener(prefsListener);
            prefsListener = null;
        }
    }

    public static class LoadingDialogBuilder {
        private final Context context;
        private String message;
        /**
         * Defaults to cancelable; callers such as ForgotPinDialog turn it off.
         */
        private boolean cancelable = true;
        private Activity activity;
        /**
         * Only takes effect together with an activity set by setActivity or one of its aliases.
         */
        private boolean freshFix;

        public LoadingDialogBuilder(Context context) {
            this.context = context;
        }

        public LoadingDialogBuilder setMessage(String message) {
            this.message = message;
            return this;
        }

        public LoadingDialogBuilder message(String message) {
            return setMessage(message);
        }

        public LoadingDialogBuilder setCancelable(boolean cancelable) {
            this.cancelable = cancelable;
            return this;
        }

        public LoadingDialogBuilder cancelable(boolean cancelable) {
            return setCancelable(cancelable);
        }

        /**
         * Location mode: the dialog resolves the position of {@code activity} and dismisses itself
         * once it has one. With {@code freshFix} false a last known position is enough.
         */
        public LoadingDialogBuilder setActivity(Activity activity, boolean freshFix) {
            this.activity = activity;
            this.freshFix = freshFix;
            return this;
        }

        /**
         * attach, attachTo, forLocation and withActivity all route to setActivity with the same
         * arguments.
         */
        public LoadingDialogBuilder attach(Activity activity, boolean freshFix) {
            return setActivity(activity, freshFix);
        }

        public LoadingDialogBuilder attachTo(Activity activity, boolean freshFix) {
            return setActivity(activity, freshFix);
        }

        public LoadingDialogBuilder forLocation(Activity activity, boolean freshFix) {
            return setActivity(activity, freshFix);
        }

        public LoadingDialogBuilder withActivity(Activity activity, boolean freshFix) {
            return setActivity(activity, freshFix);
        }

        public LoadingDialog build() {
            LoadingDialog dialog = new LoadingDialog(context);
            // A null message keeps the default "please wait" text set in the constructor.
            if (message != null) dialog.messageView.setText(message);
            dialog.setCancelable(cancelable);
            // Touch-outside cancel is always off, whatever the cancelable setting is.
            dialog.setCanceledOnTouchOutside(false);
            dialog.locationActivity = activity;
            dialog.freshFix = freshFix;
            return dialog;
        }
    }

    /**
     * Shorter name for the same builder; it adds nothing of its own.
     */
    public static class Builder extends LoadingDialogBuilder {
        public Builder(Context context) {
            super(context);
        }
    }
}
