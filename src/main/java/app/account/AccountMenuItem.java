package app.account;

import android.graphics.drawable.Drawable;
import android.view.View;

/**
 * One entry of the account menu or of a server-defined menu list page. The icon is a drawable
 * resource, a drawable or an image URL, tried in that order by the adapters. Title and label are
 * one value, as are link and url. Setters return the item so callers can chain them.
 */
public class AccountMenuItem {
    private int iconResource;
    private Drawable iconDrawable;
    private String iconUrl = "";
    private String label = "";
    private String summary = "";
    private String link = "";
    private String badge;
    private View.OnClickListener onClickListener;

    public int getIconResource() {
        return iconResource;
    }

    public AccountMenuItem setIconResource(int iconResource) {
        this.iconResource = iconResource;
        return this;
    }

    public Drawable getIconDrawable() {
        return iconDrawable;
    }

    public AccountMenuItem setIcon(Drawable icon) {
        this.iconDrawable = icon;
        return this;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public AccountMenuItem setIcon(String iconUrl) {
        this.iconUrl = iconUrl;
        return this;
    }

    public String getLabel() {
        return label != null ? label : "";
    }

    public AccountMenuItem setLabel(String label) {
        this.label = label;
        return this;
    }

    public AccountMenuItem setTitle(String title) {
        return setLabel(title);
    }

    public String getSummary() {
        return summary != null ? summary : "";
    }

    public AccountMenuItem setSummary(String summary) {
        this.summary = summary;
        return this;
    }

    public String getLink() {
        return link;
    }

    public AccountMenuItem setLink(String link) {
        this.link = link;
        return this;
    }

    public String getUrl() {
        return link;
    }

    public AccountMenuItem setUrl(String url) {
        return setLink(url);
    }

    public String getBadge() {
        return badge;
    }

    public AccountMenuItem setBadge(String badge) {
        this.badge = badge;
        return this;
    }

    public View.OnClickListener getOnClickListener() {
        return onClickListener;
    }

    public AccountMenuItem setOnClick(View.OnClickListener onClickListener) {
        this.onClickListener = onClickListener;
        return this;
    }
}
