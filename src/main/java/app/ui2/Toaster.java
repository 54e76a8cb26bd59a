/*
 * Builds a Toast whose custom view is a white, centred TextView on a rounded background coloured
 * by colorOf. Sizes are given in dp and scaled by display density. makeText and makeToast only
 * forward to make. The toast is returned unshown, so callers must call show().
 */
package app.ui2;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.widget.TextView;
import android.widget.Toast;

/**
 * Toast whose background colour tells its type: error red, success green, info blue, warning
 * amber, default dark grey. The callers spell the factory and the type names several ways; all
 * spellings lead to {@link #make(Context, String, int, int)}.
 */
public final class Toaster {
    public static final int DEFAULT = 0;
    public static final int ERROR = 1;
    public static final int SUCCESS = 2;
    public static final int INFO = 3;
    public static final int WARNING = 4;

    /**
     * Aliases of the five base values, so one switch in colorOf covers every spelling. TYPE_NOTICE
     * maps to INFO and is shown blue.
     */
    public static final int TYPE_ERROR = ERROR;
    public static final int TYPE_SUCCESS = SUCCESS;
    public static final int TYPE_INFO = INFO;
    public static final int TYPE_NOTICE = INFO;
    public static final int STYLE_DEFAULT = DEFAULT;
    public static final int STYLE_ERROR = ERROR;
    public static final int STYLE_SUCCESS = SUCCESS;
    public static final int STYLE_INFO = INFO;
    public static final int STYLE_WARNING = WARNING;
    public static final int DEFAULT_STYLE = DEFAULT;

    private Toaster() {}

    /**
     * Any value outside ERROR to WARNING, including DEFAULT, falls to dark grey.
     */
    public static int colorOf(int type) {
        switch (type) {
            case ERROR: return Color.parseColor("#D32F2F");
            case SUCCESS: return Color.parseColor("#388E3C");
            case INFO: return Color.parseColor("#1976D2");
            case WARNING: return Color.parseColor("#F57C00");
            default: return Color.parseColor("#323232");
        }
    }

    /**
     * The suppression covers setView, which is deprecated for custom toast views.
     */
    @SuppressWarnings("deprecation")
    public static Toast make(Context context, String message, int duration, int type) {
        float density = context.getResources().getDisplayMetrics().density;
        TextView text = new TextView(context);
        text.setText(message);
        text.setTextColor(Color.WHITE);
        text.setGravity(Gravity.CENTER);
        // Example: at density 2.0 the padding is 32 by 20 px and the corner radius 48 px. The int
        // casts truncate fractional results.
        int padH = (int) (16 * density), padV = (int) (10 * density);
        text.setPadding(padH, padV, padH, padV);
        GradientDrawable background = new GradientDrawable();
        background.setColor(colorOf(type));
        background.setCornerRadius(24 * density);
        text.setBackground(background);

        // Built on the application context when there is one, otherwise on the given context.
        Toast toast = new Toast(context.getApplicationContext() != null ? context.getApplicationContext() : context);
        // Anything other than LENGTH_LONG becomes LENGTH_SHORT. For example, 3000 gives a short
        // toast.
        toast.setDuration(duration == Toast.LENGTH_LONG ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT);
        toast.setView(text);
        return toast;
    }

    /**
     * Same result as make(). Kept for callers using this spelling.
     */
    public static Toast makeText(Context context, String message, int duration, int type) {
        return make(context, message, duration, type);
    }

    public static Toast makeToast(Context context, String message, int duration, int type) {
        return make(context, message, duration, type);
    }
}
