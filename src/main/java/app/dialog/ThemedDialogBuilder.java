package app.dialog;

import agenpulsa.expay.R;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ListAdapter;

import androidx.appcompat.app.c_2;

import g.a_2;

/**
 * Every builder setter is overridden to return this type, so chained calls keep access to the
 * extra methods here.
 */
public class ThemedDialogBuilder extends p5.b_2 {

    public ThemedDialogBuilder(Context context) {
        // The dialog style is fixed at construction for all dialogs built here.
        super(context, R.style.AlertDialogTheme);
    }

    @Override
    public ThemedDialogBuilder c(ListAdapter adapter, DialogInterface.OnClickListener listener) {
        super.c(adapter, listener);
        return this;
    }

    public ThemedDialogBuilder setIcon(Drawable icon) {
        // This calls the same superclass method that a() later calls with the rounded background.
        // A value set here is therefore replaced when a() runs.
        super.B(icon);
        return this;
    }

    @Override
    public ThemedDialogBuilder d(boolean cancelable) {
        super.d(cancelable);
        return this;
    }

    @Override
    public ThemedDialogBuilder e(View view) {
        super.e(view);
        return this;
    }

    @Override
    public ThemedDialogBuilder f(Drawable icon) {
        super.f(icon);
        return this;
    }

    @Override
    public c_2 a() {
        // Applied on every build, just before the dialog is created, so it takes effect whatever
        // setters were called earlier.
        super.B(a_2.b(b(), R.drawable.bg_dialog_rounded));
        return super.a();
    }

    @Override
    public ThemedDialogBuilder g(CharSequence[] items, DialogInterface.OnClickListener listener) {
        super.g(items, listener);
        return this;
    }

    @Override
    public ThemedDialogBuilder h(CharSequence message) {
        super.h(message);
        return this;
    }

    @Override
    public ThemedDialogBuilder i(CharSequence[] items, boolean[] checkedItems, DialogInterface.OnMultiChoiceClickListener listener) {
        super.i(items, checkedItems, listener);
        return this;
    }

    @Override
    public ThemedDialogBuilder I(int textId, DialogInterface.OnClickListener listener) {
        super.I(textId, listener);
        return this;
    }

    @Override
    public ThemedDialogBuilder k(CharSequence text, DialogInterface.OnClickListener listener) {
        super.k(text, listener);
        return this;
    }

    /**
     * Separate names distinguish the resource-id and text variants of the neutral button.
     */
    public ThemedDialogBuilder setNeutralButtonRes(int textId, DialogInterface.OnClickListener listener) {
        super.K(textId, listener);
        return this;
    }

    public ThemedDialogBuilder setNeutralButton(CharSequence text, DialogInterface.OnClickListener listener) {
        super.L(text, listener);
        return this;
    }

    public ThemedDialogBuilder setOnDismissListener(DialogInterface.OnDismissListener listener) {
        super.M(listener);
        return this;
    }

    @Override
    public ThemedDialogBuilder o(DialogInterface.OnKeyListener listener) {
        super.o(listener);
        return this;
    }

    @Override
    public ThemedDialogBuilder O(int textId, DialogInterface.OnClickListener listener) {
        super.O(textId, listener);
        return this;
    }

    @Override
    public ThemedDialogBuilder q(CharSequence text, DialogInterface.OnClickListener listener) {
        super.q(text, listener);
        return this;
    }

    @Override
    public ThemedDialogBuilder r(ListAdapter adapter, int checkedItem, DialogInterface.OnClickListener listener) {
        super.r(adapter, checkedItem, listener);
        return this;
    }

    @Override
    public ThemedDialogBuilder s(CharSequence[] items, int checkedItem, DialogInterface.OnClickListener listener) {
        super.s(items, checkedItem, listener);
        return this;
    }

    @Override
    public ThemedDialogBuilder t(int titleId) {
        super.t(titleId);
        return this;
    }

    @Override
    public ThemedDialogBuilder u(CharSequence title) {
        super.u(title);
        return this;
    }

    @Override
    public ThemedDialogBuilder v(View view) {
        super.v(view);
        return this;
    }
}
