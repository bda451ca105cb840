/*
 * Horizontal scrolling strip of text tabs bound to a ViewPager. setViewPager registers the page
 * listener and builds one equally weighted tab per adapter page; tapping a tab sets the pager's
 * current item. As the pager scrolls, the listener records the page position and fractional
 * offset, scrolls the strip to keep that tab centred and invalidates, so onDraw slides the
 * indicator bar from the current tab toward the next. onPageSelected updates which tab is selected
 * and dimmed.
 */
package org.cylerix.dk.qrdog.customwidget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import org.cylerix.dk.barkcode.R;
import org.cylerix.dk.qrdog.shared.Defaults;

/**
 * Tab strip for a ViewPager: one tab per page with the adapter's page title, a tap selects the
 * page, and an indicator under the tabs follows the pager as it scrolls.
 */
public class IconTextPagerSlidingTabStrip extends HorizontalScrollView {
    private final LinearLayout tabsContainer;
    private final Paint indicatorPaint = new Paint();
    private ViewPager pager;
    /**
     * Shared by the page listener and onDraw; currentOffset is the 0..1 fraction of the way toward
     * page currentPosition + 1.
     */
    private int currentPosition = 0;
    private float currentOffset = 0f;

    private final ViewPager.OnPageChangeListener pageListener = new ViewPager.SimpleOnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            currentPosition = position;
            currentOffset = positionOffset;
            View tab = tabsContainer.getChildAt(position);
            if (tab != null) {
                // Centres the tab under the scroll position, e.g. tab left 300, tab width 200,
                // offset 0.5, strip width 1000 gives 300 + 100 - 400 = 0.
                smoothScrollTo(tab.getLeft() + (int) (positionOffset * tab.getWidth()) - (getWidth() - tab.getWidth()) / 2, 0);
            }
            invalidate();
        }

        @Override
        public void onPageSelected(int position) {
            selectTab(position);
        }
    };

    public IconTextPagerSlidingTabStrip(Context context, AttributeSet attrs) {
        super(context, attrs);
        setFillViewport(true);
        // A ViewGroup skips onDraw by default, and the indicator is drawn there.
        setWillNotDraw(false);
        setHorizontalScrollBarEnabled(false);
        tabsContainer = new LinearLayout(context);
        tabsContainer.setOrientation(LinearLayout.HORIZONTAL);
        addView(tabsContainer, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        // The same theme colour is reused for the tab titles when the tabs are built.
        indicatorPaint.setColor(Defaults.resolveThemeColor(context, R.attr.themeToolbarColorForeground));
    }

    public void setViewPager(ViewPager pager) {
        this.pager = pager;
        // Removing first keeps a repeated setViewPager with the same pager from registering the
        // listener twice.
        pager.removeOnPageChangeListener(pageListener);
        pager.addOnPageChangeListener(pageListener);
        notifyDataSetChanged();
    }

    /**
     * Rebuilds the tabs from the pager's adapter.
     */
    private void notifyDataSetChanged() {
        tabsContainer.removeAllViews();
        PagerAdapter adapter = pager.getAdapter();
        // A pager without an adapter gives zero tabs, so the loop never touches the null adapter.
        int count = adapter == null ? 0 : adapter.getCount();
        for (int i = 0; i < count; i++) {
            // Each click listener captures its own final copy of the index, so every tab selects
            // its own page.
            final int position = i;
            TextView tab = new TextView(getContext());
            tab.setText(adapter.getPageTitle(i));
            tab.setGravity(Gravity.CENTER);
            tab.setSingleLine();
            tab.setTextColor(indicatorPaint.getColor());
            int padding = (int) Defaults.dpToPx(getContext(), 12);
            tab.setPadding(padding, 0, padding, 0);
            tab.setFocusable(true);
            tab.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    pager.setCurrentItem(position);
                }
            });
            // Zero width with weight 1 makes all tabs share the strip width equally.
            tabsContainer.addView(tab, new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1f));
        }
        // Resynchronises the indicator and selection with the pager after a rebuild, at rest with
        // no offset.
        currentPosition = pager.getCurrentItem();
        currentOffset = 0f;
        selectTab(currentPosition);
    }

    private void selectTab(int position) {
        for (int i = 0; i < tabsContainer.getChildCount(); i++) {
            View tab = tabsContainer.getChildAt(i);
            tab.setSelected(i == position);
            // Unselected titles are drawn dimmer than the selected one.
            tab.setAlpha(i == position ? 1f : 0.7f);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Null when there are no tabs or the position lies beyond them, in which case no indicator
        // is drawn.
        View tab = tabsContainer.getChildAt(currentPosition);
        if (tab == null) {
            return;
        }
        float left = tab.getLeft();
        float right = tab.getRight();
        // Between two pages the indicator slides from one tab towards the next.
        View next = tabsContainer.getChildAt(currentPosition + 1);
        if (next != null && currentOffset > 0f) {
            // Linear interpolation of both edges, e.g. current tab 0..200, next tab 200..400,
            // offset 0.25 gives an indicator from 50 to 250.
            left += currentOffset * (next.getLeft() - left);
            right += currentOffset * (next.getRight() - right);
        }
        // The indicator is a 3 dp bar along the bottom edge of the strip.
        float height = Defaults.dpToPx(getContext(), 3);
        canvas.drawRect(left, getHeight() - height, right, getHeight(), indicatorPaint);
    }
}
