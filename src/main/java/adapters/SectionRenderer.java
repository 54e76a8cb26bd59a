/*
 * Builds a home screen from a JSON array of section descriptors by appending one view per
 * recognised section to a LinearLayout. renderItems picks a model type from each section's "id",
 * fills it from the JSON and the AppConfig store, and hands it to addView, which uses createView
 * to map the model class to its view holder. Every holder is constructed with this renderer, so it
 * can reach the activity, container, host, callback and dataStore fields. After all sections are
 * handled, cached card content in shared preferences is pruned to the card keys recorded during
 * that pass.
 */
package adapters;

import agenpulsa.expay.R;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

import app.account.AppConfig;
import app.account.Product;

import app.dialog.OrderFlow;

import app.home.promo.BannerView;
import app.home.promo.CardSection;
import app.home.promo.CategoryView;
import app.home.promo.GridSection;
import app.home.promo.MediaCardHolder;
import app.home.promo.ProductRowHolder;
import app.home.promo.ProductSectionView;
import app.home.promo.RunningTextView;
import app.home.promo.SliderSection;
import app.home.promo.WebContentView;

import app.ui2.WebAppInterface;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SectionRenderer {
    public final Activity activity;
    public final LinearLayout container;
    public final OrderFlow.OrderCallbacks host;
    public WebAppInterface callback;
    /**
     * Cache keys of the media cards rendered by renderItems. Keys are added here and never
     * removed, so a second renderItems call on the same instance still keeps the first call's
     * cards when pruning.
     */
    private final ArrayList cardIds;
    public final AppConfig dataStore;
    public String event_name = "onCreate";

    public SectionRenderer(Activity activity, LinearLayout container, OrderFlow.OrderCallbacks host) {
        this.activity = activity;
        this.container = container;
        this.host = host;
        // The AppConfig instance is fetched once and shared by every section built through this
        // renderer.
        this.dataStore = AppConfig.getInstance(activity);
        this.cardIds = new ArrayList();
    }

    public void setCallback(WebAppInterface callback) {
        this.callback = callback;
    }

    /**
     * Adds one category view per entry of the stored default categories, all with the same fixed
     * layout: at most 32 items in 4 columns, circle icons, and show-more, title and divider turned
     * on. An entry without "title" or "contents" throws JSONException, and that exception
     * propagates out of renderItems.
     */
    private void addCategories() throws JSONException {
        JSONArray defaultCategories = this.dataStore.getDefaultCategories();
        for (int i = 0; i < defaultCategories.length(); i++) {
            CategoryView.CategoryModel categoryModel = new CategoryView.CategoryModel();
            categoryModel.title = defaultCategories.getJSONObject(i).getString("title");
            // Default categories never get a "more" link.
            categoryModel.moreLink = null;
            categoryModel.items = Product.fromJsonArray(defaultCategories.getJSONObject(i).getJSONArray("contents"));
            categoryModel.settings = new Product.CategorySectionItem()
                .setMaxVisible(32)
                .setSpanCount(4)
                .setCircleIcon(true)
                .setShowMore(true)
                .setShowTitle(true)
                .setShowDivider(true)
                .setUseMargin(true);
            addView(categoryModel);
        }
    }

    /**
     * Builds a single category view from one section. Settings come from the section's "data"
     * object, and items come from "contents" or, when that is missing or empty, from the stored
     * product list.
     */
    private void addCategory(JSONObject section) throws JSONException {
        CategoryView.CategoryModel categoryModel = new CategoryView.CategoryModel();
        // If the section has no "title", the localized category string resource is used instead.
        categoryModel.title = section.has("title") ? section.getString("title") : this.activity.getString(R.string.category);
        // section.get throws when "data" is absent. Any non-object value, such as a string,
        // selects the defaults in the else branch.
        if (section.get("data") instanceof JSONObject) {
            JSONObject data = section.getJSONObject("data");
            // "max_visible" and "circle_icon" are required inside the data object, while
            // "span_count" falls back to 4.
            categoryModel.settings.setMaxVisible(data.getInt("max_visible"));
            categoryModel.settings.setSpanCount(data.has("span_count") ? data.getInt("span_count") : 4);
            categoryModel.settings.setCircleIcon(data.getBoolean("circle_icon"));
            // A missing flag counts as true. For example, a data object without "use_margin" gives
            // margins, while "use_margin": false turns them off.
            categoryModel.settings.setUseMargin(!data.has("use_margin") || data.getBoolean("use_margin"));
            categoryModel.settings.setShowTitle(!data.has("show_title") || data.getBoolean("show_title"));
            categoryModel.settings.setShowDivider(!data.has("show_divider") || data.getBoolean("show_divider"));
            if (data.has("colors")) {
                JSONObject colors = data.getJSONObject("colors");
                // Only "background", "border", "title", "divider" and "category" are read. Each
                // one that is absent is set to null.
                categoryModel.settings.setBackgroundColor(colors.has("background") ? colors.getString("background") : null);
                categoryModel.settings.setBorderColor(colors.has("border") ? colors.getString("border") : null);
                categoryModel.settings.setTitleColor(colors.has("title") ? colors.getString("title") : null);
                categoryModel.settings.setDividerColor(colors.has("divider") ? colors.getString("divider") : null);
                categoryModel.settings.setCategoryColor(colors.has("category") ? colors.getString("category") : null);
            }
        } else {
            categoryModel.settings.setMaxVisible(0);
            categoryModel.settings.setSpanCount(4);
            categoryModel.settings.setCircleIcon(true);
            categoryModel.settings.setUseMargin(true);
            categoryModel.settings.setShowTitle(true);
            categoryModel.settings.setShowDivider(true);
        }
        // Show-more is always off for configured categories, unlike the default categories built
        // by addCategories.
        categoryModel.settings.setShowMore(false);
        if (!section.has("contents") || section.getJSONArray("contents").length() <= 0) {
            categoryModel.moreLink = null;
            // The fallback items are copies that carry only id, name and price, each with an empty
            // description.
            Iterator it = this.dataStore.getProducts().iterator();
            while (it.hasNext()) {
                Product product = (Product) it.next();
                Product copy = new Product();
                copy.setId(product.getId());
                copy.setName(product.getName());
                copy.setPrice(product.getPrice());
                copy.setDescription("");
                categoryModel.items.add(copy);
            }
        } else {
            if (section.has("more")) {
                // "more" is read as a two-element array: index 0 is the link text and index 1 is
                // the URL.
                categoryModel.moreLink.text = section.getJSONArray("more").getString(0);
                categoryModel.moreLink.url = section.getJSONArray("more").getString(1);
            } else {
                categoryModel.moreLink = null;
            }
            categoryModel.items = Product.fromJsonArray(section.getJSONArray("contents"));
        }
        addView(categoryModel);
    }

    /**
     * Checks the model's class against each known type in turn and returns the root view of the
     * first matching holder. Banners are rendered once laid out, and web content is loaded instead
     * of bound.
     */
    private View createView(Object obj) {
        if (obj instanceof GridSection.GridData) {
            return new GridSection(this, (GridSection.GridData) obj).bind().rootView;
        }
        if (obj instanceof CardSection.CardHeader) {
            return new CardSection(this, (CardSection.CardHeader) obj).bind().rootView;
        }
        if (obj instanceof BannerView.BannerModel) {
            return new BannerView(this, (BannerView.BannerModel) obj).renderWhenLaidOut().rootView;
        }
        if (obj instanceof RunningTextView.RunningTextModel) {
            return new RunningTextView(this, (RunningTextView.RunningTextModel) obj).bind().rootView;
        }
        if (obj instanceof CardSection.CardContents) {
            return new MediaCardHolder(this, (CardSection.CardContents) obj).bind().root;
        }
        if (obj instanceof WebContentView.WebContentModel) {
            return new WebContentView(this, (WebContentView.WebContentModel) obj).load().rootView;
        }
        if (obj instanceof ProductSectionView.SectionModel) {
            return new ProductSectionView(this, (ProductSectionView.SectionModel) obj).bind().view;
        }
        if (obj instanceof ProductRowHolder.ProductRowModel) {
            return new ProductRowHolder(this, (ProductRowHolder.ProductRowModel) obj).bind().root;
        }
        if (obj instanceof CategoryView.CategoryModel) {
            return new CategoryView(this, (CategoryView.CategoryModel) obj).bind().rootView;
        }
        if (obj instanceof SliderSection.SliderData) {
            return new SliderSection(this, (SliderSection.SliderData) obj).bind().rootView;
        }
        // Unknown model types produce no view, so addView and replaceView silently ignore them.
        return null;
    }

    /**
     * Appends to the end of the container, so the order of calls sets the on-screen order of
     * sections.
     */
    public void addView(Object obj) {
        View createView = createView(obj);
        if (createView != null) {
            this.container.addView(createView);
        }
    }

    /**
     * Each section must have an "id". An unknown id is skipped, but any JSONException from a
     * malformed section stops the remaining sections and the card-cache pruning below.
     */
    public void renderItems(JSONArray sections) throws JSONException {
        View createView;
        for (int i = 0; i < sections.length(); i++) {
            JSONObject section = sections.getJSONObject(i);
            String id = section.getString("id");
            switch (id) {
                case "banner":
                    JSONArray banners = section.getJSONArray("data");
                    // An empty banner list adds nothing.
                    if (banners.length() > 0) {
                        BannerView.BannerModel bannerModel = new BannerView.BannerModel();
                        for (int j = 0; j < banners.length(); j++) {
                            BannerView.BannerModel.BannerItem bannerItem = new BannerView.BannerModel.BannerItem();
                            bannerItem.imageUrl = banners.getJSONObject(j).getString("image");
                            bannerItem.linkUrl = banners.getJSONObject(j).getString("url");
                            bannerModel.items.add(bannerItem);
                        }
                        // A section without "config" passes an empty object, so fromJson supplies
                        // every carousel setting.
                        bannerModel.settings = BannerView.BannerModel.CarouselSettings.fromJson(
                            section.has("config") ? section.getJSONObject("config") : new JSONObject());
                        addView(bannerModel);
                        break;
                    } else {
                        break;
                    }
                // Both ids render the same marquee model.
                case "running_text":
                case "text_marquee":
                    // "text" is required, and an empty string skips the section. Text and
                    // background colors are set only when present in "config".
                    if (!section.getString("text").isEmpty()) {
                        RunningTextView.RunningTextModel runningTextModel = new RunningTextView.RunningTextModel();
                        runningTextModel.html = section.getString("text");
                        if (section.has("config")) {
                            if (section.getJSONObject("config").has("text_color")) {
                                runningTextModel.textColor = section.getJSONObject("config").getString("text_color");
                            }
                            if (section.getJSONObject("config").has("background_color")) {
                                runningTextModel.backgroundColor = section.getJSONObject("config").getString("background_color");
                            }
                        }
                        addView(runningTextModel);
                        break;
                    } else {
                        break;
                    }
                case "card":
                case "media_card":
                    // Cards without "contents" are skipped.
                    if (section.has("contents")) {
                        CardSection.CardContents contents = CardSection.CardContents.fromJson(section.getJSONObject("contents"));
                        String cacheKey = MediaCardHolder.cacheKey(this.dataStore, contents);
                        // A card with no cache key is neither shown nor recorded, so its stored
                        // entry is pruned after the loop.
                        if (cacheKey != null) {
                            this.cardIds.add(cacheKey);
                            addView(contents);
                            break;
                        } else {
                            break;
                        }
                    } else {
                        break;
                    }
                case "webview":
                    WebContentView.WebContentModel webContentModel = new WebContentView.WebContentModel();
                    // For web sections, "data" holds the URL string.
                    webContentModel.url = section.getString("data");
                    addView(webContentModel);
                    break;
                case "category":
                    // Chooses between default and configured categories. With no "show" key, the
                    // user "demo" gets defaults and every other user gets the section. With show
                    // false, the section is used. With show true, defaults are used.
                    JSONObject xproducts = (JSONObject) this.dataStore.getConfigValue("xproducts", new JSONObject());
                    if (!xproducts.has("show")) {
                        if (this.dataStore.getUsername().equalsIgnoreCase("demo")) {
                            addCategories();
                            break;
                        } else {
                            addCategory(section);
                            break;
                        }
                    } else if (!xproducts.getBoolean("show")) {
                        addCategory(section);
                        break;
                    } else {
                        addCategories();
                        break;
                    }
                case "product":
                    // Product sections are skipped entirely for the user "demo", and so are
                    // sections with an empty id list.
                    if (!this.dataStore.getUsername().equalsIgnoreCase("demo")) {
                        JSONArray productIds = section.getJSONArray("data");
                        if (productIds.length() > 0) {
                            // "orientation" is required. Only "horizontal" gives a scrolling row,
                            // and any other value gives a vertical section.
                            if (section.getString("orientation").equals("horizontal")) {
                                ProductRowHolder.ProductRowModel productRowModel = new ProductRowHolder.ProductRowModel();
                                productRowModel.title = section.getString("title");
                                for (int j = 0; j < productIds.length(); j++) {
                                    // Product ids are copied in order, as boxed integers.
                                    productRowModel.products.add(j, Integer.valueOf(productIds.getInt(j)));
                                }
                                productRowModel.dialogOptions = this.host;
                                // The view is built directly rather than through addView, after
                                // the host callbacks are attached to the model.
                                createView = new ProductRowHolder(this, productRowModel).bind().root;
                            } else {
                                ProductSectionView.SectionModel sectionModel = new ProductSectionView.SectionModel();
                                sectionModel.title = section.getString("title");
                                for (int j = 0; j < productIds.length(); j++) {
                                    sectionModel.items.add(j, Integer.valueOf(productIds.getInt(j)));
                                }
                                sectionModel.callbacks = this.host;
                                createView = new ProductSectionView(this, sectionModel).bind().view;
                            }
                            if (createView != null) {
                                this.container.addView(createView);
                                break;
                            }
                        }
                    }
                    break;
            }
        }
        // A missing preference is treated as an empty JSON object, so nothing is pruned.
        String storedJson = this.dataStore.getPrefs().getString("card_main_content", new JSONObject().toString());
        try {
            JSONObject storedCards = new JSONObject(storedJson);
            Iterator<String> keys = storedCards.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                // Drops cached cards not rendered in this pass. For example, a stored object with
                // keys a and b after rendering only a keeps just a.
                if (!this.cardIds.contains(key)) {
                    storedCards.remove(key);
                }
            }
            this.dataStore.getPrefs().edit()
                .putString("card_main_content", storedCards.toString())
                .apply();
        } catch (Exception e) {
            // Any failure, such as unparsable stored JSON, removes the whole cached entry instead
            // of leaving it partly pruned.
            this.dataStore.getPrefs().edit().remove("card_main_content").apply();
        }
    }

    /**
     * Swaps the child at index for a view built from item. The index must be a valid child
     * position, and if item maps to no view, the old child stays in place.
     */
    public void replaceView(int index, Object item) {
        View createView = createView(item);
        if (createView != null) {
            this.container.removeViewAt(index);
            this.container.addView(createView, index);
        }
    }
}
