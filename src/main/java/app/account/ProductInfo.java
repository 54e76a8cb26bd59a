package app.account;

import org.json.JSONObject;

/**
 * The info card of a product provider (server "product_info": message html, background_color,
 * border_color, text_color). The card reads the colours as cardColor/strokeColor, the stored copy
 * as backgroundColor/borderColor; both pairs hold the same values.
 */
public class ProductInfo {
    public String message = "";
    public String textColor = "";
    public String backgroundColor = "";
    public String borderColor = "";
    public String cardColor = "";
    public String strokeColor = "";

    public static ProductInfo fromJson(JSONObject json) {
        ProductInfo info = new ProductInfo();
        info.message = json.optString("message");
        info.textColor = json.optString("text_color");
        info.backgroundColor = info.cardColor = json.optString("background_color");
        info.borderColor = info.strokeColor = json.optString("border_color");
        return info;
    }

    public static ProductInfo parse(JSONObject json) {
        return fromJson(json);
    }
}
