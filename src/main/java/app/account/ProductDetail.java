/*
 * Plain, non-serializable holder for one product line: code, name, unit, description and amount as
 * strings plus an integer quantity. Setters store values unchanged, and getters return null for
 * any string never set. The amount is kept as text, not a number, so it comes back exactly as it
 * was set.
 */
package app.account;

public class ProductDetail {
  private String code;
  private String name;
  private int quantity;
  private String unit;
  private String description;
  private String amount;

  public String getUnit() {
    return unit;
  }

  public String getCode() {
    return code;
  }

  public String getAmount() {
    return amount;
  }

  public String getName() {
    return name;
  }

  public String getDescription() {
    return description;
  }

  public void setUnit(String unit) {
    this.unit = unit;
  }

  public void setCode(String code) {
    this.code = code;
  }

  public void setAmount(String amount) {
    this.amount = amount;
  }

  public void setName(String name) {
    this.name = name;
  }

  public void setQuantity(int quantity) {
    this.quantity = quantity;
  }

  public void setDescription(String description) {
    this.description = description;
  }
}
