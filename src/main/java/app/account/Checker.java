/*
 * Holds the settings of one customer or bill check. Every setter returns the checker, so a config
 * entry can be built in one chained expression. The getters expose what a request needs: the id,
 * the request key and the provider and voucher ids.
 */
package app.account;

/**
 * A customer-id / bill check: sent as requests[requestKey][action]=check with the checker id and
 * the provider and voucher ids. Config checkers match by product or category id.
 */
public class Checker {
    private String id = "";
    /**
     * Stays "customer_info" unless setRequestKey or its alias setRequestName replaces it.
     */
    private String requestKey = "customer_info";
    private String label;
    private String regex;
    /**
     * Product and category ids default to 0 when they are never set.
     */
    private int productId;
    private int categoryId;
    private int providerId;
    private int voucherId;

    public String getId() { return id; }
    public Checker setId(String id) { this.id = id; return this; }
    public String getRequestKey() { return requestKey; }
    public Checker setRequestKey(String requestKey) { this.requestKey = requestKey; return this; }
    public Checker setRequestName(String requestName) { return setRequestKey(requestName); }
    public Checker setLabel(String label) { this.label = label; return this; }
    public Checker setRegex(String regex) { this.regex = regex; return this; }
    public int getProductId() { return productId; }
    public Checker setProductId(int productId) { this.productId = productId; return this; }
    public int getCategoryId() { return categoryId; }
    public Checker setCategoryId(int categoryId) { this.categoryId = categoryId; return this; }
    public int getProviderId() { return providerId; }
    public Checker setProviderId(int providerId) { this.providerId = providerId; return this; }
    public int getVoucherId() { return voucherId; }
    public Checker setVoucherId(int voucherId) { this.voucherId = voucherId; return this; }
}
