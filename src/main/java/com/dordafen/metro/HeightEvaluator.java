/*
 * Drives a height animation: each step sets the interpolated height on the view's layout params
 * and asks for a new layout, so the view actually resizes.
 */
package com.dordafen.metro;

import android.animation.TypeEvaluator;
import android.view.View;
import android.view.ViewGroup;

/**
 * Animates a view's height: each step sets the interpolated height on the view's LayoutParams.
 */
public class HeightEvaluator implements TypeEvaluator<Integer> {
    private final View view;

    public HeightEvaluator(View view) {
        this.view = view;
    }

    @Override
    public Integer evaluate(float fraction, Integer startValue, Integer endValue) {
        // An overshooting interpolator may go below 0, which LayoutParams would read as
        // MATCH_PARENT or WRAP_CONTENT.
        int height = Math.max(0, Math.round(startValue + (endValue - startValue) * fraction));
        ViewGroup.LayoutParams params = view.getLayoutParams();
        if (params != null) {
            // Example: start 0, end 200 and fraction 0.25 give 50. A view without layout params is
            // not touched, but the value is still returned.
            params.height = height;
            view.requestLayout();
        }
        return height;
    }
}
