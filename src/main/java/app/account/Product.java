/*
 * Builds a product or menu entry from server JSON. fromJson takes each display field from the
 * first present, non-null key among its aliases, keeps the options object as text, and recurses
 * through fromJsonArray into items (or contents), categories and grid_categories, so one call
 * returns a whole tree of entries. fromJson does not read the order-form fields; they are filled
 * through setters and otherwise keep their defaults. CategorySectionItem is a separate holder for
 * the look of a home-page category block.
 */
package app.account;

import agenpulsa.expay.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * A product (order category such as "pulsa", from the server's "products" list: id, name, image,
 * payments, labels {provider, voucher, phone_number, customer_id}, input_types {phone_number,
 * customer_id}, use_phone_number, replace628, show_*_buttons) and, read by {@link #fromJson}, a
 * menu entry that points at one (id, name/title/text/label, image/icon, url/link, badge,
 * subtitle/summary, text_color, background_color, nested items/contents, categories,
 * grid_categories, options). The screens read the same values under several names.
 */
public class Product implements Serializable {
    private static final long serialVersionUID = 1L;

    private String id = "";
    private String name = "";
    private String image = "";
    private String subtitle = "";
    private String description = "";
    private String link = "";
    private String badge = "";
    private String textColor = "";
    private String backgroundColor = "";
    /**
     * "{}" makes getOption yield an empty object when the entry had no options.
     */
    private String options = "{}";
    private int price;
    private String providerLabel;
    private String voucherLabel;
    private String phoneNumberLabel;
    private String customerIdLabel;
    private String phoneNumberInputType;
    private String customerIdInputType;
    /**
     * These four flags start true, so a product built only by fromJson reads as showing the phone
     * field, both button rows and 628 replacement.
     */
    private boolean usePhoneNumber = true;
    private boolean replace628 = true;
    private boolean showCustomerIdButtons = true;
    private boolean showPhoneNumberButtons = true;
    private ArrayList payments;
    private ArrayList<Product> items = new ArrayList<>();
    private ArrayList<Product> categories = new ArrayList<>();
    private ArrayList<Product> gridCategories = new ArrayList<>();

    public static Product fromJson(JSONObject json) {
        Product p = new Product();
        // optString gives "" when id is absent and turns a number into text, so 12 becomes "12".
        p.id = json.optString("id");
        // With {"title":"Pulsa","label":"X"}, name is "Pulsa" because title comes before label in
        // the list.
        p.name = firstOf(json, "name", "title", "text", "label");
        p.image = firstOf(json, "image", "icon");
        p.subtitle = firstOf(json, "subtitle", "summary");
        p.description = json.optString("description");
        p.link = firstOf(json, "url", "link");
        p.badge = json.optString("badge");
        p.textColor = json.optString("text_color");
        p.backgroundColor = json.optString("background_color");
        // optInt gives 0 when price is absent or not numeric.
        p.price = json.optInt("price");
        JSONObject options = json.optJSONObject("options");
        // Only an object value is kept. Any other value leaves the "{}" default in place.
        if (options != null) p.options = options.toString();
        JSONArray items = json.optJSONArray("items");
        // contents is consulted only when items is absent or not an array. When both are missing,
        // the result is an empty list, never null.
        p.items = fromJsonArray(items != null ? items : json.optJSONArray("contents"));
        p.categories = fromJsonArray(json.optJSONArray("categories"));
        p.gridCategories = fromJsonArray(json.optJSONArray("grid_categories"));
        return p;
    }

    public static ArrayList<Product> fromJsonArray(JSONArray array) {
        ArrayList<Product> list = new ArrayList<>();
        // A null array gives an empty list, so every list field built here is non-null.
        if (array == null) return list;
        for (int i = 0; i < array.length(); i++) {
            JSONObject o = array.optJSONObject(i);
            // Non-object entries are skipped, so the result may be shorter than the array.
            if (o != null) list.add(fromJson(o));
        }
        return list;
    }

    private static String firstOf(JSONObject json, String... keys) {
        for (String key : keys) {
            // A key whose value is JSON null is skipped, so {"name":null,"title":"A"} gives "A".
            // If no key matches, the result is "".
            if (json.has(key) && !json.isNull(key)) return json.optString(key);
        }
        return "";
    }

    // Identity: the product key ("pulsa") under every name the screens use.
    public String getId() { return id; }
    public String getKey() { return id; }
    public String getCode() { return id; }
    public String getCategory() { return id; }
    public String getProductId() { return id; }
    public void setId(String id) { this.id = id; }

    public String getName() { return name; }
    public String getTitle() { return name; }
    public void setName(String name) { this.name = name; }
    public String getSubtitle() { return subtitle; }

    public String getImageUrl() { return image; }
    public String getIcon() { return image; }
    /**
     * Always returns the default drawable, whatever image holds.
     */
    public int getIconRes() { return R.drawable.image_default; }
    public void setImage(String image) { this.image = image; }

    public String getDescription() { return description; }
    public void setDescription(String description) { this.description = description; }
    public int getPrice() { return price; }
    public void setPrice(int price) { this.price = price; }

    public String getLink() { return link; }
    public String getUrl() { return link; }
    public String getBadge() { return badge; }
    public String getTextColor() { return textColor; }
    public String getBackgroundColor() { return backgroundColor; }

    /** The entry's "options" object (empty when it has none). */
    public JSONObject getOption() {
        try {
            // Parses a new object on every call, so edits to the returned object are not stored
            // back.
            return new JSONObject(options);
        } catch (JSONException e) {
            // If the stored text fails to parse, callers get an empty object instead of an
            // exception.
            return new JSONObject();
        }
    }
    public JSONObject getHeader() { return getOption(); }
    public JSONObject getTheme() { return getOption(); }

    public ArrayList<Product> getItems() { return items; }
    public ArrayList<Product> getModels() { return items; }
    /**
     * Unlike getItems, this returns null for an entry with no nested items.
     */
    public ArrayList<Product> getChildren() { return items.isEmpty() ? null : items; }
    public ArrayList<Product> getCategories() { return categories; }
    public ArrayList<Product> getGridCategories() { return gridCategories; }

    // Order form settings.
    public String getProviderLabel() { return providerLabel; }
    public String getProviderName() { return providerLabel; }
    public void setProviderLabel(String providerLabel) { this.providerLabel = providerLabel; }
    public String getVoucherLabel() { return voucherLabel; }
    public void setVoucherLabel(String voucherLabel) { this.voucherLabel = voucherLabel; }
    public void setPayments(ArrayList payments) { this.payments = payments; }

    /**
     * All four names read the same usePhoneNumber flag.
     */
    public boolean isPhoneRequired() { return usePhoneNumber; }
    public boolean hasPhoneSection() { return usePhoneNumber; }
    public boolean hasPhoneField() { return usePhoneNumber; }
    public boolean hasPhoneNumberField() { return usePhoneNumber; }
    public void setUsePhoneNumber(boolean usePhoneNumber) { this.usePhoneNumber = usePhoneNumber; }

    public String getPhoneLabel() { return phoneNumberLabel; }
    public void setPhoneNumberLabel(String phoneNumberLabel) { this.phoneNumberLabel = phoneNumberLabel; }
    public String getCustomerIdLabel() { return customerIdLabel; }
    public String getCustomerLabel() { return customerIdLabel; }
    public void setCustomerIdLabel(String customerIdLabel) { this.customerIdLabel = customerIdLabel; }

    public String getPhoneFormat() { return phoneNumberInputType; }
    public String getPhoneInputType() { return phoneNumberInputType; }
    public String getPhoneType() { return phoneNumberInputType; }
    public void setPhoneNumberInputType(String type) { this.phoneNumberInputType = type; }
    public String getCustomerIdFormat() { return customerIdInputType; }
    public String getCustomerInputType() { return customerIdInputType; }
    public String getCustomerIdType() { return customerIdInputType; }
    public void setCustomerIdInputType(String type) { this.customerIdInputType = type; }

    /**
     * Reports the replace628 flag.
     */
    public boolean isPhoneNormalized() { return replace628; }
    public void setReplace628(boolean replace628) { this.replace628 = replace628; }
    public boolean hasCustomerButtons() { return showCustomerIdButtons; }
    public boolean hasCustomerIdButtons() { return showCustomerIdButtons; }
    public void setShowCustomerIdButtons(boolean show) { this.showCustomerIdButtons = show; }
    public boolean hasPhoneButtons() { return showPhoneNumberButtons; }
    public void setShowPhoneNumberButtons(boolean show) { this.showPhoneNumberButtons = show; }

    /** Look of one home-page category block; setters chain. */
    public static class CategorySectionItem implements Serializable {
        private static final long serialVersionUID = 1L;

        /**
         * maxVisible starts at 0, which makes getMorePosition return 0 until it is set.
         */
        private int maxVisible;
        private int spanCount = 4;
        private boolean circleIcon = true;
        private boolean useMargin = true;
        private boolean showTitle = true;
        private boolean showDivider = true;
        private boolean showMore;
        private boolean target;
        private String backgroundColor;
        private String borderColor;
        private String titleColor;
        private String dividerColor;
        private String categoryColor;

        /**
         * With show-more on and maxVisible 8, getMorePosition returns 7, the eighth slot. With
         * show-more off it returns 0.
         */
        public CategorySectionItem setMaxVisible(int maxVisible) { this.maxVisible = maxVisible; return this; }
        public CategorySectionItem setSpanCount(int spanCount) { this.spanCount = spanCount; return this; }
        public CategorySectionItem setCircleIcon(boolean circleIcon) { this.circleIcon = circleIcon; return this; }
        public CategorySectionItem setUseMargin(boolean useMargin) { this.useMargin = useMargin; return this; }
        public CategorySectionItem setShowTitle(boolean showTitle) { this.showTitle = showTitle; return this; }
        public CategorySectionItem setShowDivider(boolean showDivider) { this.showDivider = showDivider; return this; }
        public CategorySectionItem setShowMore(boolean showMore) { this.showMore = showMore; return this; }
        public CategorySectionItem setBackgroundColor(String color) { this.backgroundColor = color; return this; }
        public CategorySectionItem setBorderColor(String color) { this.borderColor = color; return this; }
        public CategorySectionItem setTitleColor(String color) { this.titleColor = color; return this; }
        public CategorySectionItem setDividerColor(String color) { this.dividerColor = color; return this; }
        public CategorySectionItem setCategoryColor(String color) { this.categoryColor = color; return this; }

        /** Position of the "more" tile: the last of maxVisible slots when show-more is on, else 0 (none). */
        public int getMorePosition() { return showMore && maxVisible > 0 ? maxVisible - 1 : 0; }
        public boolean isCircleIcon() { return circleIcon; }
        /** Whether a tapped entry hands its icon and title to the order screen. */
        public boolean getTarget() { return target; }
        public int getColumnCount() { return spanCount; }
        /**
         * Reports the useMargin flag under a different name.
         */
        public boolean isRounded() { return useMargin; }
        public boolean isHeaderVisible() { return showTitle; }
        public boolean isDividerVisible() { return showDivider; }
        public String getBackgroundColor() { return backgroundColor; }
        /**
         * The stroke color is the border color set through setBorderColor.
         */
        public String getStrokeColor() { return borderColor; }
        public String getTitleColor() { return titleColor; }
        public String getDividerColor() { return dividerColor; }
        /**
         * Falls back to titleColor when no category color was set. It is null when neither was
         * set.
         */
        public String getTextColor() { return categoryColor != null ? categoryColor : titleColor; }
    }
}
