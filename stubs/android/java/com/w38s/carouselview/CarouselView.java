// Stand-in for the CarouselView library (not served): a horizontal slide list with a page indicator; only the members called.
package com.w38s.carouselview;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.PagerSnapHelper;
import androidx.recyclerview.widget.RecyclerView;

import carousel.CarouselAlignment;
import carousel.IndicatorAnimation;

/**
 * Slides are inflated from one layout resource and filled by the listener, one call per
 * position. Nothing is drawn until show() is called. With auto play on, the next slide comes
 * every four seconds and the last one wraps to the first.
 */
public class CarouselView extends LinearLayout {
    private static final long AUTO_PLAY_DELAY = 4000;

    private final RecyclerView recyclerView;
    private final LinearLayout indicator;
    private final LinearLayoutManager layoutManager;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private PagerSnapHelper snapHelper;
    private CarouselViewListener listener;
    private int size;
    private int resource;
    private int spacing;
    private int current;
    private boolean autoPlay;
    private boolean indicatorEnabled = true;
    private boolean scaleOnScroll;
    private int selectedColor = Color.DKGRAY;
    private int unselectedColor = Color.LTGRAY;
    private IndicatorAnimation animation = IndicatorAnimation.THIN_WORM;
    private CarouselAlignment alignment = CarouselAlignment.START;

    private final Runnable autoPlayTask = new Runnable() {
        @Override
        public void run() {
            if (size > 0) {
                recyclerView.smoothScrollToPosition((current + 1) % size);
            }
            handler.postDelayed(this, AUTO_PLAY_DELAY);
        }
    };

    public interface CarouselViewListener {
        void onBindView(View view, int position);
    }

    public CarouselView(Context context) {
        this(context, null);
    }

    public CarouselView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        recyclerView = new RecyclerView(context);
        layoutManager = new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setOverScrollMode(OVER_SCROLL_NEVER);
        addView(recyclerView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        indicator = new LinearLayout(context);
        indicator.setGravity(Gravity.CENTER);
        LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        params.topMargin = dp(6);
        addView(indicator, params);
        recyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
                if (parent.getChildAdapterPosition(view) > 0) outRect.left = spacing;
            }
        });
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView rv, int dx, int dy) {
                if (scaleOnScroll) scaleChildren();
            }

            @Override
            public void onScrollStateChanged(@NonNull RecyclerView rv, int state) {
                if (state != RecyclerView.SCROLL_STATE_IDLE) return;
                View snapped = snapHelper != null ? snapHelper.findSnapView(layoutManager) : null;
                int position = snapped != null ? layoutManager.getPosition(snapped) : layoutManager.findFirstCompletelyVisibleItemPosition();
                if (position != RecyclerView.NO_POSITION) {
                    current = position;
                    updateIndicator();
                }
            }
        });
    }

    public void setSize(int size) {
        this.size = size;
    }

    public void setResource(int resource) {
        this.resource = resource;
    }

    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    public void setCarouselViewListener(CarouselViewListener listener) {
        this.listener = listener;
    }

    public void setIndicatorUnselectedColor(int color) {
        this.unselectedColor = color;
    }

    public void setIndicatorAnimationType(IndicatorAnimation animation) {
        this.animation = animation;
    }

    public void setCarouselOffset(CarouselAlignment alignment) {
        this.alignment = alignment;
    }

    public void setSpacing(int spacing) {
        this.spacing = spacing;
    }

    public void hideIndicator(boolean hide) {
        this.indicatorEnabled = !hide;
    }

    public void setIndicatorEnabled(boolean enabled) {
        this.indicatorEnabled = enabled;
    }

    public void enableSnapping(boolean enable) {
        if (enable && snapHelper == null) {
            snapHelper = new PagerSnapHelper();
            snapHelper.attachToRecyclerView(recyclerView);
        } else if (!enable && snapHelper != null) {
            snapHelper.attachToRecyclerView(null);
            snapHelper = null;
        }
    }

    public void setScaleOnScroll(boolean scaleOnScroll) {
        this.scaleOnScroll = scaleOnScroll;
    }

    public void setCurrentItem(int position) {
        if (position < 0 || position >= size) return;
        current = position;
        if (alignment == CarouselAlignment.CENTER) {
            recyclerView.post(() -> {
                View first = layoutManager.findViewByPosition(layoutManager.findFirstVisibleItemPosition());
                int offset = first == null ? 0 : (recyclerView.getWidth() - first.getWidth()) / 2;
                layoutManager.scrollToPositionWithOffset(current, offset);
            });
        } else {
            layoutManager.scrollToPositionWithOffset(position, 0);
        }
        updateIndicator();
    }

    /** Builds the slides and the indicator; call after the setters. */
    public void show() {
        if (alignment == CarouselAlignment.CENTER) enableSnapping(true);
        recyclerView.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @NonNull
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
                View view = LayoutInflater.from(parent.getContext()).inflate(resource, parent, false);
                return new RecyclerView.ViewHolder(view) { };
            }

            @Override
            public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
                if (listener != null) listener.onBindView(holder.itemView, position);
            }

            @Override
            public int getItemCount() {
                return size;
            }
        });
        indicator.removeAllViews();
        for (int i = 0; i < size; i++) {
            View dot = new View(getContext());
            LayoutParams params = new LayoutParams(dp(6), dp(6));
            params.setMargins(dp(3), 0, dp(3), 0);
            indicator.addView(dot, params);
        }
        indicator.setVisibility(indicatorEnabled && size > 1 ? VISIBLE : GONE);
        updateIndicator();
        handler.removeCallbacks(autoPlayTask);
        if (autoPlay && size > 1) handler.postDelayed(autoPlayTask, AUTO_PLAY_DELAY);
    }

    @Override
    protected void onDetachedFromWindow() {
        handler.removeCallbacks(autoPlayTask);
        super.onDetachedFromWindow();
    }

    /**
     * Recolours and resizes plain dots in a single step, without animation, unlike the library,
     * whose indicator animation types animate the move between pages.
     */
    private void updateIndicator() {
        for (int i = 0; i < indicator.getChildCount(); i++) {
            View dot = indicator.getChildAt(i);
            boolean selected = i == current;
            GradientDrawable shape = new GradientDrawable();
            shape.setCornerRadius(dp(3));
            shape.setColor(selected ? selectedColor : unselectedColor);
            dot.setBackground(shape);
            LayoutParams params = (LayoutParams) dot.getLayoutParams();
            // The thin worm stretches the current page's dot into a bar.
            params.width = selected && animation == IndicatorAnimation.THIN_WORM ? dp(16) : dp(6);
            dot.setLayoutParams(params);
        }
    }

    private void scaleChildren() {
        float center = recyclerView.getWidth() / 2f;
        for (int i = 0; i < recyclerView.getChildCount(); i++) {
            View child = recyclerView.getChildAt(i);
            float childCenter = (child.getLeft() + child.getRight()) / 2f;
            float distance = Math.min(1f, Math.abs(center - childCenter) / Math.max(1f, recyclerView.getWidth()));
            float scale = 1f - 0.15f * distance;
            child.setScaleX(scale);
            child.setScaleY(scale);
        }
    }

    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }
}
