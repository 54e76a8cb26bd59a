/*
 * A preference row that can show a bitmap in its widget frame and a spannable summary. It keeps
 * the holder from the last bind so that setImage and setSpannableSummary can update the visible
 * row directly when apply is true. Otherwise the values are only stored and take effect on the
 * next onBindViewHolder.
 */
package com.w38s.utils;

import agenpulsa.expay.R;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.SpannableString;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.preference.Preference;
import androidx.preference.PreferenceViewHolder;

public class ImagePreference extends Preference {
    @Override
    public void setTitle(CharSequence text) {
        super.setTitle(text);
    }

    /**
     * Holder from the most recent bind; it is null until the row is first bound.
     */
    PreferenceViewHolder viewHolder;

    /**
     * The image is kept here so that every rebind can restore it.
     */
    Bitmap widgetBitmap;

    public void setImage(Bitmap bitmap, boolean apply) {
        widgetBitmap = bitmap;
        // Without apply or a bound holder only the field changes, and the next bind shows it.
        if (apply && viewHolder != null) {
            LinearLayout linearLayout = (LinearLayout) viewHolder.findViewById(android.R.id.widget_frame);
            if (bitmap != null) {
                // Clears the earlier image so that repeated calls do not stack image views.
                linearLayout.removeAllViews();
                ImageView widgetImageView = (ImageView) View.inflate(getContext(),
                        R.layout.preference_widget_image, null);
                widgetImageView.setImageBitmap(bitmap);
                linearLayout.addView(widgetImageView);
                linearLayout.setVisibility(View.VISIBLE);
            } else {
                // A null bitmap only hides the frame; its old child stays until the next bind
                // clears it.
                linearLayout.setVisibility(View.GONE);
            }
        }
    }

    public void setSpannableSummary(SpannableString summary, boolean apply) {
        super.setSummary(summary);
        if (apply && viewHolder != null) {
            TextView summaryText = (TextView) viewHolder.findViewById(android.R.id.summary);
            summaryText.setText(getSummary());
        }
    }

    public ImagePreference(Context context) {
        super(context);
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);
        viewHolder = holder;
        TextView title = (TextView) holder.findViewById(android.R.id.title);
        title.setText(getTitle());
        TextView summary = (TextView) holder.findViewById(android.R.id.summary);
        summary.setText(getSummary());
        LinearLayout linearLayout = (LinearLayout) holder.findViewById(android.R.id.widget_frame);
        // Cleared on every bind because a reused holder may already contain an image view.
        linearLayout.removeAllViews();
        if (widgetBitmap != null) {
            ImageView widgetImageView = (ImageView) View.inflate(getContext(),
                    R.layout.preference_widget_image, null);
            widgetImageView.setImageBitmap(widgetBitmap);
            linearLayout.addView(widgetImageView);
            linearLayout.setVisibility(View.VISIBLE);
        } else {
            linearLayout.setVisibility(View.GONE);
        }
    }
}
