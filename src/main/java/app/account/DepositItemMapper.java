/*
 * Parses one deposit record from server JSON into plain fields through fromJson, for which toItem
 * is an alias. Its getters, including several paired aliases, read those fields back. The five
 * status checks compare statusType with a fixed word.
 */
package app.account;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One deposit of deposit_history or deposit_details. id is required; every other key may be
 * absent and then reads as "", false, 0 or an empty list. The account info is null when the
 * payment method has no bank account.
 */
public class DepositItemMapper {
  private int id;
  private String invoiceId;
  private String amountStr;
  private String paymentCode;
  private String paymentName;
  private String paymentLogoUrl;
  private HashMap<String, String> accountInfo;
  private String status;
  private String statusType;
  private boolean cancellable;
  private String date;
  private String expiryDate;
  private final ArrayList<ReceiptRow> details = new ArrayList<>();

  /**
   * Same result as fromJson. The context is passed on but never read.
   */
  public static DepositItemMapper toItem(Context context, JSONObject json) throws JSONException {
    return fromJson(context, json);
  }

  /**
   * details is an array of [label, value] pairs, shown as rows by TransactionDetailsAdapter.
   */
  public static DepositItemMapper fromJson(Context context, JSONObject json) throws JSONException {
    DepositItemMapper item = new DepositItemMapper();
    // getInt throws JSONException when id is missing or not a number, so the whole parse fails.
    item.id = json.getInt("id");
    item.invoiceId = json.optString("invoice_id");
    // Falls back to amount when amount_str is absent. For example, only "amount": 150000 gives
    // "150000".
    item.amountStr = json.optString("amount_str", json.optString("amount"));
    item.paymentCode = json.optString("payment");
    item.paymentName = json.optString("payment_name");
    item.paymentLogoUrl = json.optString("payment_logo");
    JSONObject account = json.optJSONObject("account");
    // accountInfo is created only when account is an object, and it always holds exactly the keys
    // account and name.
    if (account != null) {
      item.accountInfo = new HashMap<>();
      item.accountInfo.put("account", account.optString("account"));
      item.accountInfo.put("name", account.optString("name"));
    }
    item.status = json.optString("status");
    item.statusType = json.optString("status_type");
    item.cancellable = json.optBoolean("cancellable");
    item.date = json.optString("date");
    item.expiryDate = json.optString("expired_date");
    JSONArray rows = json.optJSONArray("details");
    // The null check lets a missing or non-array details value produce an empty list.
    for (int i = 0; rows != null && i < rows.length(); i++) {
      JSONArray row = rows.getJSONArray(i);
      // Each row must be an array with at least two entries. Otherwise getJSONArray or getString
      // throws and aborts the whole parse.
      item.details.add(new ReceiptRow().setLabel(row.getString(0)).setValue(row.getString(1)));
    }
    return item;
  }

  public int getId() {
    return id;
  }

  public int getDepositId() {
    return id;
  }

  public String getInvoiceId() {
    return invoiceId;
  }

  /**
   * The amount as the server formats it, e.g. "Rp 150.000".
   */
  public String getAmount() {
    return amountStr;
  }

  public String getAmountText() {
    return amountStr;
  }

  public String getPaymentCode() {
    return paymentCode;
  }

  public String getPaymentName() {
    return paymentName;
  }

  public String getPaymentLogoUrl() {
    return paymentLogoUrl;
  }

  public HashMap<String, String> getAccountInfo() {
    return accountInfo;
  }

  public String getStatus() {
    return status;
  }

  public boolean isWarning() {
    // statusType is "" when status_type is absent, so all five status checks then return false.
    return statusType.equals("warning");
  }

  public boolean isInfo() {
    return statusType.equals("info");
  }

  public boolean isSuccess() {
    return statusType.equals("success");
  }

  public boolean isDefault() {
    return statusType.equals("default");
  }

  public boolean isDanger() {
    return statusType.equals("danger");
  }

  public boolean isCancellable() {
    return cancellable;
  }

  public String getDate() {
    return date;
  }

  public String getExpiryDate() {
    return expiryDate;
  }

  public ArrayList<ReceiptRow> getDetails() {
    // Returns the live list, not a copy.
    return details;
  }
}
