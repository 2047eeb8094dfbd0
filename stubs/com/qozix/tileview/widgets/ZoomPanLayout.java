/*
 * Small replacement of TileView 2.x (com.qozix.tileview) written for this app; the library is not
 * served by any package registry. ZoomPanLayout: a ViewGroup showing content of a fixed base size
 * (setSize) at a scale. It pans by drag and fling (its scroll position is the pan, in scaled
 * pixels) and zooms by pinch and double tap, within the scale limits and the minimum scale mode.
 * Subclasses lay out the content; this class keeps scale and scroll and tells the listeners.
 */
package com.qozix.tileview.widgets;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.OverScroller;

import java.util.ArrayList;
import java.util.List;

public class ZoomPanLayout extends ViewGroup {

    /** How the minimum scale is raised: FIT shows the whole content, FILL covers the view. */
    public enum MinimumScaleMode {
        FIT, FILL, NONE
    }

    public interface ZoomPanListener {
        enum Origination {
            DRAG, FLING, PINCH
        }

        void onPanBegin(int x, int y, Origination origin);

        void onPanUpdate(int x, int y, Origination origin);

        void onPanEnd(int x, int y, Origination origin);

        void onZoomBegin(float scale, Origination origin);

        void onZoomUpdate(float scale, Origination origin);

        void onZoomEnd(float scale, Origination origin);
    }

    private static final int ANIMATION_DURATION = 400;
    // keeps the scale above zero, so map coordinates can always be computed
    private static final float SCALE_FLOOR = 0.001f;

    private int baseWidth;
    private int baseHeight;
    private float scale = 1f;
    private float minScale = 0f;
    private float maxScale = 1f;
    private MinimumScaleMode minimumScaleMode = MinimumScaleMode.FILL;
    private boolean shouldLoopScale = true;

    private final List<ZoomPanListener> listeners = new ArrayList<>();
    private final GestureDetector gestureDetector;
    private final ScaleGestureDetector scaleGestureDetector;
    private final OverScroller scroller;
    private ValueAnimator animator;

    private boolean dragging;
    private boolean flinging;
    // true when the current touch went to this view and not to a child (e.g. a callout button)
    private boolean touchOnSelf;
    private float dragRemainderX;
    private float dragRemainderY;
    private float lastFocusX;
    private float lastFocusY;

    // a centring asked for before the view had a size, done at the next layout
    private boolean hasPendingCenter;
    private double pendingX;
    private double pendingY;

    public ZoomPanLayout(Context context) {
        super(context);
        setWillNotDraw(false);
        scroller = new OverScroller(context);
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                if (scaleGestureDetector.isInProgress()) {
                    return true;
                }
                if (!dragging) {
                    dragging = true;
                    dragRemainderX = 0;
                    dragRemainderY = 0;
                    notifyPanBegin(ZoomPanListener.Origination.DRAG);
                }
                // whole pixels are scrolled, the fractions are kept for the next move
                dragRemainderX += distanceX;
                dragRemainderY += distanceY;
                int dx = (int) dragRemainderX;
                int dy = (int) dragRemainderY;
                dragRemainderX -= dx;
                dragRemainderY -= dy;
                scrollBy(dx, dy);
                notifyPanUpdate(ZoomPanListener.Origination.DRAG);
                return true;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                if (scaleGestureDetector.isInProgress()) {
                    return false;
                }
                endDrag();
                flinging = true;
                notifyPanBegin(ZoomPanListener.Origination.FLING);
                scroller.fling(getScrollX(), getScrollY(), (int) -velocityX, (int) -velocityY,
                        0, getMaxScrollX(), 0, getMaxScrollY());
                postOnAnimation(flingStep);
                return true;
            }

            // as in the library: after the touch has ended and is no double tap
            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                if (touchOnSelf) {
                    onTap((int) e.getX(), (int) e.getY());
                }
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                if (!touchOnSelf) {
                    return false;
                }
                float target;
                if (scale >= maxScale) {
                    if (!shouldLoopScale) {
                        return true;
                    }
                    target = getMinimumScale();
                } else {
                    target = scale * 2;
                }
                double x = (getScrollX() + e.getX()) / scale;
                double y = (getScrollY() + e.getY()) / scale;
                animateTo(x, y, target, e.getX(), e.getY());
                return true;
            }
        });
        gestureDetector.setIsLongpressEnabled(false);
        scaleGestureDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScaleBegin(ScaleGestureDetector detector) {
                endDrag();
                lastFocusX = detector.getFocusX();
                lastFocusY = detector.getFocusY();
                notifyZoomBegin();
                return true;
            }

            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // the map point under the last focus moves to the new focus
                double x = (getScrollX() + lastFocusX) / scale;
                double y = (getScrollY() + lastFocusY) / scale;
                lastFocusX = detector.getFocusX();
                lastFocusY = detector.getFocusY();
                moveTo(x, y, getConstrainedScale(scale * detector.getScaleFactor()), lastFocusX, lastFocusY);
                return true;
            }

            @Override
            public void onScaleEnd(ScaleGestureDetector detector) {
                notifyZoomEnd();
            }
        });
        scaleGestureDetector.setQuickScaleEnabled(false);
    }

    private final Runnable flingStep = new Runnable() {
        @Override
        public void run() {
            if (!flinging) {
                return;
            }
            if (scroller.computeScrollOffset()) {
                scrollTo(scroller.getCurrX(), scroller.getCurrY());
                notifyPanUpdate(ZoomPanListener.Origination.FLING);
                postOnAnimation(this);
            } else {
                endFling();
            }
        }
    };

    /** The content's size in pixels at scale 1. */
    public void setSize(int width, int height) {
        baseWidth = width;
        baseHeight = height;
        constrainScaleAndScroll();
        requestLayout();
    }

    public void setScaleLimits(float min, float max) {
        minScale = min;
        maxScale = max;
        constrainScaleAndScroll();
    }

    public void setMinimumScaleMode(MinimumScaleMode mode) {
        minimumScaleMode = mode;
        constrainScaleAndScroll();
    }

    /** Sets the scale (kept within the limits), keeping the map point at the view's centre. */
    public void setScale(float scale) {
        zoomTo(getConstrainedScale(scale));
    }

    public float getScale() {
        return scale;
    }

    /** When true, a double tap at the maximum scale goes back to the minimum scale. */
    public void setShouldLoopScale(boolean shouldLoopScale) {
        this.shouldLoopScale = shouldLoopScale;
    }

    public void addZoomPanListener(ZoomPanListener listener) {
        listeners.add(listener);
    }

    protected int getBaseWidth() {
        return baseWidth;
    }

    protected int getBaseHeight() {
        return baseHeight;
    }

    protected int getScaledWidth() {
        return (int) (baseWidth * scale + 0.5f);
    }

    protected int getScaledHeight() {
        return (int) (baseHeight * scale + 0.5f);
    }

    /** True while the content moves by drag or fling. */
    protected boolean isPanning() {
        return dragging || flinging;
    }

    /** Called after the scale changed (the scroll is already adjusted). */
    protected void onScaleChanged(float scale) {
    }

    /** Called when a drag or fling has ended. */
    protected void onPanComplete() {
    }

    /** Called for a single tap that no child took, at (x, y) in this view's pixels. */
    protected void onTap(int x, int y) {
    }

    /** Centres the view on map point (x, y) at once, or at the first layout if there is no size yet. */
    protected void centerOn(double x, double y) {
        stopMotion();
        if (getWidth() == 0 || getHeight() == 0) {
            hasPendingCenter = true;
            pendingX = x;
            pendingY = y;
            return;
        }
        hasPendingCenter = false;
        scrollTo((int) Math.round(x * scale - getWidth() / 2.0), (int) Math.round(y * scale - getHeight() / 2.0));
    }

    /** Animates to map point (x, y) in the view's centre at the given scale; it ends exactly there. */
    protected void slideTo(double x, double y, float scale) {
        if (getWidth() == 0 || getHeight() == 0) {
            setScale(scale);
            centerOn(x, y);
            return;
        }
        hasPendingCenter = false;
        animateTo(x, y, scale, getWidth() / 2f, getHeight() / 2f);
    }

    private float getMinimumScale() {
        float min = minScale;
        if (minimumScaleMode != MinimumScaleMode.NONE && baseWidth > 0 && baseHeight > 0
                && getWidth() > 0 && getHeight() > 0) {
            float scaleX = getWidth() / (float) baseWidth;
            float scaleY = getHeight() / (float) baseHeight;
            float modeScale = minimumScaleMode == MinimumScaleMode.FIT
                    ? Math.min(scaleX, scaleY) : Math.max(scaleX, scaleY);
            min = Math.max(min, modeScale);
        }
        return Math.max(min, SCALE_FLOOR);
    }

    private float getConstrainedScale(float value) {
        return Math.max(getMinimumScale(), Math.min(maxScale, value));
    }

    private int getMaxScrollX() {
        return Math.max(0, getScaledWidth() - getWidth());
    }

    private int getMaxScrollY() {
        return Math.max(0, getScaledHeight() - getHeight());
    }

    /** Scrolls, kept within the scaled content. */
    @Override
    public void scrollTo(int x, int y) {
        super.scrollTo(Math.max(0, Math.min(getMaxScrollX(), x)), Math.max(0, Math.min(getMaxScrollY(), y)));
    }

    /** Puts map point (x, y) at view point (focusX, focusY) at the given scale. */
    private void moveTo(double x, double y, float newScale, float focusX, float focusY) {
        boolean zoomed = newScale != scale;
        scale = newScale;
        scrollTo((int) Math.round(x * newScale - focusX), (int) Math.round(y * newScale - focusY));
        if (zoomed) {
            onScaleChanged(newScale);
            for (ZoomPanListener listener : listeners) {
                listener.onZoomUpdate(newScale, ZoomPanListener.Origination.PINCH);
            }
        }
    }

    /** Changes the scale at once about the view's centre. */
    private void zoomTo(float newScale) {
        if (newScale == scale) {
            return;
        }
        float focusX = getWidth() / 2f;
        float focusY = getHeight() / 2f;
        notifyZoomBegin();
        moveTo((getScrollX() + focusX) / scale, (getScrollY() + focusY) / scale, newScale, focusX, focusY);
        notifyZoomEnd();
    }

    private void constrainScaleAndScroll() {
        float constrained = getConstrainedScale(scale);
        if (constrained != scale) {
            zoomTo(constrained);
        } else {
            scrollTo(getScrollX(), getScrollY());
        }
        if (hasPendingCenter && getWidth() > 0 && getHeight() > 0) {
            centerOn(pendingX, pendingY);
        }
    }

    private void animateTo(final double toX, final double toY, float toScale, final float focusX, final float focusY) {
        stopMotion();
        final float fromScale = scale;
        final float targetScale = getConstrainedScale(toScale);
        final double fromX = (getScrollX() + focusX) / fromScale;
        final double fromY = (getScrollY() + focusY) / fromScale;
        final boolean zooming = targetScale != fromScale;
        if (zooming) {
            notifyZoomBegin();
        }
        final ValueAnimator slide = ValueAnimator.ofFloat(0f, 1f);
        slide.setDuration(ANIMATION_DURATION);
        slide.setInterpolator(new DecelerateInterpolator());
        slide.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float t = (Float) animation.getAnimatedValue();
                moveTo(fromX + (toX - fromX) * t, fromY + (toY - fromY) * t,
                        fromScale + (targetScale - fromScale) * t, focusX, focusY);
            }
        });
        slide.addListener(new AnimatorListenerAdapter() {
            private boolean cancelled;

            @Override
            public void onAnimationCancel(Animator animation) {
                cancelled = true;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                if (!cancelled) {
                    moveTo(toX, toY, targetScale, focusX, focusY);
                }
                if (animator == slide) {
                    animator = null;
                }
                if (zooming) {
                    notifyZoomEnd();
                }
            }
        });
        animator = slide;
        slide.start();
    }

    /** Stops a running slide or fling. */
    private void stopMotion() {
        if (animator != null) {
            ValueAnimator running = animator;
            animator = null;
            running.cancel();
        }
        if (flinging) {
            scroller.forceFinished(true);
            removeCallbacks(flingStep);
            endFling();
        }
    }

    private void endDrag() {
        if (dragging) {
            dragging = false;
            notifyPanEnd(ZoomPanListener.Origination.DRAG);
            onPanComplete();
        }
    }

    private void endFling() {
        if (flinging) {
            flinging = false;
            notifyPanEnd(ZoomPanListener.Origination.FLING);
            onPanComplete();
        }
    }

    /**
     * The gesture detectors see every touch event, also those that go on to a child; a drag or a
     * pinch then takes the touch from the child (onInterceptTouchEvent).
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            stopMotion();
            hasPendingCenter = false;
        }
        scaleGestureDetector.onTouchEvent(event);
        gestureDetector.onTouchEvent(event);
        if (action == MotionEvent.ACTION_DOWN) {
            touchOnSelf = false;
        }
        super.dispatchTouchEvent(event);
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            endDrag();
        }
        return true;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        return dragging || scaleGestureDetector.isInProgress();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            touchOnSelf = true;
        }
        return true;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        constrainScaleAndScroll();
    }

    @Override
    protected void onDetachedFromWindow() {
        stopMotion();
        super.onDetachedFromWindow();
    }

    private void notifyPanBegin(ZoomPanListener.Origination origin) {
        for (ZoomPanListener listener : listeners) {
            listener.onPanBegin(getScrollX(), getScrollY(), origin);
        }
    }

    private void notifyPanUpdate(ZoomPanListener.Origination origin) {
        for (ZoomPanListener listener : listeners) {
            listener.onPanUpdate(getScrollX(), getScrollY(), origin);
        }
    }

    private void notifyPanEnd(ZoomPanListener.Origination origin) {
        for (ZoomPanListener listener : listeners) {
            listener.onPanEnd(getScrollX(), getScrollY(), origin);
        }
    }

    private void notifyZoomBegin() {
        for (ZoomPanListener listener : listeners) {
            listener.onZoomBegin(scale, ZoomPanListener.Origination.PINCH);
        }
    }

    private void notifyZoomEnd() {
        for (ZoomPanListener listener : listeners) {
            listener.onZoomEnd(scale, ZoomPanListener.Origination.PINCH);
        }
    }
}
