/*
 * Serializable holder for one printable receipt, built through its setters and read back through
 * the getters. Every text field starts as an empty string, so a receipt missing a part still
 * prints blanks rather than null. The serial number line also carries a style that decides how it
 * is drawn.
 */
package app.account;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * A printable receipt: date, title, subtitle, body rows ({label, value} string pairs), the serial
 * number line (label, value, style "normal" or "bold") and footer.
 */
public class Receipt implements Serializable {
    /**
     * Changing this number makes receipts serialized under the old one fail to deserialize.
     */
    private static final long serialVersionUID = 1L;

    private String date = "";
    private String title = "";
    private String subtitle = "";
    /**
     * A raw list of {label, value} string pairs; getBody hands out this same list, so edits to it
     * change the receipt.
     */
    private ArrayList body = new ArrayList();
    private String snLabel = "";
    private String snValue = "";
    /**
     * Starts as "normal"; the other style in use is "bold".
     */
    private String snStyle = "normal";
    private String footer = "";

    public String getDate() { return date; }
    public void setDate(String date) { this.date = date; }
    public String getTitle() { return title; }
    public void setTitle(String title) { this.title = title; }
    public String getSubtitle() { return subtitle; }
    public void setSubtitle(String subtitle) { this.subtitle = subtitle; }
    public ArrayList getBody() { return body; }
    public void setBody(ArrayList body) { this.body = body; }
    public String getSnLabel() { return snLabel; }
    public void setSnLabel(String snLabel) { this.snLabel = snLabel; }
    public String getSnValue() { return snValue; }
    public void setSnValue(String snValue) { this.snValue = snValue; }
    public String getSnStyle() { return snStyle; }
    public void setSnStyle(String snStyle) { this.snStyle = snStyle; }
    public String getFooter() { return footer; }
    public void setFooter(String footer) { this.footer = footer; }
}
