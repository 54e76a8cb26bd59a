// Stand-in for the OtpView library (com.mukesh): a one-line code field that reports when all its items are typed.
package com.mukesh;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.method.TransformationMethod;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;

import androidx.appcompat.widget.AppCompatEditText;

public class OtpView extends AppCompatEditText {

    public interface OnOtpCompletionListener {
        void onOtpCompleted(String otp);
    }

    private int itemCount = 4;
    private OnOtpCompletionListener completionListener;

    public OtpView(Context context) {
        this(context, null);
    }

    public OtpView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setInputType(InputType.TYPE_CLASS_NUMBER);
        setGravity(Gravity.CENTER);
        // Shows the digits as spaced-out text in a single field, whereas the library's OtpView
        // draws a separate box or line for each item.
        setLetterSpacing(0.5f);
        setItemCount(itemCount);
        addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (completionListener != null && s.length() == itemCount) {
                    completionListener.onOtpCompleted(s.toString());
                }
            }
        });
    }

    public void setItemCount(int count) {
        itemCount = count;
        setFilters(new InputFilter[]{new InputFilter.LengthFilter(count)});
    }

    /** Shows every typed character as the given one; null shows the characters themselves. */
    public void setMaskingChar(String mask) {
        setTransformationMethod(mask == null || mask.isEmpty() ? null : new MaskTransformation(mask.charAt(0)));
    }

    /**
     * In this stub the drawable becomes the background of the whole field, unlike the library,
     * which draws it behind each item.
     */
    public void setItemBackground(Drawable background) {
        setBackground(background);
    }

    public void setOtpCompletionListener(OnOtpCompletionListener listener) {
        completionListener = listener;
    }

    private static class MaskTransformation implements TransformationMethod {
        final char mask;

        MaskTransformation(char mask) {
            this.mask = mask;
        }

        @Override
        public CharSequence getTransformation(CharSequence source, View view) {
            return new CharSequence() {
                @Override
                public int length() {
                    return source.length();
                }

                @Override
                public char charAt(int index) {
                    return mask;
                }

                @Override
                public CharSequence subSequence(int start, int end) {
                    return new String(new char[end - start]).replace('\0', mask);
                }

                @Override
                public String toString() {
                    return subSequence(0, length()).toString();
                }
            };
        }

        @Override
        public void onFocusChanged(View view, CharSequence sourceText, boolean focused, int direction, Rect previouslyFocusedRect) {
        }
    }
}
