package com.zaldarix.helper.layout;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/** A ViewPager whose pages change only through its tabs, never by a swipe. */
public class NonSwipeableViewPager extends ViewPager {
    public NonSwipeableViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // Never takes touches from the pages, so their own views still get them.
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Ignores drags on the pager itself; setCurrentItem still changes pages.
        return false;
    }
}
