/*
 * Holds the parsed top-menu model and binds it to the main_content_top_menu layout. The nested
 * parsers turn JSON into Links, Menu and CardContents, and bind() fills the card from a
 * CardHeader. GridSection reuses Button and Menu. Views are cleared before each refill, so bind()
 * can run again on the same instance without duplicating children.
 */
package app.home.promo;

import agenpulsa.expay.R;

import android.content.res.ColorStateList;
import android.graphics.Color;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import adapters.SectionRenderer;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Home header of the v1 top menu ("top_menu"): a card with a row of links, a divider, a grid of
 * menu entries and an optional flash-info card below. Colours apply only outside dark mode.
 */
public class CardSection {

    /** A caption with a link; an empty url makes it inert. */
    public static class Button {
        public String text = "";
        public String url = "";

        /**
         * Example: ["Top up", "/topup"] gives text "Top up" and url "/topup". A missing url in an
         * array gives "", and a missing first element throws. An object falls back from text to
         * label. Any other value gives an empty button.
         */
        static Button parse(Object value) throws JSONException {
            Button button = new Button();
            if (value instanceof JSONArray) {
                button.text = ((JSONArray) value).getString(0);
                button.url = ((JSONArray) value).optString(1, "");
            } else if (value instanceof JSONObject) {
                button.text = ((JSONObject) value).optString("text", ((JSONObject) value).optString("label", ""));
                button.url = ((JSONObject) value).optString("url", "");
            }
            return button;
        }
    }

    /** The "links" row of the header: [text, url] pairs or {text, url} objects. */
    public static class Links {
        public final ArrayList<Button> items = new ArrayList<>();

        public static class Parser {
            public static Links parse(JSONObject data) throws JSONException {
                Links links = new Links();
                JSONArray array = data.optJSONArray("links");
                if (array != null) {
                    // One bad element throws and aborts the whole parse.
                    for (int i = 0; i < array.length(); i++) links.items.add(Button.parse(array.get(i)));
                }
                return links;
            }
        }
    }

    /** Grid of menu entries, each {icon, text, url, badge}. A value that is not an array gives none. */
    public static class Menu {
        /**
         * Nothing shown here changes this value, so grids built by this parser use four columns.
         */
        public int columns = 4;
        public final ArrayList<Entry> items = new ArrayList<>();

        public static class Entry {
            public String icon = "";
            public String text = "";
            public String url = "";
            public String badge = "";
        }

        public static class Parser {
            public static Menu parse(Object value) throws JSONException {
                Menu menu = new Menu();
                if (value instanceof JSONArray) {
                    JSONArray array = (JSONArray) value;
                    for (int i = 0; i < array.length(); i++) {
                        // A non-object element throws JSONException, and no menu is returned.
                        JSONObject obj = array.getJSONObject(i);
                        Entry entry = new Entry();
                        entry.icon = obj.optString("icon", "");
                        // text falls back to title, then to "".
                        entry.text = obj.optString("text", obj.optString("title", ""));
                        entry.url = obj.optString("url", "");
                        entry.badge = obj.optString("badge", "");
                        menu.items.add(entry);
                    }
                }
                return menu;
            }
        }

        /** Fills the container with rows of columns entries, inflated from menu_item_84. */
        void render(LinearLayout container, SectionRenderer host) {
            container.removeAllViews();
            // An empty menu hides the container entirely.
            container.setVisibility(items.isEmpty() ? View.GONE : View.VISIBLE);
            LinearLayout row = null;
            for (int i = 0; i < items.size(); i++) {
                // A row starts at each multiple of columns; i = 0 always creates one, so row is
                // never null below.
                if (i % columns == 0) {
                    row = new LinearLayout(host.activity);
                    row.setOrientation(LinearLayout.HORIZONTAL);
                    container.addView(row);
                }
                Entry entry = items.get(i);
                View view = View.inflate(host.activity, R.layout.menu_item_84, null);
                ImageView icon = view.findViewById(R.id.image);
                TextView text = view.findViewById(R.id.text);
                TextView badge = view.findViewById(R.id.badge);
                if (!entry.icon.isEmpty()) {
                    // The icon URL passes through appendThemeParam before loading. A placeholder
                    // shows while it loads, and a broken-image drawable on failure.
                    Picasso.get().load(host.dataStore.appendThemeParam(entry.icon)).placeholder(R.drawable.preload_circle)
                            .error(R.drawable.image_broken).into(icon);
                }
                text.setText(entry.text);
                badge.setText(entry.badge);
                badge.setVisibility(entry.badge.isEmpty() ? View.GONE : View.VISIBLE);
                view.setOnClickListener(v -> host.dataStore.openLink(entry.url));
                // Zero width with weight 1 gives every cell in a row an equal share.
                row.addView(view, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
            }
            // The last row keeps its cells the width of a full row's.
            if (row != null) {
                // Example: 6 entries with 4 columns give rows of 4 and 2. The second row gets 2
                // empty spacers, so its cells are a quarter wide, not a half.
                for (int i = row.getChildCount(); i < columns; i++) {
                    row.addView(new View(host.activity), new LinearLayout.LayoutParams(0, 0, 1));
                }
            }
        }
    }

    /**
     * A card of text shown on Home ("card"/"media_card" sections and flash info). key names its
     * hidden flag; without one the flag is keyed by the text.
     */
    public static class CardContents {
        public String key = "";
        public String iconUrl = "";
        public String title = "";
        public String message = "";
        public boolean showCheckbox;
        public Button button = new Button();

        /**
         * show_checkbox defaults to false. Without a button key, the empty default Button stays.
         */
        public static CardContents fromJson(JSONObject json) throws JSONException {
            CardContents contents = new CardContents();
            contents.key = json.optString("key", "");
            contents.iconUrl = json.optString("icon", "");
            contents.title = json.optString("title", "");
            contents.message = json.optString("message", "");
            contents.showCheckbox = json.optBoolean("show_checkbox", false);
            if (json.has("button")) contents.button = Button.parse(json.get("button"));
            return contents;
        }

        public static class Parser {
            public static CardContents parse(JSONObject json) throws JSONException {
                // Only delegates to fromJson.
                return fromJson(json);
            }
        }
    }

    public static class CardHeader {
        public String backgroundColor = "";
        public String dividerColor = "";
        public Links links = new Links();
        public Menu menu = new Menu();
        /**
         * Null means no flash-info card is added.
         */
        public CardContents flashInfo;
        /**
         * Makes the card transparent, but only when no backgroundColor is given.
         */
        public boolean hasBackground;
    }

    public final SectionRenderer host;
    public final CardHeader header;
    public final View rootView;
    private final MaterialCardView card;
    private final LinearLayout links, menu, flashInfo;
    private final View divider;

    public CardSection(SectionRenderer host, CardHeader header) {
        this.host = host;
        this.header = header;
        rootView = View.inflate(host.activity, R.layout.main_content_top_menu, null);
        card = rootView.findViewById(R.id.materialCardView);
        links = rootView.findViewById(R.id.links);
        divider = rootView.findViewById(R.id.divider);
        menu = rootView.findViewById(R.id.menu);
        flashInfo = rootView.findViewById(R.id.flashInfo);
    }

    public CardSection bind() {
        // In dark mode the layout's own colours stay, and both colour strings are ignored.
        if (!host.dataStore.isDarkMode()) {
            if (!header.backgroundColor.isEmpty()) {
                // A malformed colour string makes Color.parseColor throw IllegalArgumentException,
                // which ends the bind.
                card.setCardBackgroundColor(ColorStateList.valueOf(Color.parseColor(header.backgroundColor)));
            } else if (header.hasBackground) {
                card.setCardBackgroundColor(Color.TRANSPARENT);
            }
            if (!header.dividerColor.isEmpty()) {
                divider.setBackgroundColor(Color.parseColor(header.dividerColor));
            }
        }

        // Clearing first keeps a repeated bind from duplicating the link buttons.
        links.removeAllViews();
        for (Button link : header.links.items) {
            MaterialButton button = (MaterialButton) View.inflate(host.activity, R.layout.main_content_top_menu_link, null);
            button.setText(link.text);
            button.setOnClickListener(v -> host.dataStore.openLink(link.url));
            links.addView(button, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        }
        links.setVisibility(header.links.items.isEmpty() ? View.GONE : View.VISIBLE);
        // The divider only separates, so it shows only when there are both links and menu entries.
        divider.setVisibility(header.links.items.isEmpty() || header.menu.items.isEmpty() ? View.GONE : View.VISIBLE);

        header.menu.render(menu, host);

        flashInfo.removeAllViews();
        if (header.flashInfo != null) {
            // The flash info is built and bound by MediaCardHolder, and its root is added to the
            // cleared container.
            flashInfo.addView(new MediaCardHolder(host, header.flashInfo).bind().root);
        }
        return this;
    }
}
