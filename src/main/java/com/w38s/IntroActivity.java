/*
 * Runs the intro slides on the AppIntro base, then sends the user to the login screen with landing
 * set. Slides come from layout resources looked up by name at runtime, so the slide set depends on
 * which layouts the app contains; if there are none, the screen goes straight to login. Any
 * exception during setup is shown in a dialog whose button opens login.
 */
package com.w38s;

import agenpulsa.expay.R;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import androidx.fragment.app.Fragment;

import app.account.AppConfig;

import app.dialog.ThemedDialogBuilder;

import com.github.appintro.AppIntro;
import com.github.appintro.AppIntroCustomLayoutFragment;

import io.github.inflationx.calligraphy3.CalligraphyConfig;
import io.github.inflationx.calligraphy3.CalligraphyInterceptor;
import io.github.inflationx.viewpump.ViewPump;
import io.github.inflationx.viewpump.ViewPumpContextWrapper;

public class IntroActivity extends AppIntro {

    protected AppConfig sessionManager;
    protected Context hostContext;

    // custom method
    public void setWindowFlag(final int bits, boolean on) {
        // Sets the bits with OR when on and clears them with AND NOT when off, leaving the other
        // window flags untouched.
        Window win = getWindow();
        WindowManager.LayoutParams winParams = win.getAttributes();
        if (on) {
            winParams.flags |= bits;
        } else {
            winParams.flags &= ~bits;
        }
        win.setAttributes(winParams);
    }

    // set custom font manual
    @Override
    protected void attachBaseContext(Context paramContext) {
        // Wrapping the base context lets ViewPump interceptors, such as the font interceptor
        // registered in onCreate, act on inflated views.
        super.attachBaseContext(ViewPumpContextWrapper.wrap(paramContext));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);

        hostContext = this;
        sessionManager = AppConfig.getInstance(this);

        ViewPump.init(ViewPump.builder()
                .addInterceptor(new CalligraphyInterceptor(new CalligraphyConfig.Builder()
                        .setDefaultFontPath(getString(R.string.font))
                        .setFontAttrId(R.attr.fontPath)
                        .build()))
                .build());

        try{

            showStatusBar(true);

            setWindowFlag(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS, true);
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
            // Translucent status is switched on, the layout is told to draw under the status bar,
            // then translucency is switched off again and the bar colour set to transparent.
            setWindowFlag(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS, false);
            getWindow().setStatusBarColor(Color.TRANSPARENT);

            int slideCount = 0;

            for(int x=1;x<7;x++){
                // Tries intro_x_01 through intro_x_06. getIdentifier returns 0 for a missing
                // layout, so if only 01 and 03 exist, two slides are added.
                String s = "intro_x_0"+x;
                int layoutId = getResources().getIdentifier(s, "layout", getPackageName());
                if(layoutId!=0){
                    slideCount++;
                    addSlide(AppIntroCustomLayoutFragment.newInstance(layoutId));
                }
            }

            // no slide?? go to login
            if(slideCount==0){
                Intent intent = new Intent(this,LoginActivity.class).putExtra("landing",true);
                startActivity(intent);
                finish();
            }

        }catch (Exception ex){
            new ThemedDialogBuilder(hostContext).setTitle(R.string.error).setMessage(ex.getMessage())
                    .setPositiveButton(R.string.next, (dialog, whichButton) -> {
                        startActivity(new Intent(this,LoginActivity.class).putExtra("landing",true));
                    }).show();
        }
    }

    @Override
    protected void onDonePressed(Fragment currentFragment) {
        Intent intent = new Intent(this,LoginActivity.class).putExtra("landing",true);
        // Starts login without finishing this screen; onSkipPressed does the same after the base
        // skip handling.
        startActivity(intent);
    }

    @Override
    protected void onSkipPressed(Fragment currentFragment) {
        super.onSkipPressed(currentFragment);
        Intent intent = new Intent(this,LoginActivity.class).putExtra("landing",true);
        startActivity(intent);
    }
}
