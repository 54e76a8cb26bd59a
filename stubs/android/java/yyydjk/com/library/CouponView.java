// Stand-in for the CouponView library (yyydjk.com.library): a layout drawn as a ticket, its background cut by a semicircle on each side.
package yyydjk.com.library;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.Region;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class CouponView extends LinearLayout {
    private final Path notches = new Path();
    private final float radius;

    public CouponView(Context context) {
        this(context, null);
    }

    public CouponView(Context context, AttributeSet attrs) {
        super(context, attrs);
        radius = 8 * getResources().getDisplayMetrics().density;
        setWillNotDraw(false);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        notches.reset();
        notches.addCircle(0, h / 2f, radius, Path.Direction.CW);
        notches.addCircle(w, h / 2f, radius, Path.Direction.CW);
    }

    @Override
    public void draw(Canvas canvas) {
        // The background (set with setBackgroundResource) and the children are drawn outside the
        // two side notches, which gives the ticket shape.
        canvas.save();
        canvas.clipPath(notches, Region.Op.DIFFERENCE);
        super.draw(canvas);
        canvas.restore();
    }
}
