/*
 * Builds a home-screen banner carousel from a BannerModel. Either constructor inflates the banner
 * layout and finds the container and CarouselView. renderWhenLaidOut then waits for the
 * container's first non-zero width and configures the carousel with it. CarouselSettings.fromJson
 * turns a JSON object into display settings, filling in defaults for absent keys. Each page loads
 * its BannerItem image with Picasso and opens the item's link on tap. The layout listener only
 * fires once rootView sits in a hierarchy that gets laid out.
 */
package app.home.promo;

import agenpulsa.expay.R;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;

import adapters.SectionRenderer;

import app.account.AppConfig;

import carousel.CarouselAlignment;
import carousel.IndicatorAnimation;

import com.google.android.material.card.MaterialCardView;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import com.w38s.carouselview.CarouselView;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class BannerView {

    public static class BannerModel {

        /**
         * One banner page. linkUrl must be non-null, since the page binder calls isEmpty on it.
         */
        public static class BannerItem {

            public String imageUrl;
            public String linkUrl;

        }

        /**
         * Display options read by setupCarousel. width and height are multiplied by the integer
         * density factor before use.
         */
        public static class CarouselSettings {

            public boolean autoPlay;
            public boolean hideIndicator;
            public int width;
            public int height;
            public String offsetType;
            public int currentItem;
            public boolean scaleOnScroll;

            /**
             * Every key is optional: offset_type defaults to "left", width to 1200, height to 400,
             * current_item to 0, and the booleans to false. A key that is present but of the wrong
             * type throws JSONException.
             */
            public static CarouselSettings fromJson(JSONObject jsonObject) throws JSONException {
                CarouselSettings settings = new CarouselSettings();
                settings.offsetType = jsonObject.has("offset_type") ? jsonObject.getString("offset_type") : "left";
                settings.scaleOnScroll = jsonObject.has("scale_on_scroll") && jsonObject.getBoolean("scale_on_scroll");
                settings.autoPlay = jsonObject.has("auto_play") && jsonObject.getBoolean("auto_play");

                // hide_indicator takes precedence over show_indicator. For example,
                // {"show_indicator": false} gives hideIndicator true, and with neither key the
                // indicator stays visible.
                if (jsonObject.has("hide_indicator")) {
                    settings.hideIndicator = jsonObject.getBoolean("hide_indicator");
                } else if (jsonObject.has("show_indicator")) {
                    settings.hideIndicator = !jsonObject.getBoolean("show_indicator");
                } else {
                    settings.hideIndicator = false;
                }

                settings.currentItem = jsonObject.has("current_item") ? jsonObject.getInt("current_item") : 0;
                settings.width = jsonObject.has("width") ? jsonObject.getInt("width") : 1200;
                settings.height = jsonObject.has("height") ? jsonObject.getInt("height") : 400;

                return settings;
            }

        }

        /**
         * Raw list. setupCarousel casts each element to BannerItem, so any other type fails with
         * ClassCastException when its page binds.
         */
        public ArrayList items = new ArrayList();
        public CarouselSettings settings = new CarouselSettings();

    }

    public final BannerModel model;
    /**
     * Stays null when the Activity constructor is used.
     */
    public SectionRenderer host;
    public final Activity context;
    public final View rootView;

    public final View container;
    public final CarouselView carousel;

    /**
     * Scales only the alpha channel and leaves RGB unchanged. For example, an opaque color (alpha
     * 255) with 0.5 gives round(127.5) = 128.
     */
    private static int withAlpha(int color, float alpha) {
        int a = Math.round(Color.alpha(color) * alpha);
        int r = Color.red(color);
        int g = Color.green(color);
        int b = Color.blue(color);
        return Color.argb(a, r, g, b);
    }

    /**
     * Standalone constructor for use without a SectionRenderer. The inflated views are the same as
     * in the other constructor.
     */
    public BannerView(Activity context, BannerModel model) {
        this.context = context;
        this.model = model;

        rootView = View.inflate(context, R.layout.main_content_banner, null);
        container = rootView.findViewById(R.id.frameLayout);
        carousel = rootView.findViewById(R.id.carouselView);
    }

    public BannerView(SectionRenderer host, BannerModel model) {
        this.host = host;
        this.context = host.activity;
        this.model = model;

        rootView = View.inflate(context, R.layout.main_content_banner, null);
        container = rootView.findViewById(R.id.frameLayout);
        carousel = rootView.findViewById(R.id.carouselView);
    }

    /**
     * Computes the page size from the settings, clamps it to the measured container width, and
     * configures the carousel. It then binds each page lazily through the view listener.
     */
    private void setupCarousel(int width) {

        // The density is truncated to an int. For example, 2.75 becomes 2, so the default 1200x400
        // becomes 2400x800.
        int factor = (int) context.getResources().getDisplayMetrics().density;
        int w = model.settings.width * factor;
        int h = model.settings.height * factor;
        int imageWidth = width;

        CarouselAlignment alignment;
        // Uses START only when scaling is off and offset_type is exactly "left". Every other
        // combination centers the pages.
        if (model.settings.scaleOnScroll || !model.settings.offsetType.equals("left")) {
            alignment = CarouselAlignment.CENTER;
        } else {
            alignment = CarouselAlignment.START;
        }

        // Oversized pages are clamped to the container width at a fixed 3:1 ratio. For example, a
        // 1080-wide container with w 2400 gives 1080x360, whatever height was configured.
        if (w > imageWidth) {
            h = imageWidth / 3;
            w = imageWidth;
        }

        // At most five pages are shown. Positions given to the listener therefore stay below both
        // 5 and the item count, so items.get never goes out of range.
        carousel.setSize(Math.min(model.items.size(), 5));
        carousel.setResource(R.layout.center_carousel_item);
        carousel.setIndicatorUnselectedColor(withAlpha(context.getResources().getColor(R.color.colorPrimary), 0.5f));
        carousel.setIndicatorAnimationType(IndicatorAnimation.THIN_WORM);
        carousel.setCarouselOffset(alignment);
        carousel.setSpacing(0);
        carousel.setAutoPlay(model.settings.autoPlay);
        carousel.hideIndicator(model.settings.hideIndicator);
        carousel.enableSnapping(true);
        carousel.setScaleOnScroll(model.settings.scaleOnScroll);

        // The lambda needs effectively final copies of these reassigned locals.
        CarouselAlignment finalAlignment = alignment;
        int finalW = w;
        int finalH = h;
        carousel.setCarouselViewListener((view, position) -> {
            MaterialCardView materialCardView = view.findViewById(R.id.materialCardView);
            ImageView imageView = view.findViewById(R.id.imageView);

            LinearLayout.LayoutParams rl = (LinearLayout.LayoutParams) materialCardView.getLayoutParams();
            rl.width = finalW;
            rl.height = finalH;

            // The card's original start and end margins are cached in its tag on the first bind.
            // Recycled views then start from these originals rather than from margins already
            // doubled for another position.
            int[] baseMargins = (int[]) materialCardView.getTag(R.id.materialCardView);
            if (baseMargins == null) {
                baseMargins = new int[]{rl.getMarginStart(), rl.getMarginEnd()};
                materialCardView.setTag(R.id.materialCardView, baseMargins);
            }

            // With scale-on-scroll, pages have no side margins. Centered pages without scaling
            // keep whatever margins the layout gives them.
            if (model.settings.scaleOnScroll) {
                // disable margin
                rl.leftMargin = 0;
                rl.rightMargin = 0;
            } else if (finalAlignment == CarouselAlignment.START) {
                // In START alignment the first page gets twice the base start margin and the last
                // page twice the base end margin. For example, a base of 8 becomes 16 on those
                // outer edges.
                rl.leftMargin = position == 0 ? baseMargins[0] * 2 : baseMargins[0];
                rl.rightMargin = position == model.items.size() - 1 ? baseMargins[1] * 2 : baseMargins[1];
            }

            // AppConfig adds a theme parameter to the image URL. A failed load shows the
            // broken-image drawable instead.
            RequestCreator creator = Picasso.get().load(AppConfig.getInstance(context).appendThemeParam(((BannerModel.BannerItem) model.items.get(position)).imageUrl));
            creator.error(R.drawable.image_broken);
            creator.into(imageView);

            // An empty link clears the listener, so a recycled card does not keep the click target
            // of an earlier position.
            if (!((BannerModel.BannerItem) model.items.get(position)).linkUrl.isEmpty()) {
                materialCardView.setOnClickListener(v -> AppConfig.getInstance(context).openLink(((BannerModel.BannerItem) model.items.get(position)).linkUrl));
            } else {
                materialCardView.setOnClickListener(null);
            }
        });

        carousel.setVisibility(View.VISIBLE);
        carousel.show();
        // current_item is one-based: 3 selects index 2, while 0 or any negative value selects the
        // first page.
        carousel.setCurrentItem(model.settings.currentItem > 0 ? (model.settings.currentItem - 1) : 0);
    }

    /**
     * Registers a one-shot global layout listener and returns this for chaining. The first pass
     * with a non-zero width removes the listener before calling setupCarousel, so setup runs only
     * once; the container is then set to GONE.
     */
    public BannerView renderWhenLaidOut() {

        container.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Passes that report zero width are ignored, and the listener stays registered for
                // the next pass.
                if (container.getWidth() != 0) {
                    container.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    setupCarousel(container.getWidth());
                    container.setVisibility(View.GONE);
                }
            }
        });

        // Asks for a layout pass so the listener gets a chance to run.
        container.requestLayout();

        return this;
    }

}
