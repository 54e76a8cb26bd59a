/*
 * Holds one courier quote. It is Serializable so it can travel between screens. The cost is always
 * kept as text, so quotes and transaction couriers share one field.
 */
package app.account;

import java.io.Serializable;

/**
 * A shipping courier quote (server "shipping_costs": id, name, cost, cost_str, etd,
 * payment_amount, payment_amount_str; a transaction's courier carries cost as text).
 */
public class Courier implements Serializable {
    private static final long serialVersionUID = 1L;

    private String id = "";
    private String name = "";
    /**
     * The number overload of setCost stores the text form, so setCost(15000) makes getCost return
     * "15000".
     */
    private String cost = "";
    private String costStr = "";
    private String etd = "";
    /**
     * The payment amount is kept as a raw number, while the display text lives in
     * paymentAmountStr.
     */
    private int paymentAmount;
    private String paymentAmountStr = "";

    public String getId() { return id; }
    public void setId(String id) { this.id = id; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public String getCost() { return cost; }
    public void setCost(String cost) { this.cost = cost; }
    public void setCost(int cost) { this.cost = String.valueOf(cost); }
    public String getCostStr() { return costStr; }
    public void setCostStr(String costStr) { this.costStr = costStr; }
    public String getEtd() { return etd; }
    public void setEtd(String etd) { this.etd = etd; }
    public void setPaymentAmount(int paymentAmount) { this.paymentAmount = paymentAmount; }
    public String getPaymentAmountStr() { return paymentAmountStr; }
    public void setPaymentAmountStr(String paymentAmountStr) { this.paymentAmountStr = paymentAmountStr; }
}
