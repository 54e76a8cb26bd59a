/*
 * Keeps the toolbar's title, logo and optional action button as one JSON string under the
 * preference key "toolbar". save merges caller-supplied JSON over the stored values and writes the
 * result back. load reads the stored values and copies them into a new ToolbarConfig. Both go
 * through buildToolbarJson, which layers live input over saved values over defaults, so a save
 * needs to pass only the fields that change.
 */
package app.account;

import agenpulsa.expay.R;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

public class ToolbarConfig {
	public String title = "";
    public String logo = "";
    public ButtonConfig button = new ButtonConfig();

    // Reads key from src; otherwise from the fallback object, or returns the fallback string itself.
    private static String readString(JSONObject src, String key, Object fallback) throws JSONException {
        if (src.has(key)) return src.getString(key);
        // A JSONObject fallback must hold key itself or getString throws. buildToolbarJson only
        // passes its merged button object here, and that object always has every key.
        if (fallback instanceof JSONObject) return ((JSONObject) fallback).getString(key);
        return (String) fallback;
    }

    public static class ButtonConfig {
        public String label = "";
        public String url = "";
        public String icon = "";
        /**
         * Holds only until load copies the stored fields: a labelled button saved without
         * icon_position gets "" from buildToolbarJson instead of "start".
         */
        public String iconPosition = "start";
        public boolean showBadge = false;
        public ButtonColors colors = new ButtonColors();

        public static class ButtonColors {
            public String background = "";
            public String stroke = "";
            public String text = "";
            public String badge = "";
        }
    }

    /**
     * No JSONException escapes. A stored "toolbar" value that is not valid JSON leaves every field
     * at its initial value.
     */
    public static ToolbarConfig load(Context ctx) {
        ToolbarConfig config = new ToolbarConfig();
        try {
        	JSONObject json = buildToolbarJson(ctx, null, null);
        	config.title = json.getString("title");
            config.logo = json.getString("logo");
            
            JSONObject buttonJson = json.getJSONObject("button");
            JSONObject buttonColorsJson = buttonJson.getJSONObject("colors");
            // An empty label means no button, and that is also the default when no button was ever
            // saved. In that case button becomes null, so callers must check it before use.
            if (!buttonJson.getString("label").isEmpty()) {
	            config.button.label = buttonJson.getString("label");
	            config.button.url = buttonJson.getString("url");
	            config.button.icon = buttonJson.getString("icon");
	            config.button.iconPosition = buttonJson.getString("icon_position");
	            config.button.showBadge = buttonJson.getBoolean("show_badge");
	            config.button.colors.background = buttonColorsJson.getString("background");
	            config.button.colors.stroke = buttonColorsJson.getString("stroke");
	            config.button.colors.text = buttonColorsJson.getString("text");
	            config.button.colors.badge = buttonColorsJson.getString("badge");
            } else {
            	config.button = null;
            }
        } catch (JSONException e) {
            // keep whatever was read before the failure
        }
        return config;
    }

    // Resolve each toolbar field, using live source first, then persisted values, then defaults.
    private static JSONObject buildToolbarJson(Context ctx, JSONObject source, JSONObject buttonSource) throws JSONException {
        AppConfig app = AppConfig.getInstance(ctx);
        // A missing preference parses as {}, so every field falls back to its default. A stored
        // value that is not a JSON object throws JSONException.
        JSONObject saved = new JSONObject(app.getPrefs().getString("toolbar", "{}"));
        JSONObject savedButton = saved.has("button") ? saved.getJSONObject("button") : new JSONObject();
        JSONObject savedColors = savedButton.has("colors") ? savedButton.getJSONObject("colors") : new JSONObject();

        // The default title is "Hai, " plus the stored user_name, or the dot3 resource when there
        // is none. After any save this text is persisted, and later user_name changes no longer
        // alter it.
        JSONObject titleLogo = new JSONObject()
        		.put("title", readString(saved, "title", "Hai, " + app.getPrefs().getString("user_name", ctx.getString(R.string.dot3))))
                .put("logo", readString(saved, "logo", ""));

        // Every key is always filled, with "" or false when unsaved. That is why load reads them
        // with getString and getBoolean without has checks.
        JSONObject button = new JSONObject()
                .put("icon", readString(savedButton, "icon", ""))
                .put("icon_position", readString(savedButton, "icon_position", ""))
                .put("label", readString(savedButton, "label", ""))
                .put("url", readString(savedButton, "url", ""))
                .put("show_badge", savedButton.has("show_badge") && savedButton.getBoolean("show_badge"));

        JSONObject colors = new JSONObject()
                .put("background", readString(savedColors, "background", ""))
                .put("stroke", readString(savedColors, "stroke", ""))
                .put("text", readString(savedColors, "text", ""))
                .put("badge", readString(savedColors, "badge", ""));
        button.put("colors", colors);

        JSONObject result = new JSONObject().put("title", titleLogo.getString("title"))
        									.put("logo", titleLogo.getString("logo"))
        									.put("button", button);

        // source overrides only title and logo; other keys in it are ignored.
        if (source != null) {
            if (source.has("title")) result.put("title", source.getString("title"));
            if (source.has("logo")) result.put("logo", source.getString("logo"));
        }

        if (buttonSource != null) {
            // Colors are replaced as a group: when buttonSource has colors, any key missing there
            // becomes "", not the saved value. Example: saved background "#000" plus
            // {"colors":{"text":"#fff"}} yields background "" and text "#fff". With no colors key,
            // all four saved colors stay.
            JSONObject buttonColorsSource = buttonSource.has("colors")
                ? buttonSource.getJSONObject("colors")
                : result.getJSONObject("button").getJSONObject("colors");

            // Scalar fields fall back one by one, so {"label":"Top up"} changes only the label and
            // keeps the saved icon, url and badge.
            JSONObject buttonResult = new JSONObject()
                    .put("icon", readString(buttonSource, "icon", result.getJSONObject("button")))
                    .put("icon_position", readString(buttonSource, "icon_position", result.getJSONObject("button")))
                    .put("label", readString(buttonSource, "label", result.getJSONObject("button")))
                    .put("url", readString(buttonSource, "url", result.getJSONObject("button")))
                    .put("show_badge", buttonSource.has("show_badge")
                        ? buttonSource.getBoolean("show_badge")
                        : result.getJSONObject("button").getBoolean("show_badge"));

            JSONObject colorsResult = new JSONObject()
                    .put("background", readString(buttonColorsSource, "background", ""))
                    .put("stroke", readString(buttonColorsSource, "stroke", ""))
                    .put("text", readString(buttonColorsSource, "text", ""))
                    .put("badge", readString(buttonColorsSource, "badge", ""));
            buttonResult.put("colors", colorsResult);

            result.put("button", buttonResult);
        }

        return result;
    }

    /**
     * Unlike load, save passes JSONException on, for example for unreadable stored JSON, and then
     * writes nothing.
     */
    public static void save(Context ctx, JSONObject source, JSONObject buttonSource) throws JSONException {
        AppConfig app = AppConfig.getInstance(ctx);
        JSONObject result = buildToolbarJson(ctx, source, buttonSource);
        app.getPrefs().edit().putString("toolbar", result.toString()).apply();
    }
}
