/*
 * ViewPager that reports each change of its scroll position to one listener, passing both the new
 * and the previous offsets.
 */
package com.dordafen.metro;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

public class MyPager extends ViewPager {

    /**
     * The last position passed to the listener. It starts at 0,0, so a first scrollTo(0, 0)
     * reports nothing.
     */
    private int lastScrollX;
    private int lastScrollY;

    OnCustomScrollChangeListener scrollListener = null;

    public interface OnCustomScrollChangeListener {
        void onScrolled(View v, int x, int y, int oldX, int oldY);
    }

    public MyPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void scrollTo(int x, int y) {
        super.scrollTo(x, y);

        if(lastScrollX != x || lastScrollY != y) {
            int oldScrollX = lastScrollX;
            int oldScrollY = lastScrollY;
            lastScrollX = x;
            lastScrollY = y;
            invalidate();
            // scrollListener is called with no null check, so setCustomScrollChangeListener must
            // run before the first position change.
            scrollListener.onScrolled(this, lastScrollX, lastScrollY, oldScrollX, oldScrollY);
            if(!awakenScrollBars()) {
                postInvalidateOnAnimation();
            }
        }
    }

    public void setCustomScrollChangeListener(OnCustomScrollChangeListener listener) {
        scrollListener = listener;
    }

}
