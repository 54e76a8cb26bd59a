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

/**
 * Turns a JSON list of home sections into views appended to the container, in array order. Each
 * model type maps to one view class in createView.
 */
public class SectionRenderer {
    public final Activity activity;
    public final LinearLayout container;
    public final OrderFlow.OrderCallbacks host;
    public WebAppInterface callback;
    /**
     * Cache keys of the cards rendered by renderItems. Stored "card_main_content" entries whose
     * key is not in this list are pruned. The list is never cleared, so keys from earlier calls on
     * the same renderer also survive pruning.
     */
    private final ArrayList cardIds;
    public final AppConfig dataStore;
    public String event_name = "onCreate";

    public SectionRenderer(Activity activity, LinearLayout container, OrderFlow.OrderCallbacks host) {
        this.activity = activity;
        this.container = container;
        this.host = host;
        this.dataStore = AppConfig.getInstance(activity);
        this.cardIds = new ArrayList();
    }

    public void setCallback(WebAppInterface callback) {
        this.callback = callback;
    }

    /**
     * Adds one category view per default category, each with a fixed layout: up to 32 items, 4
     * columns, circle icons, and show-more, title, divider and margin all on. Every entry needs
     * "title" and "contents", or a JSONException ends rendering.
     */
    private void addCategories() throws JSONException {
        JSONArray defaultCategories = this.dataStore.getDefaultCategories();
        for (int i = 0; i < defaultCategories.length(); i++) {
            CategoryView.CategoryModel categoryModel = new CategoryView.CategoryModel();
            categoryModel.title = defaultCategories.getJSONObject(i).getString("title");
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
     * Builds a single configured category. "data" must be present, because get throws when the key
     * is missing. Any value that is not an object falls back to the defaults in the else branch.
     */
    private void addCategory(JSONObject jSONObject) throws JSONException {
        CategoryView.CategoryModel categoryModel = new CategoryView.CategoryModel();
        categoryModel.title = jSONObject.has("title") ? jSONObject.getString("title") : this.activity.getString(R.string.category);
        if (jSONObject.get("data") instanceof JSONObject) {
            JSONObject jSONObject2 = jSONObject.getJSONObject("data");
            // "max_visible" and "circle_icon" are required here. "span_count" defaults to 4, and
            // the three flags below default to true when absent.
            categoryModel.settings.setMaxVisible(jSONObject2.getInt("max_visible"));
            categoryModel.settings.setSpanCount(jSONObject2.has("span_count") ? jSONObject2.getInt("span_count") : 4);
            categoryModel.settings.setCircleIcon(jSONObject2.getBoolean("circle_icon"));
            categoryModel.settings.setUseMargin(!jSONObject2.has("use_margin") || jSONObject2.getBoolean("use_margin"));
            categoryModel.settings.setShowTitle(!jSONObject2.has("show_title") || jSONObject2.getBoolean("show_title"));
            categoryModel.settings.setShowDivider(!jSONObject2.has("show_divider") || jSONObject2.getBoolean("show_divider"));
            if (jSONObject2.has("colors")) {
                JSONObject jSONObject3 = jSONObject2.getJSONObject("colors");
                // A color key that is absent is passed as null rather than a string.
                categoryModel.settings.setBackgroundColor(jSONObject3.has("background") ? jSONObject3.getString("background") : null);
                categoryModel.settings.setBorderColor(jSONObject3.has("border") ? jSONObject3.getString("border") : null);
                categoryModel.settings.setTitleColor(jSONObject3.has("title") ? jSONObject3.getString("title") : null);
                categoryModel.settings.setDividerColor(jSONObject3.has("divider") ? jSONObject3.getString("divider") : null);
                categoryModel.settings.setCategoryColor(jSONObject3.has("category") ? jSONObject3.getString("category") : null);
            }
        } else {
            categoryModel.settings.setMaxVisible(0);
            categoryModel.settings.setSpanCount(4);
            categoryModel.settings.setCircleIcon(true);
            categoryModel.settings.setUseMargin(true);
            categoryModel.settings.setShowTitle(true);
            categoryModel.settings.setShowDivider(true);
        }
        // Show-more is always off for a single category, whatever "data" says.
        categoryModel.settings.setShowMore(false);
        // A missing or empty "contents" fills the category from every stored product. Each product
        // is copied with id, name and price and a blank description, so the stored Product objects
        // are not modified.
        if (!jSONObject.has("contents") || jSONObject.getJSONArray("contents").length() <= 0) {
            categoryModel.moreLink = null;
            Iterator it = this.dataStore.getProducts().iterator();
            while (it.hasNext()) {
                Product product = (Product) it.next();
                Product product2 = new Product();
                product2.setId(product.getId());
                product2.setName(product.getName());
                product2.setPrice(product.getPrice());
                product2.setDescription("");
                categoryModel.items.add(product2);
            }
        } else {
            // "more" is read as a two-element array: the title at index 0 and the url at index 1.
            if (jSONObject.has("more")) {
                categoryModel.moreLink.text = jSONObject.getJSONArray("more").getString(0);
                categoryModel.moreLink.url = jSONObject.getJSONArray("more").getString(1);
            } else {
                categoryModel.moreLink = null;
            }
            // This assigns a new item list; it does not append to the existing one.
            categoryModel.items = Product.fromJsonArray(jSONObject.getJSONArray("contents"));
        }
        addView(categoryModel);
    }

    /**
     * Returns null for any object that is not one of these model types, so the caller can drop it.
     */
    private View createView(Object obj) {
        if (obj instanceof GridSection.GridData) {
            return new GridSection(this, (GridSection.GridData) obj).bind().rootView;
        }
        if (obj instanceof CardSection.CardHeader) {
            return new CardSection(this, (CardSection.CardHeader) obj).bind().rootView;
        }
        if (obj instanceof BannerView.BannerModel) {
            // Banners render through renderWhenLaidOut and web content through load; every other
            // view uses bind.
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
        return null;
    }

    /**
     * Appends to the end of the container. Unrecognised models are silently skipped.
     */
    public void addView(Object obj) {
        View createView = createView(obj);
        if (createView != null) {
            this.container.addView(createView);
        }
    }

    /**
     * Every entry needs an "id". Unknown ids add nothing. A JSONException on any entry aborts the
     * rest of the list and also skips the card-cache pruning at the end.
     */
    public void renderItems(JSONArray jSONArray) throws JSONException {
        View createView;
        for (int i = 0; i < jSONArray.length(); i++) {
            JSONObject jSONObject = jSONArray.getJSONObject(i);
            String string = jSONObject.getString("id");
            switch (string) {
                case "banner":
                    JSONArray jSONArray2 = jSONObject.getJSONArray("data");
                    // A banner with no items adds no view. Each item needs both "image" and "url".
                    if (jSONArray2.length() > 0) {
                        BannerView.BannerModel bannerModel = new BannerView.BannerModel();
                        for (int i2 = 0; i2 < jSONArray2.length(); i2++) {
                            BannerView.BannerModel.BannerItem bannerItem = new BannerView.BannerModel.BannerItem();
                            bannerItem.imageUrl = jSONArray2.getJSONObject(i2).getString("image");
                            bannerItem.linkUrl = jSONArray2.getJSONObject(i2).getString("url");
                            bannerModel.items.add(bannerItem);
                        }
                        bannerModel.settings = BannerView.BannerModel.CarouselSettings.fromJson(
                            jSONObject.has("config") ? jSONObject.getJSONObject("config") : new JSONObject());
                        addView(bannerModel);
                        break;
                    } else {
                        break;
                    }
                // Both ids render the same way. "text" is required, and an empty string adds
                // nothing.
                case "running_text":
                case "text_marquee":
                    if (!jSONObject.getString("text").isEmpty()) {
                        RunningTextView.RunningTextModel runningTextModel = new RunningTextView.RunningTextModel();
                        runningTextModel.html = jSONObject.getString("text");
                        if (jSONObject.has("config")) {
                            if (jSONObject.getJSONObject("config").has("text_color")) {
                                runningTextModel.textColor = jSONObject.getJSONObject("config").getString("text_color");
                            }
                            if (jSONObject.getJSONObject("config").has("background_color")) {
                                runningTextModel.backgroundColor = jSONObject.getJSONObject("config").getString("background_color");
                            }
                        }
                        addView(runningTextModel);
                        break;
                    } else {
                        break;
                    }
                case "card":
                case "media_card":
                    if (jSONObject.has("contents")) {
                        CardSection.CardContents fromJson = CardSection.CardContents.fromJson(jSONObject.getJSONObject("contents"));
                        // Only a card with a non-null cache key is shown. Recording the key keeps
                        // its cached content from being pruned below.
                        String cacheKey = MediaCardHolder.cacheKey(this.dataStore, fromJson);
                        if (cacheKey != null) {
                            this.cardIds.add(cacheKey);
                            addView(fromJson);
                            break;
                        } else {
                            break;
                        }
                    } else {
                        break;
                    }
                case "webview":
                    WebContentView.WebContentModel webContentModel = new WebContentView.WebContentModel();
                    // For webview sections, "data" holds the URL string.
                    webContentModel.url = jSONObject.getString("data");
                    addView(webContentModel);
                    break;
                case "category":
                    // With no "show" flag, the "demo" username gets the default categories and
                    // everyone else gets the configured one. An explicit flag overrides this: true
                    // shows the defaults, false shows the configured category.
                    JSONObject jSONObject2 = (JSONObject) this.dataStore.getConfigValue("xproducts", new JSONObject());
                    if (!jSONObject2.has("show")) {
                        if (this.dataStore.getUsername().equalsIgnoreCase("demo")) {
                            addCategories();
                            break;
                        } else {
                            addCategory(jSONObject);
                            break;
                        }
                    } else if (!jSONObject2.getBoolean("show")) {
                        addCategory(jSONObject);
                        break;
                    } else {
                        addCategories();
                        break;
                    }
                case "product":
                    // Product sections are never shown for the "demo" username. "data" must be an
                    // array of integer product ids.
                    if (!this.dataStore.getUsername().equalsIgnoreCase("demo")) {
                        JSONArray jSONArray3 = jSONObject.getJSONArray("data");
                        if (jSONArray3.length() > 0) {
                            // "orientation" is required. Only "horizontal" gives a row; any other
                            // value gives a vertical section.
                            if (jSONObject.getString("orientation").equals("horizontal")) {
                                ProductRowHolder.ProductRowModel productRowModel = new ProductRowHolder.ProductRowModel();
                                productRowModel.title = jSONObject.getString("title");
                                for (int i3 = 0; i3 < jSONArray3.length(); i3++) {
                                    productRowModel.products.add(i3, Integer.valueOf(jSONArray3.getInt(i3)));
                                }
                                productRowModel.dialogOptions = this.host;
                                createView = new ProductRowHolder(this, productRowModel).bind().root;
                            } else {
                                ProductSectionView.SectionModel sectionModel = new ProductSectionView.SectionModel();
                                sectionModel.title = jSONObject.getString("title");
                                for (int i4 = 0; i4 < jSONArray3.length(); i4++) {
                                    sectionModel.items.add(i4, Integer.valueOf(jSONArray3.getInt(i4)));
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
        // Runs after every section has been added. A missing preference is read as "{}". Only
        // cached card entries rendered by this renderer are kept. If the stored value cannot be
        // processed, the whole preference is removed.
        String string2 = this.dataStore.getPrefs().getString("card_main_content", new JSONObject().toString());
        try {
            JSONObject jSONObject3 = new JSONObject(string2);
            Iterator<String> keys = jSONObject3.keys();
            while (keys.hasNext()) {
                String next = keys.next();
                if (!this.cardIds.contains(next)) {
                    jSONObject3.remove(next);
                }
            }
            this.dataStore.getPrefs().edit()
                .putString("card_main_content", jSONObject3.toString())
                .apply();
        } catch (Exception e) {
            this.dataStore.getPrefs().edit().remove("card_main_content").apply();
        }
    }

    /**
     * Swaps the child at index for a view built from item. If item yields no view, the existing
     * child stays in place.
     */
    public void replaceView(int index, Object item) {
        View createView = createView(item);
        if (createView != null) {
            this.container.removeViewAt(index);
            this.container.addView(createView, index);
        }
    }
}
