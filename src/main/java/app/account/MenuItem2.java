/*
 * Serializable holder for one menu entry's type, label, icon URL and position. Values are stored
 * exactly as given, with no defaults or checks, so a string field that was never set reads back as
 * null.
 */
package app.account;

import java.io.Serializable;

public class MenuItem2 implements Serializable {
  private int type;
  private String label;
  private String iconUrl;
  private int position;

  public int getType() {
    return type;
  }

  public String getLabel() {
    return label;
  }

  public String getIconUrl() {
    return iconUrl;
  }

  public void setType(int type) {
    this.type = type;
  }

  public void setLabel(String label) {
    this.label = label;
  }

  public void setIconUrl(String iconUrl) {
    this.iconUrl = iconUrl;
  }

  public void setPosition(int position) {
    this.position = position;
  }
}
