package account;

import app.account.GridOptions;

import org.json.JSONObject;

/**
 * The "options" object of a server-defined menu tab page. Keys are optional: style ("v2" gives
 * text tabs, anything else chips), grid_mode, mode_toggle (list/grid buttons), show_back_btn,
 * show_bottom_nav (as on the menu list page), span_count, max_lines, margins, stroke.
 */
public class PageOptions extends GridOptions {
    private String style = "";
    private boolean gridMode;
    private boolean modeToggle;
    private boolean backButton = true;
    private boolean bottomNav;

    public static PageOptions fromJson(JSONObject json) {
        PageOptions options = new PageOptions();
        options.style = json.optString("style", "");
        options.gridMode = json.optBoolean("grid_mode", false);
        options.modeToggle = json.optBoolean("mode_toggle", false);
        options.backButton = json.optBoolean("show_back_btn", true);
        options.bottomNav = json.optBoolean("show_bottom_nav", false);
        options.spanCount = json.optInt("span_count", options.spanCount);
        options.maxLines = json.optInt("max_lines", options.maxLines);
        options.margins = json.optBoolean("margins", options.margins);
        options.stroke = json.optBoolean("stroke", options.stroke);
        return options;
    }

    public String getStyle() {
        return style;
    }

    public boolean hasGridMode() {
        return gridMode;
    }

    public boolean hasModeToggle() {
        return modeToggle;
    }

    public boolean hasBackButton() {
        return backButton;
    }

    public boolean hasBottomNav() {
        return bottomNav;
    }
}
