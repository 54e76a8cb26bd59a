/*
 * Closes the startup activity and opens HomeActivity in a new, cleared task. This happens at once
 * when the splash is skipped, or after a loaded splash image has been shown for the given number
 * of seconds. onImageLoaded puts the bitmap in the splash image and fades it in over 300 ms. It
 * shows the splash layout and hides the loading and OTP layouts before scheduling the same Home
 * launch. interstitialCreatedOn is not read here.
 */
package com.w38s;

import agenpulsa.expay.R;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Handler;
import android.view.View;

class SplashNavigationCallback implements StartupActivity.SplashListener {

    final StartupActivity startup;

    SplashNavigationCallback(final StartupActivity activity) {
        startup = activity;
    }

    @Override
    public void onSkip() {
        startup.finish();
        // The "startup" extra tells HomeActivity it was opened from startup. Home starts a cleared
        // task, so back from Home leaves the app rather than going to the intro or login.
        startup.startActivity(
                new Intent(startup.context, HomeActivity.class)
                        .putExtra("startup", true)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK)
        );
    }

    @Override
    public void onImageLoaded(Bitmap bitmap, int delayInSeconds, final long interstitialCreatedOn) {
        startup.splashImage.setImageBitmap(bitmap);
        startup.splashLayout.setBackgroundColor(startup.getResources().getColor(R.color.colorPrimary));
        startup.splashLayout.setVisibility(View.VISIBLE);
        startup.splashImage.animate().setDuration(300).alpha(1).start();
        startup.loadingLayout.setVisibility(View.GONE);
        startup.otpLayout.setVisibility(View.GONE);

        // The seconds become milliseconds through a long product, e.g. 3 gives 3000 ms.
        new Handler().postDelayed(
                () -> {
                    startup.finish();
                    startup.startActivity(
                            new Intent(startup.context, HomeActivity.class)
                                    .putExtra("startup", true)
                                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK)
                    );
                },
                delayInSeconds * 1000L
        );
    }

}
