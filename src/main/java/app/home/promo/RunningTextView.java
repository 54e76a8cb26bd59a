/*
 * Shows HTML text as a single-line scrolling line inside a card. bind applies the optional
 * background and text colors only outside dark mode, then sets the parsed text.
 */
package app.home.promo;

import agenpulsa.expay.R;

import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Build;
import android.text.Html;
import android.view.View;
import android.widget.TextView;

import adapters.SectionRenderer;

import com.google.android.material.card.MaterialCardView;

public class RunningTextView {

    public static class RunningTextModel {

        /**
         * Colors go through Color.parseColor, except the literal "transparent" for the background.
         * A null or empty value leaves the layout's default.
         */
        public String html, backgroundColor, textColor;

    }

    public final RunningTextModel model;
    public final View rootView;
    public final SectionRenderer host;

    private final MaterialCardView card;
    private final TextView textView;

    public RunningTextView(SectionRenderer host, RunningTextModel model) {
        this.host = host;
        this.model = model;

        rootView = View.inflate(host.activity, R.layout.main_content_running_text, null);
        card = rootView.findViewById(R.id.materialCardView);
        textView = rootView.findViewById(R.id.text);
    }

    public RunningTextView bind() {


        // In dark mode, both custom colors are skipped so the theme colors stay.
        if (!host.dataStore.isDarkMode()) {
            if (model.backgroundColor != null && !model.backgroundColor.isEmpty()) {

                if (model.backgroundColor.equals("transparent")) {
                    card.setBackgroundColor(Color.TRANSPARENT);
                    card.setCardBackgroundColor(Color.TRANSPARENT);
                } else {
                    card.setCardBackgroundColor(ColorStateList.valueOf(Color.parseColor(model.backgroundColor)));
                }
            }

            if (model.textColor != null && !model.textColor.isEmpty()) {
                textView.setTextColor(Color.parseColor(model.textColor));
            }
        }

        // FROM_HTML_MODE_LEGACY on Android N and later matches the one-argument fromHtml used on
        // older versions, so the text renders the same everywhere.
        textView.setText(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? Html.fromHtml(model.html, Html.FROM_HTML_MODE_LEGACY) : Html.fromHtml(model.html));
        // Selecting the view lets a marquee-ellipsized TextView scroll; single-line mode keeps the
        // text running along one line.
        textView.setSelected(true);
        textView.setSingleLine();

        return this;
    }

}
