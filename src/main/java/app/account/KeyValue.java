/*
 * Serializable pair of strings whose getters return "" instead of null, so a key or value cleared
 * with a null setter still reads back as an empty string.
 */
package app.account;

import java.io.Serializable;

public class KeyValue implements Serializable {
  private String key = "";
  private String value = "";

  public String getKey() {
    if (key != null) {
      return key;
    }
    return "";
  }

  public String getValue() {
    if (value != null) {
      return value;
    }
    return "";
  }

  public void setKey(String key) {
    this.key = key;
  }

  public void setValue(String value) {
    this.value = value;
  }
}
