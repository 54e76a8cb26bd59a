/*
 * Paints the background, icon and label revealed behind a RecyclerView row while it is being
 * swiped. Each instance holds one frame's canvas, row and offset dX as passed to an
 * ItemTouchHelper drawing callback; Builder configures it and draw() paints it. A positive dX
 * draws the left-side settings from the row's left edge, a negative dX the right-side ones from
 * its right edge. Builder's setters apply the same icon and color to both sides.
 */
package app.ui2;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextPaint;
import android.util.TypedValue;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import androidx.core.content.ContextCompat;

public class SwipeActionDrawer {
    private Context context;
    private Canvas canvas;
    private RecyclerView recyclerView;
    private RecyclerView.ViewHolder viewHolder;
    /**
     * Horizontal swipe offset in pixels; its sign picks the side that is drawn.
     */
    private float dX;
    private float dY;
    private int actionState;
    private boolean isCurrentlyActive;

    /**
     * Label settings per side; draw() stops before painting text while the text is null or empty.
     */
    private String rightText;
    private float rightTextSize = 14;
    private int rightTextSizeUnit = TypedValue.COMPLEX_UNIT_SP;
    private int rightTextColor = Color.DKGRAY;
    private Typeface rightTypeface = Typeface.SANS_SERIF;

    private String leftText;
    private float leftTextSize = 14;
    private int leftTextSizeUnit = TypedValue.COMPLEX_UNIT_SP;
    private int leftTextColor = Color.DKGRAY;
    private Typeface leftTypeface = rightTypeface;

    /**
     * 0, the value of Color.TRANSPARENT, means no background is painted for that side.
     */
    private int rightBackgroundColor = Color.TRANSPARENT;
    private int leftBackgroundColor = Color.TRANSPARENT;

    private int iconMargin;
    /**
     * 0 means no icon; a non-null tint recolors the icon with SRC_IN.
     */
    private int rightIconRes = 0;
    private Integer rightIconTint = null;
    private int leftIconRes = 0;
    private Integer leftIconTint = null;

    private SwipeActionDrawer() {}

    public SwipeActionDrawer(Context context, Canvas canvas, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
        this();
        this.context = context;
        this.canvas = canvas;
        this.recyclerView = recyclerView;
        this.viewHolder = viewHolder;
        this.dX = dX;
        this.dY = dY;
        this.actionState = actionState;
        this.isCurrentlyActive = isCurrentlyActive;

        // 16 dp in pixels, for example 32 px at density 2.0. It is the gap from the edge to the
        // icon and, halved, the gap between icon and text.
        iconMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, context.getResources().getDisplayMetrics());
    }

    // Builder Pattern
    public static class Builder {
        private final SwipeActionDrawer drawer;

        public Builder(Context context, Canvas canvas, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
            drawer = new SwipeActionDrawer(context, canvas, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
        }

        public Builder setIconRes(int res) {
            drawer.setIconRes(res);
            return this;
        }

        public Builder setBackgroundColor(int color) {
            drawer.setBackgroundColor(color);
            return this;
        }

        public SwipeActionDrawer build() {
            return drawer;
        }
    }

    public void draw() {
        // Draw text based on whether the swipe is to the left or right
        try {
            // Only swipe gestures are painted; drag states draw nothing.
            if (actionState == ItemTouchHelper.ACTION_STATE_SWIPE) {
                if (dX > 0) {
                    // Swiping right
                    if(leftBackgroundColor != 0) {
                        // Draw the background color
                        Drawable bg = new ColorDrawable(leftBackgroundColor);
                        // The strip grows with the swipe, from the row's left edge to left + dX.
                        bg.setBounds(viewHolder.itemView.getLeft(), viewHolder.itemView.getTop(),
                                viewHolder.itemView.getLeft() + (int) dX, viewHolder.itemView.getBottom());
                        bg.draw(canvas);
                    }

                    int iconWidth = 0;

                    // The icon appears only once the row has moved more than iconMargin; it sits
                    // at x = iconMargin on the canvas, vertically centered on the row.
                    if(leftIconRes != 0 && dX > iconMargin) {
                        // Draw left icon
                        Drawable icon = ContextCompat.getDrawable(context, leftIconRes);
                        // The icon's height serves as its width when spacing the text.
                        iconWidth = icon.getIntrinsicHeight();
                        int iconTop = viewHolder.itemView.getTop() + ((viewHolder.itemView.getBottom() - viewHolder.itemView.getTop()) / 2 - (iconWidth / 2));
                        icon.setBounds(iconMargin, iconTop, iconMargin + icon.getIntrinsicWidth(), iconTop + icon.getIntrinsicHeight());
                        if(leftIconTint != null) {
                            icon.setColorFilter(leftIconTint, PorterDuff.Mode.SRC_IN);
                        }
                        icon.draw(canvas);
                    }

                    if(leftText == null || leftText.length() == 0) {
                        return;
                    }

                    Paint textPaint = new TextPaint();
                    textPaint.setAntiAlias(true);
                    textPaint.setTextSize(TypedValue.applyDimension(leftTextSizeUnit, leftTextSize, context.getResources().getDisplayMetrics()));
                    textPaint.setColor(leftTextColor);
                    textPaint.setTypeface(leftTypeface);

                    // Vertical center plus half the text size puts the baseline roughly centered:
                    // top 100, bottom 200 and 28 px text give y = 164.
                    int textY = (int) (viewHolder.itemView.getTop() + (viewHolder.itemView.getBottom() - viewHolder.itemView.getTop()) / 2 + textPaint.getTextSize() / 2);
                    // With iconMargin 32 and a 24 px icon the text starts at 32 + 24 + 16 = 72;
                    // without an icon it starts at 32.
                    canvas.drawText(leftText, iconMargin + iconWidth + (iconWidth > 0 ? iconMargin / 2 : 0), textY, textPaint);
                } else if (dX < 0) {
                    // Swiping left
                    // Draw the background color
                    if(rightBackgroundColor != 0) {
                        ColorDrawable bg = new ColorDrawable(rightBackgroundColor);
                        // Mirror of the left case: the strip runs from right + dX to the row's
                        // right edge.
                        bg.setBounds(viewHolder.itemView.getRight() + (int) dX, viewHolder.itemView.getTop(), viewHolder.itemView.getRight(), viewHolder.itemView.getBottom());
                        bg.draw(canvas);
                    }

                    int leftImagePos = viewHolder.itemView.getRight();

                    if(rightIconRes != 0 && dX < (viewHolder.itemView.getRight() - iconMargin)) {
                        // Draw right icon
                        Drawable icon = ContextCompat.getDrawable(context, rightIconRes);
                        int iconWidth = icon.getIntrinsicHeight() / 2;
                        int iconTop = viewHolder.itemView.getTop() + ((viewHolder.itemView.getBottom() - viewHolder.itemView.getTop()) / 2 - iconWidth);
                        // The icon is right-aligned: with right 1080, iconMargin 32 and a 24 px
                        // icon, its bounds span 1024 to 1048.
                        int iconLeft = viewHolder.itemView.getRight() - iconMargin - (iconWidth * 2);
                        leftImagePos = iconLeft;
                        icon.setBounds(iconLeft, iconTop, viewHolder.itemView.getRight() - iconMargin, iconTop + icon.getIntrinsicHeight());
                        if(rightIconTint != null) {
                            icon.setColorFilter(rightIconTint, PorterDuff.Mode.SRC_IN);
                        }
                        icon.draw(canvas);
                    }

                    if(rightText == null || rightText.length() == 0) {
                        return;
                    }

                    Paint textPaint = new TextPaint();
                    textPaint.setAntiAlias(true);
                    textPaint.setTextSize(TypedValue.applyDimension(rightTextSizeUnit, rightTextSize, context.getResources().getDisplayMetrics()));
                    textPaint.setColor(rightTextColor);
                    textPaint.setTypeface(rightTypeface);
                    float textWidth = textPaint.measureText(rightText);
                    int textY = (int) (viewHolder.itemView.getTop() + (viewHolder.itemView.getBottom() - viewHolder.itemView.getTop()) / 2 + textPaint.getTextSize() / 2);
                    // Text ends half a margin before the icon, or a full margin before the row
                    // edge when no icon was drawn; with the icon above it ends at 1024 - 16 =
                    // 1008.
                    canvas.drawText(rightText, leftImagePos - textWidth - (leftImagePos == viewHolder.itemView.getRight() ? iconMargin : (iconMargin / 2)), textY, textPaint);
                }
            }
        }
        catch(Exception e) {
            // Any drawing error is printed and the frame is left partly drawn instead of
            // propagating into the RecyclerView drawing pass.
            e.printStackTrace();
        }
    }

    /**
     * Applies to both swipe directions.
     */
    public void setIconRes(int res) {
        rightIconRes = res;
        leftIconRes = res;
    }

    public void setBackgroundColor(int color) {
        rightBackgroundColor = color;
        leftBackgroundColor = color;
    }
}
