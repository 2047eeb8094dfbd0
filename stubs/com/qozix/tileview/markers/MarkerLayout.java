/*
 * Small replacement of TileView 2.x (com.qozix.tileview) written for this app; the library is not
 * served by any package registry. MarkerLayout: holds views pinned to base map coordinates. It
 * covers the scaled map, and each view keeps its own size and sits at x * scale + anchorX * width,
 * y * scale + anchorY * height, so it follows zoom (and pan, through the TileView's scroll).
 */
package com.qozix.tileview.markers;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;

import com.qozix.tileview.widgets.ZoomPanLayout;

public class MarkerLayout extends ViewGroup {

    public interface MarkerTapListener {
        void onMarkerTap(View view, int x, int y);
    }

    private MarkerTapListener markerTapListener;
    private final Rect hitRect = new Rect();

    public MarkerLayout(Context context) {
        super(context);
        setClipChildren(false);
    }

    public void setMarkerTapListener(MarkerTapListener listener) {
        markerTapListener = listener;
    }

    /**
     * Places the view at map point (x, y) with the given anchors. A view already in this layout is
     * moved; a view in another parent is taken from it.
     */
    public View addMarker(View view, double x, double y, float anchorX, float anchorY) {
        ViewGroup.LayoutParams old = view.getLayoutParams();
        LayoutParams params = new LayoutParams(old != null ? old.width : LayoutParams.WRAP_CONTENT,
                old != null ? old.height : LayoutParams.WRAP_CONTENT, x, y, anchorX, anchorY);
        // A view that already has a parent is moved here, whereas TileView's MarkerLayout passes
        // it straight to addView, which throws IllegalStateException for a view with a parent.
        if (view.getParent() == this) {
            view.setLayoutParams(params);
        } else {
            if (view.getParent() != null) {
                ((ViewGroup) view.getParent()).removeView(view);
            }
            addView(view, params);
        }
        measureMarker(view);
        placeMarker(view);
        return view;
    }

    /**
     * A tap at (x, y) in this layout's pixels (the scaled map): the topmost visible marker under it
     * is passed to the tap listener.
     */
    public void processHit(int x, int y) {
        if (markerTapListener == null) {
            return;
        }
        for (int i = getChildCount() - 1; i >= 0; i--) {
            View child = getChildAt(i);
            child.getHitRect(hitRect);
            if (child.getVisibility() == VISIBLE && hitRect.contains(x, y)) {
                markerTapListener.onMarkerTap(child, x, y);
                return;
            }
        }
    }

    private float getScale() {
        return getParent() instanceof ZoomPanLayout ? ((ZoomPanLayout) getParent()).getScale() : 1f;
    }

    private void measureMarker(View child) {
        ViewGroup.LayoutParams params = child.getLayoutParams();
        child.measure(spec(params.width), spec(params.height));
    }

    private static int spec(int size) {
        return size >= 0 ? MeasureSpec.makeMeasureSpec(size, MeasureSpec.EXACTLY)
                : MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
    }

    private void placeMarker(View child) {
        LayoutParams params = (LayoutParams) child.getLayoutParams();
        float scale = getScale();
        int width = child.getMeasuredWidth();
        int height = child.getMeasuredHeight();
        int left = (int) Math.round(params.x * scale + params.anchorX * width);
        int top = (int) Math.round(params.y * scale + params.anchorY * height);
        child.layout(left, top, left + width, top + height);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() != GONE) {
                measureMarker(child);
            }
        }
        setMeasuredDimension(getDefaultSize(0, widthMeasureSpec), getDefaultSize(0, heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() != GONE) {
                placeMarker(child);
            }
        }
    }

    @Override
    protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
        return p instanceof LayoutParams;
    }

    @Override
    protected LayoutParams generateDefaultLayoutParams() {
        return new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 0, 0, 0, 0);
    }

    @Override
    protected LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
        return new LayoutParams(p.width, p.height, 0, 0, 0, 0);
    }

    /** A marker's map point and anchors. */
    private static class LayoutParams extends ViewGroup.LayoutParams {
        final double x;
        final double y;
        final float anchorX;
        final float anchorY;

        LayoutParams(int width, int height, double x, double y, float anchorX, float anchorY) {
            super(width, height);
            this.x = x;
            this.y = y;
            this.anchorX = anchorX;
            this.anchorY = anchorY;
        }
    }
}
