/*
 * A TypefaceSpan that applies a given Typeface object instead of a family name, and fakes bold or
 * italic when the paint already asked for a style the typeface lacks.
 */
package app.ui2;

import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.style.TypefaceSpan;

public class TitleTypefaceSpan extends TypefaceSpan {
    private final Typeface typeface;

    public TitleTypefaceSpan(String family, Typeface tf) {
        super(family);
        typeface = tf;
    }

    @Override
    public void updateDrawState(TextPaint ds) {
        // Drawing and measuring apply the same typeface, so the measured width matches the drawn
        // text.
        applyTypeface(ds, typeface);
    }

    @Override
    public void updateMeasureState(TextPaint paint) {
        applyTypeface(paint, typeface);
    }

    private static void applyTypeface(Paint paint, Typeface tf) {
        int oldStyle;

        Typeface old = paint.getTypeface();
        if (old == null) {
            oldStyle = 0;
        } else {
            oldStyle = old.getStyle();
        }

        // Keeps the style bits the paint had that tf lacks; old BOLD (1) with tf NORMAL (0) gives
        // fake 1, so bold is faked.
        int fake = oldStyle & ~tf.getStyle();
        if ((fake & Typeface.BOLD) != 0) {
            paint.setFakeBoldText(true);
        }

        if ((fake & Typeface.ITALIC) != 0) {
            paint.setTextSkewX(-0.25f);
        }

        paint.setTypeface(tf);
    }
}
