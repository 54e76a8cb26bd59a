/*
 * Serializable header for a printed receipt, holding title, subtitle, date, label and footer.
 * Every field starts as "", and every getter maps a stored null back to "", so callers can
 * concatenate or call isEmpty without null checks even after a setter was given null.
 */
package app.account;

import java.io.Serializable;

public class ReceiptHeader implements Serializable {
  private String title = "";
  private String subtitle = "";
  private String date = "";
  private String label = "";
  private String footer = "";

  /**
   * Same null-to-empty rule as the other four getters; only the setters can store null.
   */
  public String getLabel() {
    if (label != null) {
      return label;
    }
    return "";
  }

  public String getTitle() {
    if (title != null) {
      return title;
    }
    return "";
  }

  public String getSubtitle() {
    if (subtitle != null) {
      return subtitle;
    }
    return "";
  }

  public String getDate() {
    if (date != null) {
      return date;
    }
    return "";
  }

  public String getFooter() {
    if (footer != null) {
      return footer;
    }
    return "";
  }

  public void setLabel(String label) {
    this.label = label;
  }

  public void setTitle(String title) {
    this.title = title;
  }

  public void setSubtitle(String subtitle) {
    this.subtitle = subtitle;
  }

  public void setDate(String date) {
    this.date = date;
  }

  public void setFooter(String footer) {
    this.footer = footer;
  }
}
