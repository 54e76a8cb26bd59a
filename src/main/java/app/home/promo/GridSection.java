/*
 * Binds a GridData model to the main_content_top_menu_v2 layout in one bind() pass. Icons go
 * through loadIcon, which hides views that have no URL. Taps go to dataStore.openLink with the
 * item's url. The grid reuses CardSection.Menu's rendering. Each optional part is made visible or
 * gone on every bind, so the view follows the current data.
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

/**
 * Home header of the v2 top menu ("top_menu_v2"): icon, two lines of text (e.g. balance), a
 * button, an optional image button on the right, an optional two-item headline menu, a grid of
 * menu entries and an optional flash-info card. A null button, rightImageButton, headlineMenu or
 * flashInfo hides that part.
 */
public class GridSection {

    public static class ImageButton {
        public String src = "";
        public String url = "";
    }

    public static class HeadlineItem {
        public String title = "";
        public String value = "";
        public String url = "";
    }

    public static class HeadlineMenu {
        public String bgColor = "";
        public HeadlineItem first = new HeadlineItem();
        public HeadlineItem second = new HeadlineItem();
    }

    public static class FlashInfo {
        public String icon = "";
        public String title = "";
        public String message = "";
        public CardSection.Button button = new CardSection.Button();
    }

    public static class GridData {
        public boolean hasBackground;
        public String icon = "";
        public String title = "";
        public String subtitle = "";
        public CardSection.Button button = new CardSection.Button();
        /**
         * These defaults are non-null, so each optional part shows unless the parser sets it to
         * null.
         */
        public ImageButton rightImageButton = new ImageButton();
        public HeadlineMenu headlineMenu = new HeadlineMenu();
        public CardSection.Menu menu = new CardSection.Menu();
        public FlashInfo flashInfo = new FlashInfo();
    }

    public final SectionRenderer host;
    public final GridData data;
    public final View rootView;

    public GridSection(SectionRenderer host, GridData data) {
        this.host = host;
        this.data = data;
        rootView = View.inflate(host.activity, R.layout.main_content_top_menu_v2, null);
    }

    /**
     * A null or empty URL hides the view. Otherwise the themed URL loads, with a broken-image
     * drawable on failure and no placeholder.
     */
    private void loadIcon(ImageView view, String url) {
        if (url != null && !url.isEmpty()) {
            Picasso.get().load(host.dataStore.appendThemeParam(url)).error(R.drawable.image_broken).into(view);
            view.setVisibility(View.VISIBLE);
        } else {
            view.setVisibility(View.GONE);
        }
    }

    private void bindHeadline(View view, TextView title, TextView value, HeadlineItem item) {
        title.setText(item.title);
        value.setText(item.value);
        view.setOnClickListener(v -> host.dataStore.openLink(item.url));
    }

    public GridSection bind() {
        MaterialCardView card = rootView.findViewById(R.id.materialCardView);
        // Only transparency is applied here. This section has no background colour field.
        if (data.hasBackground) card.setCardBackgroundColor(Color.TRANSPARENT);

        // An empty icon hides the icon view, and the title and subtitle are set even when empty.
        loadIcon(rootView.findViewById(R.id.icon), data.icon);
        ((TextView) rootView.findViewById(R.id.title)).setText(data.title);
        ((TextView) rootView.findViewById(R.id.subtitle)).setText(data.subtitle);

        MaterialButton button = rootView.findViewById(R.id.button);
        if (data.button != null) {
            button.setText(data.button.text);
            // The URL is read when tapped, so it uses data.button as it stands at that moment.
            button.setOnClickListener(v -> host.dataStore.openLink(data.button.url));
            button.setVisibility(View.VISIBLE);
        } else {
            button.setVisibility(View.GONE);
        }

        ImageView rightButton = rootView.findViewById(R.id.rightImageButton);
        if (data.rightImageButton != null) {
            // An empty src hides the image, and the listener set below then cannot be reached.
            loadIcon(rightButton, data.rightImageButton.src);
            rightButton.setOnClickListener(v -> host.dataStore.openLink(data.rightImageButton.url));
        } else {
            rightButton.setVisibility(View.GONE);
        }

        View headline = rootView.findViewById(R.id.headlineMenu);
        if (data.headlineMenu != null) {
            // The tint applies only outside dark mode and only when a colour is given. A malformed
            // colour throws from Color.parseColor.
            if (!data.headlineMenu.bgColor.isEmpty() && !host.dataStore.isDarkMode()) {
                headline.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor(data.headlineMenu.bgColor)));
            }
            // Both slots are always bound. An unset item shows empty text and opens its empty url.
            bindHeadline(rootView.findViewById(R.id.headline1), rootView.findViewById(R.id.headline1Title),
                    rootView.findViewById(R.id.headline1Value), data.headlineMenu.first);
            bindHeadline(rootView.findViewById(R.id.headline2), rootView.findViewById(R.id.headline2Title),
                    rootView.findViewById(R.id.headline2Value), data.headlineMenu.second);
            headline.setVisibility(View.VISIBLE);
        } else {
            headline.setVisibility(View.GONE);
        }

        // Same renderer as the v1 header: rows of menu.columns cells, hidden when empty.
        data.menu.render(rootView.findViewById(R.id.menu), host);

        View flash = rootView.findViewById(R.id.flashInfo);
        if (data.flashInfo != null) {
            loadIcon(rootView.findViewById(R.id.flashIcon), data.flashInfo.icon);
            ((TextView) rootView.findViewById(R.id.flashTitle)).setText(data.flashInfo.title);
            ((TextView) rootView.findViewById(R.id.flashMessage)).setText(data.flashInfo.message);
            MaterialButton flashButton = rootView.findViewById(R.id.flashButton);
            flashButton.setText(data.flashInfo.button.text);
            // The flash button shows only when its text is non-empty. Its url is not checked.
            flashButton.setVisibility(data.flashInfo.button.text.isEmpty() ? View.GONE : View.VISIBLE);
            flashButton.setOnClickListener(v -> host.dataStore.openLink(data.flashInfo.button.url));
            flash.setVisibility(View.VISIBLE);
        } else {
            flash.setVisibility(View.GONE);
        }
        return this;
    }
}
