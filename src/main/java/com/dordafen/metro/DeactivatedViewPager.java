/*
 * A ViewPager that ignores the user's swipes while pagingEnabled is false, which is how it starts.
 * In that state, scroll checks, touch interception and touch handling all report false until
 * setPagingEnabled(true) is called.
 */
package com.dordafen.metro;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class DeactivatedViewPager extends ViewPager {

    private boolean pagingEnabled = false;

    public DeactivatedViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean canScrollHorizontally(int direction) {
        return pagingEnabled;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // Because of the short-circuit, super never sees the event while paging is off, so the
        // pager never starts tracking a drag.
        return pagingEnabled && super.onInterceptTouchEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return pagingEnabled && super.onTouchEvent(event);
    }

    public void setPagingEnabled(boolean enabled) {
        pagingEnabled = enabled;
    }
}
