/*
 * Splits the long side evenly among the models and draws each tab's icon, with its optional title
 * below, centred in its slice. The selected index is written from two sides: a tap in onTouchEvent
 * sets it and moves the pager, and the pager's listener sets it when the page changes some other
 * way. With no models the bar draws nothing and ignores touches.
 */
package com.valtarex.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;

/**
 * Row of tabs (a column when the view is taller than wide), each with an icon and a title,
 * bound to a ViewPager: tapping a tab shows its page and paging marks its tab. The selected tab
 * is filled with its model colour and shows its selected icon.
 */
public class NavigationTabBar extends View {

    /**
     * One tab: its icon, the icon shown while selected, its colour and title.
     */
    public static class Model {
        private final Drawable icon;
        private final Drawable selectedIcon;
        private final int color;
        private final String title;

        /**
         * Copies the builder's fields, so later calls on the same builder do not change a model
         * already built.
         */
        Model(Builder builder) {
            icon = builder.icon;
            selectedIcon = builder.selectedIcon;
            color = builder.color;
            title = builder.title;
        }

        public static class Builder {
            private final Drawable icon;
            private final int color;
            private Drawable selectedIcon;
            private String title;

            public Builder(Drawable icon, int color) {
                this.icon = icon;
                this.color = color;
            }

            public Builder title(String title) {
                this.title = title;
                return this;
            }

            public Builder selectedIcon(Drawable selectedIcon) {
                this.selectedIcon = selectedIcon;
                return this;
            }

            public Model build() {
                return new Model(this);
            }
        }
    }

    private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final int iconSize;
    private final int gap;
    private ArrayList<Model> models = new ArrayList<>();
    private ViewPager viewPager;
    /**
     * Not checked against models.size(); an index past the end leaves every tab unhighlighted.
     */
    private int selected;

    /**
     * Keeps the highlight in step when the page changes by swiping or from code, not only by
     * tapping the bar.
     */
    private final ViewPager.OnPageChangeListener pageListener = new ViewPager.SimpleOnPageChangeListener() {
        @Override
        public void onPageSelected(int position) {
            selected = position;
            invalidate();
        }
    };

    public NavigationTabBar(Context context) {
        this(context, null);
    }

    public NavigationTabBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public NavigationTabBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        float density = getResources().getDisplayMetrics().density;
        iconSize = Math.round(24 * density);
        gap = Math.round(4 * density);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(10 * getResources().getDisplayMetrics().scaledDensity);
    }

    public void setModels(ArrayList<Model> models) {
        this.models = models;
        requestLayout();
        invalidate();
    }

    /**
     * Binds the bar to the pager and shows page index.
     */
    public void setViewPager(ViewPager viewPager, int index) {
        if (this.viewPager != null) {
            this.viewPager.removeOnPageChangeListener(pageListener);
        }
        this.viewPager = viewPager;
        viewPager.addOnPageChangeListener(pageListener);
        // Set directly as well, so the highlight is right even if the pager reports no page change
        // for this call.
        selected = index;
        viewPager.setCurrentItem(index);
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The height defaults to 56 dp, while the width asks only the suggested minimum, so the
        // parent's spec normally decides it.
        int barSize = Math.round(56 * getResources().getDisplayMetrics().density);
        setMeasuredDimension(resolveSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                resolveSize(barSize, heightMeasureSpec));
    }

    private boolean isHorizontal() {
        return getWidth() >= getHeight();
    }

    private float tabSize() {
        // Each tab gets an equal share of the long side; a 360 px wide bar with 4 models gives 90
        // px tabs. Callers skip this when models is empty.
        return (isHorizontal() ? getWidth() : getHeight()) / (float) models.size();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (models.isEmpty()) return;
        boolean horizontal = isHorizontal();
        float size = tabSize();
        float textHeight = textPaint.descent() - textPaint.ascent();
        for (int i = 0; i < models.size(); i++) {
            Model model = models.get(i);
            float left = horizontal ? i * size : 0;
            float top = horizontal ? 0 : i * size;
            float right = horizontal ? left + size : getWidth();
            float bottom = horizontal ? getHeight() : top + size;
            boolean isSelected = i == selected;

            if (isSelected) {
                fillPaint.setColor(model.color);
                canvas.drawRect(left, top, right, bottom, fillPaint);
            }

            boolean hasTitle = model.title != null && model.title.length() > 0;
            // Icon plus, with a title, the gap and one text line; this block is centred in the
            // tab. At density 3 a 168 px tab with a 72 px icon, 12 px gap and 36 px text leaves 48
            // px, so the icon starts 24 px down.
            float contentHeight = iconSize + (hasTitle ? gap + textHeight : 0);
            float iconTop = top + (bottom - top - contentHeight) / 2f;
            int iconLeft = Math.round((left + right - iconSize) / 2f);
            Drawable icon = isSelected && model.selectedIcon != null ? model.selectedIcon : model.icon;
            if (icon != null) {
                icon.setBounds(iconLeft, Math.round(iconTop), iconLeft + iconSize, Math.round(iconTop) + iconSize);
                icon.draw(canvas);
            }
            if (hasTitle) {
                // A white title stands out on the selected tab's colour fill; other tabs write the
                // title in their model colour.
                textPaint.setColor(isSelected ? Color.WHITE : model.color);
                float baseline = iconTop + iconSize + gap - textPaint.ascent();
                canvas.drawText(model.title, (left + right) / 2f, baseline, textPaint);
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (models.isEmpty()) return false;
        if (event.getAction() == MotionEvent.ACTION_UP) {
            float pos = isHorizontal() ? event.getX() : event.getY();
            // The position divided by the tab size gives the tab under the finger, clamped so a
            // release outside the bar picks the first or last tab; x = 250 with 90 px tabs gives
            // tab 2.
            int index = Math.max(0, Math.min(models.size() - 1, (int) (pos / tabSize())));
            performClick();
            selected = index;
            if (viewPager != null) {
                viewPager.setCurrentItem(index);
            }
            invalidate();
        }
        // Returning true for every event keeps the gesture coming to this view up to ACTION_UP.
        return true;
    }
}
