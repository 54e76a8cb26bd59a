/*
 * Builds a Transaction from one server JSON object in fromJson. It first reads the payment,
 * product, provider and voucher sub-objects, the prices, the status flags and the optional links,
 * bank account, shipping and product info. It then derives two display structures from those
 * fields: a Receipt, taken from a supplied "receipt" object or assembled from the model, and a
 * list of ReceiptRow detail rows, taken from "content_details" or built by buildItemizedRows or
 * buildSummaryRows. Order matters, because these later steps read the transaction id, serial
 * number, product and shipping fields set earlier. AppConfig supplies the product lookup, the
 * image URL base and the host, and fromJson also writes a voucher description into it.
 */
package app.account;

import android.content.Context;

import agenpulsa.expay.R;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import util.BankAccount;

/**
 * Data holder for one transaction, filled by fromJson. Most strings default to "" when their key
 * is absent. statusInfo, billingDetails, the links, bankAccount, the shipping objects, productInfo
 * and product can stay null.
 */
public class Transaction implements Serializable {
  private String date;
  private ActionLink buttonLink;
  private String expiredTime;
  private String status;
  private String serialNumber;
  private String statusInfo;
  private ActionLink helpLink;
  private ActionLink imageReceipt;
  /**
   * Marked transient, so Java serialization skips it and a deserialized copy has billingDetails
   * null even when the original had an array.
   */
  private transient JSONArray billingDetails;
  private String paymentId;
  private String pdfUrl;
  private String paymentLogo;
  private String productId;
  private String providerName;
  private int providerId = 0;
  /**
   * Backing field for getPrice and setPrice; fromJson fills it from "price", or from the digits of
   * "price_str".
   */
  private long price2 = 0;
  private int quantity = 0;
  private String voucherName;
  private boolean refund;
  /**
   * Selling price read by getHargaJual; fromJson takes "harga_jual" or derives it from income and
   * price.
   */
  private long hargaJual = 0;
  private String hargaJualLabel;
  /**
   * Holds either a String (from "harga_jual_message" or "harga_jual_helper") or an ArrayList of
   * ReceiptRow built from a JSON object, so readers must test the type with instanceof. It stays
   * null when "harga_jual_message" is present but is neither a string nor an object.
   */
  private Object hargaJualMessage;
  private String hargaJualStatus;
  private int voucherId = 0;
  private String voucherCode;
  private String productName;
  /**
   * Each of these status flags comes from its "is_*" key in fromJson and is false when the key is
   * missing.
   */
  private boolean success;
  private boolean inProcess;
  private boolean pending;
  private boolean expired;
  private boolean waitingPayment;
  private boolean reOrder;
  private String helpUrl;
  private String imageUrl;
  private String weight;
  private String customerId;
  private String phone;
  /**
   * deliveryService, shippingFrom and shippingTo are set together in fromJson's shipping block, or
   * are all left null.
   */
  private Courier deliveryService;
  private String paymentName;
  private int transactionId;
  /**
   * fromJson always sets a receipt, in either its supplied-receipt branch or its fallback branch.
   */
  private Receipt receipt;
  private String deliveryStatus;
  private String awbNumber;
  private ShippingAddress shippingFrom;
  private ShippingAddress shippingTo;
  private String originalAmount;
  private String priceStr;
  private BankAccount bankAccount;
  private VoucherModel productInfo;
  /**
   * Raw list; every path in fromJson fills it with ReceiptRow objects.
   */
  private ArrayList detailRows;
  private Product product;
  /**
   * fromJson does not fill this, so it stays 0 unless setPaidAmount is called.
   */
  private long paidAmount;

  public String getPdfUrl() {
    return pdfUrl;
  }

  public void setProductInfo(VoucherModel productInfo) {
    this.productInfo = productInfo;
  }

  public String getPhone() {
    return phone;
  }

  public void setPriceStr(String priceStr) {
    this.priceStr = priceStr;
  }

  public VoucherModel getProductInfo() {
    return productInfo;
  }

  public void setProductName(String productName) {
    this.productName = productName;
  }

  public String getPriceStr() {
    return priceStr;
  }

  public void setProductId(String productId) {
    this.productId = productId;
  }

  public String getProductName() {
    return productName;
  }

  public void setPrice(long price) {
    this.price2 = price;
  }

  public String getProductId() {
    return productId;
  }

  public void setProviderName(String providerName) {
    this.providerName = providerName;
  }

  public void setProviderId(int providerId) {
    this.providerId = providerId;
  }

  public long getPaidAmount() {
    return paidAmount;
  }

  public void setPaidAmount(long paidAmount) {
    this.paidAmount = paidAmount;
  }

  public long getPrice() {
    return price2;
  }

  public void setQuantity(int quantity) {
    this.quantity = quantity;
  }

  public String getProviderName() {
    return providerName;
  }

  public void setReOrder(boolean reOrder) {
    this.reOrder = reOrder;
  }

  public int getQuantity() {
    return quantity;
  }

  public void setReceipt(Receipt receipt) {
    this.receipt = receipt;
  }

  public Receipt getReceipt() {
    return receipt;
  }

  public void setRefund(boolean refund) {
    this.refund = refund;
  }

  public long getHargaJual() {
    return hargaJual;
  }

  public void setHargaJual(long hargaJual) {
    this.hargaJual = hargaJual;
  }

  public String getHargaJualLabel() {
    return hargaJualLabel;
  }

  public void setHargaJualLabel(String hargaJualLabel) {
    this.hargaJualLabel = hargaJualLabel;
  }

  public String getSerialNumber() {
    return serialNumber;
  }

  public void setHargaJualMessage(Object hargaJualMessage) {
    this.hargaJualMessage = hargaJualMessage;
  }

  public ShippingAddress getShippingFrom() {
    return shippingFrom;
  }

  public void setHargaJualStatus(String hargaJualStatus) {
    this.hargaJualStatus = hargaJualStatus;
  }

  public ShippingAddress getShippingTo() {
    return shippingTo;
  }

  public void setSerialNumber(String serialNumber) {
    this.serialNumber = serialNumber;
  }

  public void setShippingFrom(ShippingAddress shippingFrom) {
    this.shippingFrom = shippingFrom;
  }

  public void setShippingTo(ShippingAddress shippingTo) {
    this.shippingTo = shippingTo;
  }

  public String getStatus() {
    return status;
  }

  public void setStatus(String status) {
    this.status = status;
  }

  public String getStatusInfo() {
    return statusInfo;
  }

  public void setStatusInfo(String statusInfo) {
    this.statusInfo = statusInfo;
  }

  public String getVoucherName() {
    return voucherName;
  }

  public void setSuccess(boolean success) {
    this.success = success;
  }

  public int getVoucherId() {
    return voucherId;
  }

  public String getWeight() {
    return weight;
  }

  public void setVoucherName(String voucherName) {
    this.voucherName = voucherName;
  }

  public boolean isPending() {
    return pending;
  }

  public void setVoucherCode(String voucherCode) {
    this.voucherCode = voucherCode;
  }

  public boolean isExpired() {
    return expired;
  }

  public void setVoucherId(int voucherId) {
    this.voucherId = voucherId;
  }

  public boolean isInProcess() {
    return inProcess;
  }

  public void setWaitingPayment(boolean waitingPayment) {
    this.waitingPayment = waitingPayment;
  }

  public boolean isReOrder() {
    return reOrder;
  }

  public void setWeight(String weight) {
    this.weight = weight;
  }

  public boolean isSuccess() {
    return success;
  }

  public boolean isWaitingPayment() {
    return waitingPayment;
  }

  public void setAwbNumber(String awbNumber) {
    this.awbNumber = awbNumber;
  }

  public String getAwbNumber() {
    return awbNumber;
  }

  public void setBankAccount(BankAccount bankAccount) {
    this.bankAccount = bankAccount;
  }

  public BankAccount getBankAccount() {
    return bankAccount;
  }

  public void setBillingDetails(JSONArray billingDetails) {
    this.billingDetails = billingDetails;
  }

  public JSONArray getBillingDetails() {
    return billingDetails;
  }

  public void setProduct(Product product) {
    this.product = product;
  }

  public void setDetailRows(ArrayList detailRows) {
    this.detailRows = detailRows;
  }

  public Product getProduct() {
    return product;
  }

  public void setDeliveryService(Courier deliveryService) {
    this.deliveryService = deliveryService;
  }

  public ArrayList getDetailRows() {
    return detailRows;
  }

  public void setButtonLink(ActionLink buttonLink) {
    this.buttonLink = buttonLink;
  }

  public Courier getDeliveryService() {
    return deliveryService;
  }

  public void setCustomerId(String customerId) {
    this.customerId = customerId;
  }

  public ActionLink getButtonLink() {
    return buttonLink;
  }

  public void setDate(String date) {
    this.date = date;
  }

  public String getCustomerId() {
    return customerId;
  }

  public void setDeliveryStatus(String deliveryStatus) {
    this.deliveryStatus = deliveryStatus;
  }

  public String getDate() {
    return date;
  }

  public void setExpired(boolean expired) {
    this.expired = expired;
  }

  public void setExpiredTime(String expiredTime) {
    this.expiredTime = expiredTime;
  }

  public String getDeliveryStatus() {
    return deliveryStatus;
  }

  public void setHelpLink(ActionLink helpLink) {
    this.helpLink = helpLink;
  }

  public String getExpiredTime() {
    return expiredTime;
  }

  public void setHelpUrl(String helpUrl) {
    this.helpUrl = helpUrl;
  }

  public ActionLink getHelpLink() {
    return helpLink;
  }

  public void setTransactionId(int transactionId) {
    this.transactionId = transactionId;
  }

  public String getHelpUrl() {
    return helpUrl;
  }

  public void setImageReceipt(ActionLink imageReceipt) {
    this.imageReceipt = imageReceipt;
  }

  public int getTransactionId() {
    return transactionId;
  }

  public void setImageUrl(String imageUrl) {
    this.imageUrl = imageUrl;
  }

  public ActionLink getImageReceipt() {
    return imageReceipt;
  }

  public void setInProcess(boolean inProcess) {
    this.inProcess = inProcess;
  }

  public String getImageUrl() {
    return imageUrl;
  }

  public void setOriginalAmount(String originalAmount) {
    this.originalAmount = originalAmount;
  }

  public void setPaymentName(String paymentName) {
    this.paymentName = paymentName;
  }

  public String getOriginalAmount() {
    return originalAmount;
  }

  public void setPaymentId(String paymentId) {
    this.paymentId = paymentId;
  }

  public String getPaymentName() {
    return paymentName;
  }

  public void setPaymentLogo(String paymentLogo) {
    this.paymentLogo = paymentLogo;
  }

  public String getPaymentId() {
    return paymentId;
  }

  public void setPdfUrl(String pdfUrl) {
    this.pdfUrl = pdfUrl;
  }

  public String getPaymentLogo() {
    return paymentLogo;
  }

  public void setPhone(String phone) {
    this.phone = phone;
  }

  /**
   * Prepends the provider name and then the product name to the voucher name, each only when it is
   * not already contained, ignoring case. Example: voucher "10K", provider "Telko" and product
   * "Pulsa" give "Telko 10K" and then "Pulsa Telko 10K"; a voucher already named "Telko 10K" skips
   * the provider step. All three getters must return non-null values or this throws
   * NullPointerException; fromJson sets each of them to at least "".
   */
  public static String formatProductTitle(Transaction data) {
    String str = data.getVoucherName();
    if (!data.getVoucherName().toLowerCase().contains(data.getProviderName().toLowerCase())) {
      str = data.getProviderName() + " " + str;
    }
    // This test runs on the already extended str, so a product name that appears inside the
    // provider name is not added a second time.
    if (!str.toLowerCase().contains(data.getProductName().toLowerCase())) {
      str = data.getProductName() + " " + str;
    }
    return str;
  }

  /**
   * Returns "" for a missing key, so callers get a non-null String. The parameter named context
   * here is the JSON object, not an Android Context.
   */
  private static String optJsonString(JSONObject context, String key) throws JSONException {
    return context.has(key) ? context.getString(key) : "";
  }

  /**
   * Fallback detail rows for a transaction that has neither content_details nor shipping. The rows
   * are date, id, the formatted product title, an optional customer-id row labelled by the
   * product, phone, payment and status. Then comes either a serial-number row or a status-info
   * row, and finally a price row.
   */
  private static ArrayList buildSummaryRows(Context context, Transaction model) {
    ArrayList rows = new ArrayList();
    rows.add(new ReceiptRow().setLabel(context.getString(R.string.date)).setValue(model.getDate()));
    rows.add(new ReceiptRow().setLabel(context.getString(R.string.transaction_id)).setValue(String.valueOf(model.getTransactionId())));
    String productName = formatProductTitle(model);
    rows.add(new ReceiptRow().setLabel(context.getString(R.string.product)).setValue(productName));
    // The customer-id row appears only when AppConfig knew the product id and the customer id is
    // non-empty; fromJson guarantees getCustomerId is non-null.
    if (model.getProduct() != null && !model.getCustomerId().isEmpty()) {
      rows.add(new ReceiptRow().setLabel(model.getProduct().getCustomerIdLabel()).setValue(model.getCustomerId()));
    }
    rows.add(new ReceiptRow().setLabel(context.getString(R.string.phone_number)).setValue(model.getPhone()));
    rows.add(new ReceiptRow().setLabel(context.getString(R.string.payment)).setValue(model.getPaymentName()));
    rows.add(new ReceiptRow().setLabel(context.getString(R.string.status)).setValue(model.getStatus()));
    // A successful transaction shows its SN only when one exists, and an unsuccessful one shows
    // status info only when it is non-empty. A success with an empty SN, or a failure without
    // info, adds neither row.
    if (model.isSuccess() && !model.getSerialNumber().isEmpty()) {
      rows.add(new ReceiptRow().setLabel(context.getString(R.string.sn_ref)).setValue(model.getSerialNumber()));
    } else if (!model.isSuccess() && model.getStatusInfo() != null && !model.getStatusInfo().isEmpty()) {
      rows.add(new ReceiptRow().setLabel(context.getString(R.string.status_info)).setValue(model.getStatusInfo()));
    }
    // The price cell is the literal placeholder "{HARGA}", the same token the fallback receipt
    // body uses, not an amount.
    rows.add(new ReceiptRow().setLabel(context.getString(R.string.price)).setValue("{HARGA}"));
    return rows;
  }

  /**
   * Detail rows for shipped goods, used when shippingFrom is set. The unit price comes from
   * original_amount, the quantity is shown as an integer and the total from price_str; all are
   * shown as the server's strings with no formatting.
   */
  private static ArrayList buildItemizedRows(Context context, Transaction model) {
    ArrayList rows = new ArrayList();
    rows.add(new ReceiptRow().setLabel(context.getString(R.string.date)).setValue(model.getDate()));
    rows.add(new ReceiptRow().setLabel(context.getString(R.string.transaction_id)).setValue(String.valueOf(model.getTransactionId())));
    rows.add(new ReceiptRow().setLabel(context.getString(R.string.product)).setValue(model.getVoucherName()));
    rows.add(new ReceiptRow().setLabel(context.getString(R.string.weight)).setValue(model.getWeight()));
    rows.add(new ReceiptRow().setLabel(context.getString(R.string.price)).setValue(model.getOriginalAmount()));
    rows.add(new ReceiptRow().setLabel(context.getString(R.string.quantity)).setValue(String.valueOf(model.getQuantity())));
    rows.add(new ReceiptRow().setLabel(context.getString(R.string.payment)).setValue(model.getPaymentName()));
    rows.add(new ReceiptRow().setLabel(context.getString(R.string.total_amount)).setValue(model.getPriceStr()));
    return rows;
  }

  /**
   * Parses one transaction. A missing required key makes a get* call throw JSONException and
   * abandons the whole parse, while missing optional keys fall back to "", 0, false or null. Each
   * step below reads only fields set above it.
   */
  public static Transaction fromJson(Context context, JSONObject json) throws JSONException {
    Object jsonArray;
    AppConfig config = AppConfig.getInstance(context);
    Transaction model = new Transaction();
    // help_button must be an object with both "text" and "url", or getString throws.
    if (json.has("help_button")) {
      ActionLink helpLink = new ActionLink();
      helpLink.text = json.getJSONObject("help_button").getString("text");
      helpLink.url = json.getJSONObject("help_button").getString("url");
      model.setHelpLink(helpLink);
    }
    // button and image_receipt are arrays of [text, url]; an array with fewer than two elements
    // throws.
    if (json.has("button")) {
      ActionLink buttonLink = new ActionLink();
      buttonLink.text = json.getJSONArray("button").getString(0);
      buttonLink.url = json.getJSONArray("button").getString(1);
      model.setButtonLink(buttonLink);
    }
    if (json.has("image_receipt")) {
      ActionLink imageReceipt = new ActionLink();
      imageReceipt.text = json.getJSONArray("image_receipt").getString(0);
      imageReceipt.url = json.getJSONArray("image_receipt").getString(1);
      model.setImageReceipt(imageReceipt);
    }
    // payment, product, provider and voucher are required objects, while their inner keys are
    // optional and default to "" or 0.
    JSONObject payment = json.getJSONObject("payment");
    model.setPaymentId(optJsonString(payment, "id"));
    model.setPaymentLogo(optJsonString(payment, "logo"));
    model.setPaymentName(optJsonString(payment, "name"));
    JSONObject product = json.getJSONObject("product");
    model.setProductId(optJsonString(product, "id"));
    model.setProductName(optJsonString(product, "name"));
    JSONObject provider = json.getJSONObject("provider");
    model.setProviderId(getIntOrZero(provider, "id"));
    model.setProviderName(optJsonString(provider, "name"));
    JSONObject voucher = json.getJSONObject("voucher");
    model.setVoucherId(getIntOrZero(voucher, "id"));
    model.setVoucherName(optJsonString(voucher, "name"));
    model.setVoucherCode(optJsonString(voucher, "code"));
    long income;
    // Price and income are used only when both keys exist. Otherwise the price comes from
    // price_str with every non-digit removed, and income is 0. Example: price_str "Rp 10.500"
    // gives 10500. A price_str with no digits, or one above Long.MAX_VALUE, makes Long.parseLong
    // throw NumberFormatException rather than JSONException. Income feeds only the harga_jual
    // fallback: price 10000 and income 500 give 10500, and on the price_str path hargaJual equals
    // the price.
    if (!json.has("price") || !json.has("income")) {
      model.setPrice(json.has("price_str") ? Long.parseLong(json.getString("price_str").replaceAll("\\D", "")) : 0L);
      income = 0L;
    } else {
      long price = json.getLong("price");
      income = json.getLong("income");
      model.setPrice(price);
    }
    // The lookup uses the product id just read and may return null; later steps check getProduct()
    // before use.
    model.setProduct(config.getProduct(model.getProductId()));
    model.setTransactionId(getIntOrZero(json, "id"));
    // re_order counts as true when the key is absent and follows the JSON value otherwise.
    model.setReOrder(!json.has("re_order") || json.getBoolean("re_order"));
    model.setPdfUrl(optJsonString(json, "pdf_url"));
    // Without an explicit selling price, fall back to income plus price
    model.setHargaJual(json.has("harga_jual") ? json.getLong("harga_jual") : income + model.getPrice());
    // Without harga_jual_label, the label falls back to the selling_price string resource.
    model.setHargaJualLabel(json.has("harga_jual_label") ? json.getString("harga_jual_label") : context.getString(R.string.selling_price));
    // A string message is stored as is, and an object becomes one ReceiptRow per key, labelled by
    // the key and valued by its string. The helper text is used only when harga_jual_message is
    // absent.
    if (json.has("harga_jual_message")) {
      if (json.get("harga_jual_message") instanceof String) {
        model.setHargaJualMessage(json.getString("harga_jual_message"));
      } else if (json.get("harga_jual_message") instanceof JSONObject) {
        ArrayList items = new ArrayList();
        JSONObject obj2 = json.getJSONObject("harga_jual_message");
        Iterator iterator = obj2.keys();
        while (iterator.hasNext()) {
          String key = (String) iterator.next();
          ReceiptRow row = new ReceiptRow();
          row.setLabel(key);
          row.setValue(obj2.getString(key));
          items.add(row);
        }
        model.setHargaJualMessage(items);
      }
    } else {
      model.setHargaJualMessage(optJsonString(json, "harga_jual_helper"));
    }
    model.setHargaJualStatus(optJsonString(json, "harga_jual_status"));
    model.setHelpUrl(optJsonString(json, "help_url"));
    // With no image or an empty one, the URL becomes config.buildUrl("/assets/" + id + ".png").
    // That path reads product "id" with getString, so it throws when the product object has no id,
    // unlike the optional read above.
    model.setImageUrl(!json.has("image") || json.getString("image").isEmpty() ? config.buildUrl("/assets/" + product.getString("id") + ".png") : json.getString("image"));
    model.setWeight(optJsonString(json, "weight"));
    model.setCustomerId(optJsonString(json, "customer_id"));
    model.setPhone(optJsonString(json, "phone"));
    model.setQuantity(getIntOrZero(json, "quantity"));
    model.setWeight(optJsonString(json, "weight"));
    model.setOriginalAmount(optJsonString(json, "original_amount"));
    model.setPriceStr(optJsonString(json, "price_str"));
    model.setDate(optJsonString(json, "date"));
    model.setStatus(optJsonString(json, "status"));
    model.setSerialNumber(optJsonString(json, "sn"));
    // billingDetails stays null when the key is absent.
    if (json.has("billing_details")) {
      jsonArray = json.getJSONArray("billing_details");
    } else {
      jsonArray = null;
    }
    model.setBillingDetails((JSONArray) jsonArray);
    // Status info is taken in this order: status_info, then gg, then error. With none of them it
    // stays null, which buildSummaryRows checks before use.
    if (json.has("status_info")) {
      model.setStatusInfo(json.getString("status_info"));
    } else if (json.has("gg")) {
      model.setStatusInfo(json.getString("gg"));
    } else if (json.has("error")) {
      model.setStatusInfo(json.getString("error"));
    }
    model.setExpiredTime(optJsonString(json, "expired_time"));
    // Each flag is false when its key is missing.
    model.setSuccess(getBooleanOrFalse(json, "is_success"));
    model.setInProcess(getBooleanOrFalse(json, "is_in_process"));
    model.setWaitingPayment(getBooleanOrFalse(json, "is_waiting_payment"));
    model.setRefund(getBooleanOrFalse(json, "is_refund"));
    model.setExpired(getBooleanOrFalse(json, "is_expired"));
    // bank_account, when present, must hold both "account" and "name".
    if (json.has("bank_account")) {
      BankAccount account = new BankAccount();
      account.put("account", json.getJSONObject("bank_account").getString("account"));
      account.put("name", json.getJSONObject("bank_account").getString("name"));
      model.setBankAccount(account);
    }
    // Only a JSON object counts as shipping; any other value skips the block and leaves every
    // shipping field null. Inside it, from, to, courier and all the listed keys are required. A
    // non-null shippingFrom then marks a shipped-goods transaction for both the receipt and the
    // detail rows below.
    if (json.has("shipping") && (json.get("shipping") instanceof JSONObject)) {
      JSONObject shipping = json.getJSONObject("shipping");
      JSONObject from = shipping.getJSONObject("from");
      ShippingAddress fromAddress = new ShippingAddress();
      fromAddress.setProvinceId(from.getInt("province_id"));
      fromAddress.setProvince(from.getString("province"));
      fromAddress.setCityId(from.getInt("city_id"));
      fromAddress.setCity(from.getString("city"));
      model.setShippingFrom(fromAddress);
      JSONObject to = shipping.getJSONObject("to");
      ShippingAddress toAddress = new ShippingAddress();
      toAddress.setName(to.getString("name"));
      toAddress.setPhone(to.getString("phone"));
      toAddress.setProvinceId(to.getInt("province_id"));
      toAddress.setProvince(to.getString("province"));
      toAddress.setCityId(to.getInt("city_id"));
      toAddress.setCity(to.getString("city"));
      toAddress.setPostalCode(to.getString("postal_code"));
      toAddress.setAddress(to.getString("address"));
      model.setShippingTo(toAddress);
      JSONObject courier = shipping.getJSONObject("courier");
      Courier deliveryService = new Courier();
      deliveryService.setId(courier.getString("id"));
      deliveryService.setName(courier.getString("name"));
      deliveryService.setCost(courier.getString("cost"));
      deliveryService.setEtd(courier.getString("etd"));
      model.setDeliveryService(deliveryService);
      model.setAwbNumber(shipping.getString("awb_number"));
      model.setDeliveryStatus(shipping.getString("delivery_status"));
    }
    // Caches the id-to-description pair in AppConfig before building productInfo, so the cache is
    // written even if VoucherModel.fromJson throws afterwards.
    if (json.has("ppob_product")) {
      JSONObject ppobProduct = json.getJSONObject("ppob_product");
      HashMap info = new HashMap();
      info.put(String.valueOf(ppobProduct.getInt("id")), ppobProduct.getString("description"));
      config.saveVouchersDescription(info);
      model.setProductInfo(VoucherModel.fromJson(context, ppobProduct));
    }
    // A supplied receipt needs date, title, subtitle, body and footer. Each body entry is an array
    // whose first two elements become a String[2] row; any further elements are ignored.
    if (json.has("receipt")) {
      JSONObject receiptJson = json.getJSONObject("receipt");
      ArrayList bodyRows = new ArrayList();
      JSONArray bodyJson = receiptJson.getJSONArray("body");
      for (int i = 0; i < bodyJson.length(); i++) {
        JSONArray rowJson = bodyJson.getJSONArray(i);
        bodyRows.add(new String[]{rowJson.getString(0), rowJson.getString(1)});
      }
      Receipt receipt = new Receipt();
      receipt.setDate(receiptJson.getString("date"));
      receipt.setTitle(receiptJson.getString("title"));
      receipt.setSubtitle(receiptJson.getString("subtitle"));
      receipt.setBody(bodyRows);
      // sn is used only when it is an array with at least two elements. Exactly three elements
      // supply a style, and two or four or more give "normal".
      if (receiptJson.has("sn") && (receiptJson.get("sn") instanceof JSONArray)
          && receiptJson.getJSONArray("sn").length() >= 2) {
        receipt.setSnLabel(receiptJson.getJSONArray("sn").getString(0));
        receipt.setSnValue(receiptJson.getJSONArray("sn").getString(1));
        if (receiptJson.getJSONArray("sn").length() == 3) {
          receipt.setSnStyle(receiptJson.getJSONArray("sn").getString(2));
        } else {
          receipt.setSnStyle("normal");
        }
      } else {
        // Without a usable sn array, the label is the token string for product "token_pln" and the
        // serial-number string otherwise, and the value is the top-level "sn".
        receipt.setSnLabel(model.getProductId().equals("token_pln") ? context.getString(R.string._token_) : context.getString(R.string._serial_number_));
        receipt.setSnValue(model.getSerialNumber());
        receipt.setSnStyle("normal");
      }
      receipt.setFooter(receiptJson.getString("footer"));
      model.setReceipt(receipt);
    } else {
      // With no receipt object, the body is built from the model. A non-shipping transaction gets
      // id, product, optional customer id, phone and the "{HARGA}" placeholder. A shipped one gets
      // price, recipient, contact, address, weight, quantity, courier, shipping cost and a total
      // placeholder.
      ArrayList bodyRows2 = new ArrayList();
      bodyRows2.add(new String[]{context.getString(R.string.id), String.valueOf(model.getTransactionId())});
      bodyRows2.add(new String[]{context.getString(R.string.product), String.valueOf(model.getVoucherName())});
      if (model.getShippingFrom() == null) {
        // Unlike buildSummaryRows, this also requires a non-null customer-id label before adding
        // the row.
        if (model.getProduct() != null && !model.getCustomerId().isEmpty() && model.getProduct().getCustomerIdLabel() != null) {
          bodyRows2.add(new String[]{model.getProduct().getCustomerIdLabel(), String.valueOf(model.getCustomerId())});
        }
        bodyRows2.add(new String[]{context.getString(R.string.phone_number), model.getPhone()});
        bodyRows2.add(new String[]{context.getString(R.string.price), "{HARGA}"});
      } else {
        // shippingTo and deliveryService are set in the same block as shippingFrom, so they are
        // non-null in this branch.
        bodyRows2.add(new String[]{context.getString(R.string.price), model.getOriginalAmount()});
        bodyRows2.add(new String[]{context.getString(R.string.recipient), model.getShippingTo().getName()});
        bodyRows2.add(new String[]{context.getString(R.string.phone_number), model.getShippingTo().getPhone()});
        bodyRows2.add(new String[]{context.getString(R.string.phone_number), model.getShippingTo().getAddress() + " " + model.getShippingTo().getCity() + " - " + model.getShippingTo().getProvince() + " " + model.getShippingTo().getPostalCode()});
        bodyRows2.add(new String[]{context.getString(R.string.weight), model.getWeight()});
        bodyRows2.add(new String[]{context.getString(R.string.quantity), String.valueOf(model.getQuantity())});
        bodyRows2.add(new String[]{context.getString(R.string.delivery_service), model.getDeliveryService().getName()});
        bodyRows2.add(new String[]{context.getString(R.string.shipping_amount), model.getDeliveryService().getCost()});
        bodyRows2.add(new String[]{"Total Pembayaran", "{HARGA}"});
      }
      Receipt receipt2 = new Receipt();
      receipt2.setDate(model.getDate());
      receipt2.setTitle(context.getString(R.string.print_header));
      receipt2.setSubtitle("");
      receipt2.setBody(bodyRows2);
      // For non-shipping receipts, a success with a serial number always uses the serial-number
      // label; otherwise "token_pln" gets the token label. Shipped receipts have an empty SN label
      // and value.
      if ((model.getShippingFrom() == null)) {
        if (model.isSuccess() && !model.getSerialNumber().isEmpty()) {
          receipt2.setSnLabel(context.getString(R.string._serial_number_));
        } else {
          receipt2.setSnLabel(model.getProductId().equals("token_pln") ? context.getString(R.string._token_) : context.getString(R.string._serial_number_));
        }
        receipt2.setSnValue(model.getSerialNumber());
      } else {
        receipt2.setSnLabel("");
        receipt2.setSnValue("");
      }
      receipt2.setSnStyle("normal");
      receipt2.setFooter(context.getString(R.string.print_footer));
      model.setReceipt(receipt2);
    }
    // Each content_details item is [label, value, optional attributes object]. An item with a
    // third element uses it as attributes, and the rest get copy flags from the trimmed value. An
    // empty array falls through to the fallbacks, which pick itemized rows for shipped goods and
    // summary rows otherwise.
    if (json.has("content_details") && json.getJSONArray("content_details").length() > 0) {
      ArrayList detailList = new ArrayList();
      JSONArray contentDetails = json.getJSONArray("content_details");
      for (int i2 = 0; i2 < contentDetails.length(); i2++) {
        JSONArray item = contentDetails.getJSONArray(i2);
        String value = item.getString(1);
        ReceiptRow row2 = new ReceiptRow().setLabel(item.getString(0)).setValue(value);
        if (item.length() > 2) {
          row2.setAttributesJson(item.getJSONObject(2));
        } else {
          row2.setAttributes(buildCopyFlags(config, model, value.trim()));
        }
        detailList.add(row2);
      }
      model.setDetailRows(detailList);
    } else if (model.getShippingFrom() != null) {
      model.setDetailRows(buildItemizedRows(context, model));
    } else {
      model.setDetailRows(buildSummaryRows(context, model));
    }
    return model;
  }

  /**
   * A missing key gives false; a present value that getBoolean cannot read as boolean throws
   * JSONException.
   */
  private static boolean getBooleanOrFalse(JSONObject json, String key) throws JSONException {
    return json.has(key) && json.getBoolean(key);
  }

  // On one host, the transaction id, phone and customer id rows can be copied
  private static HashMap buildCopyFlags(AppConfig config, Transaction context, String value) {
    // The map is empty, never null, unless the host matches and the trimmed value exactly equals
    // the transaction id, phone or customer id. Example: value "12345" on transaction 12345 gets
    // copy=true. The parameter named context is the Transaction.
    HashMap map = new HashMap();
    boolean isCopyHost = config.getHost().equals("partner.example");
    if (isCopyHost) {
      boolean copyable = (value.equals(String.valueOf(context.getTransactionId())) || value.equals(context.getPhone()) || value.equals(context.getCustomerId()));
      if (copyable) {
        map.put("copy", true);
      }
    }
    return map;
  }

  /**
   * A missing key gives 0; a present value that getInt cannot read as an int throws JSONException.
   */
  private static int getIntOrZero(JSONObject json, String key) throws JSONException {
    return json.has(key) ? json.getInt(key) : 0;
  }

  /**
   * A text and url pair with public fields set directly by fromJson, used for the help, button and
   * image-receipt links.
   */
  public static class ActionLink implements Serializable {
    public String text;
    public String url;
  }
}
