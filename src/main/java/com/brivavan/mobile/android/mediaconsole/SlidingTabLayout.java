/*
 * Fills an inner strip with one inflated tab per pager page, each with a click listener that turns
 * the pager. The strip also listens to the pager: each scroll stores the page and its fraction,
 * and a redraw paints the bar from them. setTabViewLayout must come before setViewPager, and
 * prepareTabs before reusing the view for another pager, or the new tabs are added after the old
 * ones.
 */
package com.brivavan.mobile.android.mediaconsole;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import unnamed.ConnectionCheck;

/**
 * A row of tabs over a ViewPager, one for each page and titled with the page's title, with a bar
 * in the indicator colour under the current page's tab that slides as the pager turns. Tapping a
 * tab turns the pager to its page.
 */
public class SlidingTabLayout extends HorizontalScrollView {

    private final TabStrip tabStrip;
    private int tabViewLayout;

    public SlidingTabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setHorizontalScrollBarEnabled(false);
        // Fill-viewport stretches the strip to the view's full width when the tabs together are
        // narrower.
        setFillViewport(true);
        tabStrip = new TabStrip(context);
        addView(tabStrip, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
    }

    /**
     * The layout of one tab: a TextView.
     */
    public void setTabViewLayout(int layoutId) {
        tabViewLayout = layoutId;
    }

    /**
     * The indicator takes these colours in turn, one for each tab.
     */
    public void setIndicatorColors(int[] colors) {
        tabStrip.indicatorColors = colors;
        tabStrip.invalidate();
    }

    /**
     * Drops the tabs of an earlier pager.
     */
    public void prepareTabs() {
        tabStrip.removeAllViews();
    }

    public void setViewPager(ViewPager pager) {
        PagerAdapter adapter = pager.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            // The strip is passed as parent but not attached, so the tab gets the strip's layout
            // params before addView. The layout's root must be a TextView or the cast throws, and
            // the field starts at 0 until setTabViewLayout sets it.
            TextView tab = (TextView) LayoutInflater.from(getContext()).inflate(tabViewLayout, tabStrip, false);
            tab.setText(adapter.getPageTitle(i));
            tab.setOnClickListener(new TabClickListener(pager, i));
            tabStrip.addView(tab);
        }
        // Places the bar under the current page's tab at once, without waiting for the first
        // scroll event.
        tabStrip.onPageScrolled(pager.getCurrentItem(), 0f, 0);
        pager.addOnPageChangeListener(tabStrip);
    }

    private static final class TabClickListener implements View.OnClickListener {

        private final ViewPager pager;
        private final int position;

        TabClickListener(ViewPager pager, int position) {
            this.pager = pager;
            this.position = position;
        }

        @Override
        public void onClick(View view) {
            pager.setCurrentItem(position);
        }
    }

    private static final class TabStrip extends LinearLayout implements ViewPager.OnPageChangeListener {

        /**
         * Gray until setIndicatorColors replaces it. An empty array would make the modulo in
         * onDraw divide by zero.
         */
        int[] indicatorColors = new int[] { Color.GRAY };
        private final Paint paint = new Paint();
        private final int thickness;
        private int position;
        private float offset;

        TabStrip(Context context) {
            super(context);
            setWillNotDraw(false);
            // The bar is 3 dp tall, converted to pixels once for this display.
            thickness = ConnectionCheck.dpToPx(context, 3);
        }

        @Override
        public void onPageScrolled(int position, float offset, int offsetPixels) {
            this.position = position;
            this.offset = offset;
            invalidate();
        }

        @Override
        public void onPageSelected(int position) {
        }

        @Override
        public void onPageScrollStateChanged(int state) {
        }

        @Override
        protected void onDraw(Canvas canvas) {
            // The pager's page can have no tab yet, for example after prepareTabs cleared the
            // strip, so nothing is drawn.
            if (position >= getChildCount()) {
                return;
            }
            View tab = getChildAt(position);
            float left = tab.getLeft();
            float right = tab.getRight();
            // The bar slides between a tab's edges and the next tab's edges by the scroll
            // fraction. Example: tab at 0..100, next at 100..250, offset 0.4 gives left 0 + 0.4 ×
            // 100 = 40 and right 100 + 0.4 × 150 = 160. On the last tab, or with no offset, the
            // bar sits exactly under the tab.
            if ((offset > 0f) && (position + 1 < getChildCount())) {
                View next = getChildAt(position + 1);
                left += offset * (next.getLeft() - left);
                right += offset * (next.getRight() - right);
            }
            // Colours cycle by position: with two colours, tab 3 takes colors[1].
            paint.setColor(indicatorColors[position % indicatorColors.length]);
            canvas.drawRect(left, getHeight() - thickness, right, getHeight(), paint);
        }
    }
}
