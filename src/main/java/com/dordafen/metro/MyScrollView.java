/*
 * ScrollView that forwards every scroll change to an optional listener, and reports over-scrolls
 * to a second listener only while a finger is down. overScrollBy saves the requested deltas, and
 * the onOverScrolled call that follows passes those deltas in place of the clamped scroll
 * position.
 */
package com.dordafen.metro;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ScrollView;

public class MyScrollView extends ScrollView {

    private OnOverScrolledListener overScrolledListener;
    private OnScrollChangedListener scrollChangedListener;
    private int lastOverScrollX;
    private int lastOverScrollY;
    /**
     * True from ACTION_DOWN until ACTION_UP or ACTION_CANCEL; it is set by the touch listener
     * installed in the constructor.
     */
    boolean touching;

    public interface OnOverScrolledListener {
        void onOverScrolled(ScrollView v, int scrollX, int scrollY, boolean clampedX, boolean clampedY);
    }

    public interface OnScrollChangedListener {
        void onScrollChanged(ScrollView v, int l, int t, int oldl, int oldt);
    }

    public OnOverScrolledListener getOnOverScrolledListener() {
        return overScrolledListener;
    }

        /**
         * Only the XML inflation constructor is provided, so the view is meant to be created from
         * layouts.
         */
        public MyScrollView(Context context, AttributeSet attrs) {
            super(context, attrs);
            setupTouchTracking();
        }

    void setupTouchTracking() {
        setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent e) {
                switch (e.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        touching = true;
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        touching = false;
                        break;
                }
                // Returning false leaves the event to ScrollView, so tracking touches does not
                // stop scrolling.
                return false;
            }
        });
    }

    /**
     * For example, a move with deltaY of -12 that hits the top edge is reported as scrollY -12
     * with clampedY true, not as the scroll position 0.
     */
    @Override
    protected void onOverScrolled(int scrollX, int scrollY, boolean clampedX, boolean clampedY) {
        super.onOverScrolled(scrollX, scrollY, clampedX, clampedY);

        // only report over-scrolls caused by a user touch
        if (touching && overScrolledListener != null && (clampedX || clampedY))
            overScrolledListener.onOverScrolled(this, lastOverScrollX, lastOverScrollY,  clampedX, clampedY);

    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        // Called for every change, whether or not it comes from a touch; with no listener, only
        // ScrollView handles it.
        if (scrollChangedListener != null)
            scrollChangedListener.onScrollChanged(this, l, t, oldl, oldt);

    }

    // this event is fired before onOverScrolled with signature: overScrollBy(int deltaX, int deltaY, int scrollX, int scrollY, int scrollRangeX, int scrollRangeY, int maxOverScrollX, int maxOverScrollY, boolean isTouchEvent)
    @Override
    protected boolean overScrollBy(int deltaX, int deltaY, int scrollX, int scrollY, int scrollRangeX, int scrollRangeY, int maxOverScrollX, int maxOverScrollY, boolean isTouchEvent) {

        // we take the first two args and signal them to the onOverScrolled listener
        lastOverScrollX = deltaX;
        lastOverScrollY = deltaY;

        // The deltas are stored before super is called, because super calls onOverScrolled, which
        // reads them.
        return super.overScrollBy(deltaX, deltaY, scrollX, scrollY, scrollRangeX, scrollRangeY, maxOverScrollX, maxOverScrollY, isTouchEvent);

    }

    public void setOnOverScrolledListener(OnOverScrolledListener listener) {
        overScrolledListener = listener;
    }

    public void setOnScrollChangedListener(OnScrollChangedListener listener) {
        scrollChangedListener = listener;
    }

}
