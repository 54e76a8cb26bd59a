/*
 * Builds a five-item bottom navigation bar from a JSON config and picks icons for menu titles.
 * setupBottomNav styles each fixed item id from the menu entry at the same index, with a
 * custom-font title, a badge, a remotely loaded icon and a click action. It then checks the item
 * whose target matches the current activity. findActiveMenuIndex resolves each entry's url through
 * AppConfig and compares the activity class name or an absolute URL. getIconForTitle uses the
 * context passed to the constructor.
 */
package app.ui2;

import agenpulsa.expay.R;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.SpannableString;
import android.text.Spanned;
import android.view.MenuItem;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;

import app.account.AppConfig;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.badge.BadgeDrawable;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;


import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BottomMenuBuilder {

    private final Context context;

    public BottomMenuBuilder(Context context) {
        this.context = context;
    }

    public static void setupBottomNav(Context context, BottomNavigationView bottomNavigationView, JSONObject menuJson) throws JSONException{
        final JSONArray menu = menuJson.getJSONArray("menu");
        // With fewer than five entries the bar is left untouched, and entries past the fifth are
        // ignored.
        if (menu.length() < 5)
            return;

        boolean tintIcon = menuJson.getBoolean("tint_icon");
        if(!tintIcon){
            // A null tint list shows the loaded icons in their own colors; a missing tint_icon key
            // throws JSONException.
            bottomNavigationView.setItemIconTintList(null);
        }

        Typeface font = Typeface.createFromAsset(context.getAssets(), context.getString(R.string.font_bold));

        // These calls bind ids to indices 0 to 4, but the check below selects by position with
        // getItem, so the menu's item order has to match this order.
        styleMenuItem(context, bottomNavigationView, R.id.navb_home, font, menu, 0);
        styleMenuItem(context, bottomNavigationView, R.id.navb_transaksi, font, menu, 1);
        styleMenuItem(context, bottomNavigationView, R.id.navb_saldo, font, menu, 2);
        styleMenuItem(context, bottomNavigationView, R.id.navb_favorite, font, menu, 3);
        styleMenuItem(context, bottomNavigationView, R.id.navb_akun, font, menu, 4);

        // activeURL is null here, so only the activity class name can match.
        int i = findActiveMenuIndex(context, context.getClass().getName(), null, menuJson.getJSONArray("menu"));
        if(i > -1){
            bottomNavigationView.getMenu().getItem(i).setChecked(true);
        }else{
            bottomNavigationView.getMenu().findItem(R.id.navb_akun).setChecked(true);
        }
    }

    /**
     * Scans exactly the first five entries and returns the first index whose resolved intent
     * targets className or whose absolute url equals activeURL; if only entry 2's url matches
     * activeURL, it returns 2. A menu shorter than five throws JSONException, and -1 means no
     * match.
     */
    public static int findActiveMenuIndex(Context context, String className, String activeURL, JSONArray menu) throws JSONException {
        int active = -1;
        for(int i = 0; i < 5; i++){
            JSONObject item = menu.getJSONObject(i);
            Intent intent = AppConfig.getInstance(context).resolveIntent(item.getString("url"), item.getString("url"));
            if(intent != null && intent.getComponent().getClassName().equals(className)){
                return i;
            }
            if(activeURL != null && !activeURL.isEmpty() && activeURL.equals(AppConfig.getInstance(context).toAbsoluteUrl(item.getString("url")))){
                return i; 
            }
        }
        return active;
    }


    private static void styleMenuItem(Context context, BottomNavigationView bottomNavigationView, int id, Typeface font, JSONArray menu, int index) throws JSONException {
        JSONObject item = menu.getJSONObject(index);
        MenuItem menuItem = bottomNavigationView.getMenu().findItem(id);
        
        // A placeholder icon is shown until the remote icon loads.
        menuItem.setIcon(R.drawable.preload_circle);

        SpannableString s = new SpannableString(item.getString("text"));
        // The span covers the whole title and applies the bold Typeface object rather than the
        // family name.
        s.setSpan(new TitleTypefaceSpan("", font), 0, s.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        menuItem.setTitle(s);

        BadgeDrawable badge = bottomNavigationView.getOrCreateBadge(id);
        // With at most three characters, counts above 99 are shown as "99+".
        badge.setMaxCharacterCount(3);
        if(AppConfig.getInstance(context).getHost().equals("partner-shop.example")){
            // The badge color is overridden only for one specific host value.
            badge.setBackgroundColor(Color.parseColor("#ED4C67"));
        }

        // A badge of only digits is shown as a number, for example "12" gives setNumber(12). Other
        // non-empty text still shows the badge, and empty text hides it. Digits beyond int range
        // make parseInt throw NumberFormatException.
        if(!item.getString("badge").isEmpty()){
            if(item.getString("badge").matches("[0-9]+")){
                badge.setNumber(Integer.parseInt(item.getString("badge")));
            }else{
                badge.clearNumber();
            }
            badge.setVisible(true);
        }else{
            badge.setVisible(false);
            badge.clearNumber();
        }

        ImageView imageView = new ImageView(context);
        // The throwaway ImageView only receives the decoded image. On success its drawable becomes
        // the menu icon, and on error the placeholder stays.
        Picasso.get().load(item.getString("icon")).into(imageView, new Callback() {
            @Override
            public void onSuccess() {
                menuItem.setIcon(imageView.getDrawable());

            }

            @Override
            public void onError(Exception e) {

            }
        });

        // Home and account get no click listener from this method.
        if(id == R.id.navb_home || id == R.id.navb_akun) return;
        // Returning true consumes the click after openLink; a JSONException returns false, so the
        // item's default handling runs.
        menuItem.setOnMenuItemClickListener(clickedMenu -> {
            try {
                AppConfig.getInstance(context).openLink(item.getString("url"));
            } catch (JSONException e) {
                return false;
            }
            return true;
        });
    }

    public Drawable getIconForTitle(String title) {
        // Checks run in order on the lower-cased title and the first match wins; "Kirim via
        // WhatsApp" gets the WhatsApp icon because that check comes before "kirim".
        title = title.toLowerCase();
        if (title.contains("downline")) return ContextCompat.getDrawable(context, R.drawable.ic_group_black_24dp);
        if (title.contains("whatsapp")) return ContextCompat.getDrawable(context, R.drawable.ic_whatsapp);
        if (title.contains("telegram")) return ContextCompat.getDrawable(context, R.drawable.ic_telegram);
        if (title.contains("reseller")) return ContextCompat.getDrawable(context, R.drawable.ic_reseller);
        if (title.contains("bantuan")) return ContextCompat.getDrawable(context, R.drawable.ic_help_outline_black_24dp);
        if (title.contains("transfer")) return ContextCompat.getDrawable(context, R.drawable.ic_transfer);
        if (title.contains("send") || title.contains("kirim")) return ContextCompat.getDrawable(context, R.drawable.ic_send);
        if (title.contains("sms")) return ContextCompat.getDrawable(context, R.drawable.ic_sms);
        if (title.contains("facebook")) return ContextCompat.getDrawable(context, R.drawable.ic_facebook);
        if (title.contains("instagram")) return ContextCompat.getDrawable(context, R.drawable.ic_instagram);
        if (title.contains("android") || title.contains("apk")) return ContextCompat.getDrawable(context, R.drawable.ic_android);
        if (title.contains("video") || title.contains("vidio") || title.contains("youtube")) return ContextCompat.getDrawable(context, R.drawable.ic_play_circle_outline_black_24dp);
        if (title.contains("ticket") || title.contains("tiket")) return ContextCompat.getDrawable(context, R.drawable.ic_ticket);
        if (title.contains("harga")) return ContextCompat.getDrawable(context, R.drawable.ic_local_offer_black_24dp);
        if (title.contains("deposit")) return ContextCompat.getDrawable(context, R.drawable.ic_deposit);
        // The leading space keeps words such as "online" from matching, while "Chat Line" still
        // matches.
        if (title.contains(" line")) return ContextCompat.getDrawable(context, R.drawable.ic_line);
        if (title.contains("twitter")) return ContextCompat.getDrawable(context, R.drawable.ic_twitter);

        return ContextCompat.getDrawable(context, R.drawable.ic_label_outline_black_24dp);
    }
}
