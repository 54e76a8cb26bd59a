/*
 * Builds Material alert dialogs that carry the app's AlertDialogTheme style and a rounded
 * background drawable. Each setter override forwards to MaterialAlertDialogBuilder and returns
 * this typed as ThemedDialogBuilder, so chained calls keep access to the extra methods declared
 * here. The methods ending in Res, along with setCustomTitleView and setCustomView, are aliases
 * that route through those overrides. The background is applied inside create(), so it is in place
 * whatever order the setters were called in.
 */
package app.dialog;

import agenpulsa.expay.R;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ListAdapter;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.content.res.AppCompatResources;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

public class ThemedDialogBuilder extends MaterialAlertDialogBuilder {

    public ThemedDialogBuilder(Context context) {
        // The style resource passed here themes every dialog this builder creates, before any
        // setter runs.
        super(context, R.style.AlertDialogTheme);
    }

    @Override
    public ThemedDialogBuilder setAdapter(ListAdapter adapter, DialogInterface.OnClickListener listener) {
        super.setAdapter(adapter, listener);
        return this;
    }

    public ThemedDialogBuilder setIcon(Drawable icon) {
        // This calls the same superclass method that create() later calls with the rounded background.
        // A value set here is therefore replaced when create() runs.
        super.setBackground(icon);
        return this;
    }

    @Override
    public ThemedDialogBuilder setCancelable(boolean cancelable) {
        super.setCancelable(cancelable);
        return this;
    }

    @Override
    public ThemedDialogBuilder setCustomTitle(View view) {
        super.setCustomTitle(view);
        return this;
    }

    @Override
    public AlertDialog create() {
        // Setting the rounded drawable just before delegating makes it the background the dialog
        // is created with, replacing any background set earlier on this builder.
        super.setBackground(AppCompatResources.getDrawable(getContext(), R.drawable.bg_dialog_rounded));
        return super.create();
    }

    @Override
    public ThemedDialogBuilder setItems(CharSequence[] items, DialogInterface.OnClickListener listener) {
        super.setItems(items, listener);
        return this;
    }

    @Override
    public ThemedDialogBuilder setMessage(CharSequence message) {
        super.setMessage(message);
        return this;
    }

    @Override
    public ThemedDialogBuilder setMultiChoiceItems(CharSequence[] items, boolean[] checkedItems, DialogInterface.OnMultiChoiceClickListener listener) {
        super.setMultiChoiceItems(items, checkedItems, listener);
        return this;
    }

    @Override
    public ThemedDialogBuilder setNegativeButton(int textId, DialogInterface.OnClickListener listener) {
        super.setNegativeButton(textId, listener);
        return this;
    }

    @Override
    public ThemedDialogBuilder setNegativeButton(CharSequence text, DialogInterface.OnClickListener listener) {
        super.setNegativeButton(text, listener);
        return this;
    }

    /**
     * The Res suffix keeps this int overload for a string resource id apart from the CharSequence
     * version below; both set the neutral button.
     */
    public ThemedDialogBuilder setNeutralButtonRes(int textId, DialogInterface.OnClickListener listener) {
        super.setNeutralButton(textId, listener);
        return this;
    }

    public ThemedDialogBuilder setNeutralButton(CharSequence text, DialogInterface.OnClickListener listener) {
        super.setNeutralButton(text, listener);
        return this;
    }

    /**
     * The listener goes to the superclass builder, which attaches it to the dialog made by
     * create().
     */
    public ThemedDialogBuilder setOnDismissListener(DialogInterface.OnDismissListener listener) {
        super.setOnDismissListener(listener);
        return this;
    }

    @Override
    public ThemedDialogBuilder setOnKeyListener(DialogInterface.OnKeyListener listener) {
        super.setOnKeyListener(listener);
        return this;
    }

    @Override
    public ThemedDialogBuilder setPositiveButton(int textId, DialogInterface.OnClickListener listener) {
        super.setPositiveButton(textId, listener);
        return this;
    }

    @Override
    public ThemedDialogBuilder setPositiveButton(CharSequence text, DialogInterface.OnClickListener listener) {
        super.setPositiveButton(text, listener);
        return this;
    }

    @Override
    public ThemedDialogBuilder setSingleChoiceItems(ListAdapter adapter, int checkedItem, DialogInterface.OnClickListener listener) {
        super.setSingleChoiceItems(adapter, checkedItem, listener);
        return this;
    }

    @Override
    public ThemedDialogBuilder setSingleChoiceItems(CharSequence[] items, int checkedItem, DialogInterface.OnClickListener listener) {
        super.setSingleChoiceItems(items, checkedItem, listener);
        return this;
    }

    @Override
    public ThemedDialogBuilder setTitle(int titleId) {
        super.setTitle(titleId);
        return this;
    }

    @Override
    public ThemedDialogBuilder setTitle(CharSequence title) {
        super.setTitle(title);
        return this;
    }

    @Override
    public ThemedDialogBuilder setView(View view) {
        super.setView(view);
        return this;
    }

    /**
     * Delegates to the overridden setTitle(int), so titleId is treated as a string resource id.
     */
    public ThemedDialogBuilder setTitleRes(int titleId) {
        return setTitle(titleId);
    }

    public ThemedDialogBuilder setCustomTitleView(View view) {
        return setCustomTitle(view);
    }

    /**
     * Delegates to setView, which places the given view in the dialog's content area.
     */
    public ThemedDialogBuilder setCustomView(View view) {
        return setView(view);
    }

    /**
     * Like the other Res aliases, it adds nothing beyond the overload it calls and returns the
     * same builder for chaining.
     */
    public ThemedDialogBuilder setPositiveButtonRes(int textId, DialogInterface.OnClickListener listener) {
        return setPositiveButton(textId, listener);
    }

    public ThemedDialogBuilder setNegativeButtonRes(int textId, DialogInterface.OnClickListener listener) {
        return setNegativeButton(textId, listener);
    }
}
