/*
 * Reformats an amount field as the user types. The digits are kept, parsed as a long and written
 * back with the Indonesian locale's grouping separators, and the cursor is moved to the end.
 */
package com.w38s;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Locale;
import java.util.Objects;

class AmountFormatWatcher implements TextWatcher {
    final EditText amount;
    final BalanceActivity activity;

    AmountFormatWatcher(BalanceActivity a, EditText amount) {
        this.activity = a;
        this.amount = amount;
    }

    @Override
    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
    }

    @Override
    public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
    }

    @Override
    public void afterTextChanged(Editable p1) {
        // The listener is removed around setText so the rewrite does not re-enter this method.
        // Empty or overlong digit strings throw NumberFormatException, which leaves the text as
        // typed.
        amount.removeTextChangedListener(this);
        try {
            String originalString = p1.toString().replaceAll("\\D", "");
            Locale id = new Locale("in","ID");
            DecimalFormat numberFormat =(DecimalFormat) NumberFormat.getInstance(id);
            numberFormat.applyPattern("#,##0.###");
            amount.setText(numberFormat.format(Long.parseLong(originalString)));
            amount.setSelection(Objects.requireNonNull(amount.getText()).length());
        } catch (NumberFormatException ignored){}
        amount.addTextChangedListener(this);
    }
}
