/*
 * Shows one promotional card (icon, title, message) and, on tap, a dialog with the same content,
 * an action button and an optional checkbox that lets the user hide the card. Hidden state is kept
 * per card in one JSON object, stored as a string preference under "card_main_content" and keyed
 * by cacheKey, so isHidden and setHidden share that map. Construct the holder, then call bind to
 * fill the views and attach the tap handler; bind returns the holder so the caller can chain to
 * root.
 */
package app.home.promo;

import agenpulsa.expay.R;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.checkbox.MaterialCheckBox;
import com.squareup.picasso.Picasso;

import org.json.JSONObject;

import app.dialog.ThemedDialogBuilder;

import adapters.SectionRenderer;
import app.account.AppConfig;

public class MediaCardHolder {

    public final SectionRenderer host;
    public final CardSection.CardContents item;
    public final View root;
    private final MaterialCardView card;
    private final ImageView icon;
    private final TextView title, message;

    public MediaCardHolder(SectionRenderer host, CardSection.CardContents item) {
        this.host = host;
        this.item = item;
        root = View.inflate(host.activity, R.layout.main_content_media_card, null);
        card = root.findViewById(R.id.materialCardView);
        icon = root.findViewById(R.id.icon);
        title = root.findViewById(R.id.title);
        message = root.findViewById(R.id.message);
    }

    /**
     * Key for the hidden-state map: the item's own key when it is non-empty, otherwise an MD5 of
     * title followed by message computed by appConfig, so two key-less cards with equal text share
     * one hidden flag.
     */
    public static String cacheKey(AppConfig appConfig, CardSection.CardContents cards) {
        if (null != cards.key && !cards.key.isEmpty())
            return cards.key;
        else return appConfig.md5(cards.title + cards.message);
    }

    private boolean isHidden() {
        // The default "{}" means no card counts as hidden before anything has been saved.
        final String json = host.dataStore.getPrefs().getString("card_main_content", new JSONObject().toString());
        final String key = cacheKey(host.dataStore, item);
        try {
            // If no key comes back, the stored string fails to parse, or it has no entry for this
            // card, the method falls through to false and the card is shown.
            if (null != key) {
                final JSONObject object = new JSONObject(json);
                if (object.has(key)) {
                    return object.getBoolean(key);
                }
            }
        } catch (Exception ignored) {
        }
        return false;
    }

    /**
     * Read-modify-write of the whole map: entries for other cards are kept and only this key is
     * replaced, and apply writes asynchronously; any error is swallowed and leaves the stored map
     * unchanged.
     */
    private void setHidden(final boolean hidden) {
        final String json = host.dataStore.getPrefs().getString("card_main_content", new JSONObject().toString());
        final String key = cacheKey(host.dataStore, item);
        try {
            if (null != key) {
                final JSONObject object = new JSONObject(json);
                object.put(key, hidden);
                host.dataStore.getPrefs().edit().putString("card_main_content", object.toString()).apply();
            }
        } catch (Exception ignored) {
        }
    }

    public MediaCardHolder bind() {
        // Visibility is set from the stored flag on each bind.
        if (isHidden()) {
            root.setVisibility(View.GONE);
        } else {
            root.setVisibility(View.VISIBLE);
        }
        // The icon view is hidden when the item has no icon URL.
        if (null != item.iconUrl && !item.iconUrl.isEmpty()) {
            Picasso.get().load(item.iconUrl).into(icon);
            icon.setVisibility(View.VISIBLE);
        } else {
            icon.setVisibility(View.GONE);
        }
        title.setText(item.title);
        message.setText(item.message);

        // Each tap inflates a fresh dialog layout, so nothing set inside it carries over to the
        // next tap.
        card.setOnClickListener(view -> {
            final View custom = View.inflate(host.activity, R.layout.popup_text_info_dialog, null);
            if (null != item.iconUrl && !item.iconUrl.isEmpty()) {
                Picasso.get().load(host.dataStore.appendThemeParam(item.iconUrl)).into((ImageView) custom.findViewById(R.id.infoIcon));
            }
            final MaterialCheckBox checkbox = custom.findViewById(R.id.checkbox);
            if (item.showCheckbox) {
                checkbox.setVisibility(View.VISIBLE);
            } else {
                checkbox.setVisibility(View.GONE);
            }
            // Checking hides the card at once and stores true; unchecking stores false and shows
            // it again, both without waiting for the dialog to close.
            checkbox.setOnCheckedChangeListener((btn, checked) -> {
                setHidden(checked);
                root.setVisibility(checked ? View.GONE : View.VISIBLE);
            });
            final ThemedDialogBuilder builder = new ThemedDialogBuilder(host.activity);
            final TextView title = custom.findViewById(R.id.title);
            final TextView message = custom.findViewById(R.id.message);
            title.setText(item.title);
            message.setText(item.message);
            final MaterialButton button = custom.findViewById(R.id.button);
            // item.button is dereferenced here and in the button handler, so every item reaching
            // bind needs a non-null button.
            button.setText(item.button.text);

            builder.setCustomTitleView(custom);
            builder.setCancelable(true);
            final AlertDialog dialog = builder.create();
            // The handler dismisses first, then opens the link only when a non-empty URL is set,
            // so a button without a URL just closes the dialog.
            dialog.setOnShowListener(d -> button.setOnClickListener(v -> {
                dialog.dismiss();
                if (null != item.button.url && !item.button.url.isEmpty()) {
                    host.dataStore.openLink(item.button.url);
                }
            }));

            // A transparent window background leaves only the custom layout's own drawing visible.
            if (dialog.getWindow() != null) {
                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            }
            dialog.show();
        });
        return this;
    }

}
