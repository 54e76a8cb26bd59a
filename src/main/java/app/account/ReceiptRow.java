package app.account;

import org.json.JSONObject;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Iterator;

/**
 * One label/value line of a receipt or detail list; the attributes (e.g. "copy": true) come from
 * the optional third element of a content_details item. Setters chain.
 */
public class ReceiptRow implements Serializable {
    private static final long serialVersionUID = 1L;

    private String label = "";
    private String value = "";
    private HashMap attributes = new HashMap();

    public ReceiptRow setLabel(String label) { this.label = label; return this; }
    public String getTitle() { return label; }
    public ReceiptRow setValue(String value) { this.value = value; return this; }
    public String getValue() { return value; }
    public ReceiptRow setAttributes(HashMap attributes) { this.attributes = attributes; return this; }
    public HashMap getExtras() { return attributes; }

    public ReceiptRow setAttributesJson(JSONObject json) {
        HashMap map = new HashMap();
        for (Iterator<String> it = json.keys(); it.hasNext(); ) {
            String key = it.next();
            map.put(key, json.opt(key));
        }
        return setAttributes(map);
    }
}
