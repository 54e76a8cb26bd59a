package app.account;

import java.util.ArrayList;

/**
 * The deposit_terms answer: whether deposits are open, the amount limits and step, the opening
 * hours per weekday and the payment methods a deposit may use.
 */
public class DepositTerms {
  private boolean allowDeposit;
  private long min;
  private long max;
  private long multiple;
  private DepositDays days;
  private ArrayList<PaymentMethod> payments = new ArrayList<>();

  public boolean isAllowDeposit() {
    return allowDeposit;
  }

  public long getMin() {
    return min;
  }

  public long getMax() {
    return max;
  }

  public long getMultiple() {
    return multiple;
  }

  public ArrayList<PaymentMethod> getPayments() {
    return payments;
  }

  public void setAllowDeposit(boolean allowDeposit) {
    this.allowDeposit = allowDeposit;
  }

  public void setMin(long min) {
    this.min = min;
  }

  public void setMax(long max) {
    this.max = max;
  }

  public void setMultiple(long multiple) {
    this.multiple = multiple;
  }

  public void setDays(DepositDays days) {
    this.days = days;
  }

  public void setPayments(ArrayList<PaymentMethod> payments) {
    this.payments = payments;
  }

  /**
   * Opening hours per weekday as the server sends them, e.g. "00:00-23:59".
   */
  public static class DepositDays {
    private String sun, mon, tue, wed, thu, fri, sat;

    public void setSun(String sun) {
      this.sun = sun;
    }

    public void setMon(String mon) {
      this.mon = mon;
    }

    public void setTue(String tue) {
      this.tue = tue;
    }

    public void setWed(String wed) {
      this.wed = wed;
    }

    public void setThu(String thu) {
      this.thu = thu;
    }

    public void setFri(String fri) {
      this.fri = fri;
    }

    public void setSat(String sat) {
      this.sat = sat;
    }
  }
}
