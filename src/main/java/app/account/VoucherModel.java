package app.account;

import android.content.Context;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import com.squareup.picasso.Picasso;

import org.json.JSONObject;

import java.io.Serializable;

import app.ui2.DatabaseHelper;

/**
 * An orderable voucher (one product item) as the server sends it in "vouchers" lists: id, name,
 * code, product (the product key, e.g. "pulsa"), provider_id, provider, price, price_str, status
 * (1 available, 0 not), shipping, min/max_quantity, weight, weight_type, category_id, order_url,
 * customer_id_checker, phone_checker, image, description. The favourite flag comes from the local
 * "favorites" table.
 */
public class VoucherModel implements Serializable {
    private static final long serialVersionUID = 1L;

    private transient Context context;
    private int id;
    private String name = "";
    private String productId = "";
    private int providerId;
    private String providerName = "";
    private int price;
    private String priceStr = "";
    private int status = 1;
    private int shipping;
    private int minQuantity = 1;
    private int maxQuantity = 1;
    private int weight;
    private int weightType;
    private int categoryId;
    private String orderUrl = "";
    private String customerIdChecker;
    private String phoneChecker;
    private String imageUrl = "";
    private String color = "";
    private boolean favorite;

    public static VoucherModel fromJson(Context context, JSONObject json) {
        VoucherModel v = new VoucherModel();
        v.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        v.id = json.optInt("id");
        v.name = json.optString("name");
        v.productId = json.optString("product");
        v.providerId = json.optInt("provider_id");
        v.providerName = json.optString("provider");
        v.price = json.optInt("price");
        v.priceStr = json.optString("price_str", AppConfig.getInstance(context).formatCurrency(v.price));
        v.status = json.optInt("status", 1);
        v.shipping = json.optInt("shipping");
        v.minQuantity = json.optInt("min_quantity", 1);
        v.maxQuantity = json.optInt("max_quantity", 1);
        v.weight = json.optInt("weight");
        // weight_type is a unit name ("gram") or a number; empty or 0 means no weight to show.
        String wt = json.optString("weight_type");
        v.weightType = json.optInt("weight_type", wt.isEmpty() ? 0 : 1);
        v.categoryId = json.optInt("category_id");
        v.orderUrl = json.optString("order_url");
        v.customerIdChecker = emptyToNull(json.optString("customer_id_checker"));
        v.phoneChecker = emptyToNull(json.optString("phone_checker"));
        // An absent or empty image falls back to the product's "/assets/<product>.png".
        v.imageUrl = json.optString("image").isEmpty() ? AppConfig.getInstance(context).buildUrl("/assets/" + v.productId + ".png") : json.optString("image");
        v.color = json.optString("color");
        v.refresh();
        return v;
    }

    private static String emptyToNull(String s) {
        return s == null || s.isEmpty() || s.equals("null") ? null : s;
    }

    /** Reads the favourite flag again from the local favourites table. */
    public void refresh() {
        if (context == null) return;
        try (DatabaseHelper helper = new DatabaseHelper(context)) {
            SQLiteDatabase db = helper.getReadableDatabase();
            favorite = DatabaseUtils.queryNumEntries(db, "favorites", "voucher_id=?", new String[]{String.valueOf(id)}) != 0;
        } catch (RuntimeException ignored) {
        }
    }

    /** Fetches the voucher image into the image cache, so the list shows it without a wait. */
    public void loadImage() {
        if (imageUrl != null && !imageUrl.isEmpty()) {
            Picasso.get().load(imageUrl).fetch();
        }
    }

    public int getId() { return id; }
    public int getVoucherId() { return id; }
    public String getName() { return name; }
    public String getVoucherName() { return name; }
    public String getProductId() { return productId; }
    public String getProductCode() { return productId; }
    public int getProviderId() { return providerId; }
    public String getProvider() { return providerName; }
    public String getProviderName() { return providerName; }
    public int getPrice() { return price; }
    public String getPriceStr() { return priceStr; }
    public int getStatus() { return status; }
    public int getShipping() { return shipping; }
    public int getShippingType() { return shipping; }
    public int getMinQuantity() { return minQuantity; }
    public int getMaxQuantity() { return maxQuantity; }
    public int getWeight() { return weight; }
    public int getWeightType() { return weightType; }
    public int getCategoryId() { return categoryId; }
    public String getOrderUrl() { return orderUrl; }
    public String getCustomerIdChecker() { return customerIdChecker; }
    public String getPhoneChecker() { return phoneChecker; }
    public String getImageUrl() { return imageUrl; }
    public String getColor() { return color; }
    public boolean isFavorite() { return favorite; }
    public void setFavorite(boolean favorite) { this.favorite = favorite; }
}
