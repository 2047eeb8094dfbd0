/*
 * Draws a round radar sized to the view's width: a faint green disc and, once fragment is set, a
 * wedge for the viewing direction and a white dot for each marker inside the seek-bar range.
 */
package com.dordafen.metro;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

class RadarView extends View {
    RadarFragment fragment;
    Paint paint;
    int size = 150;
    public RadarView(final Context context, final AttributeSet attrs){
        super(context, attrs);
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    }

    @Override
    public void draw(Canvas canvas){
        super.draw(canvas);

        size = getWidth();

        paint.setColor(0x330E8C0E);
        paint.setStyle(Paint.Style.FILL);
        canvas.drawCircle(size/2, size/2, size/2, paint);

        if(fragment == null){
            return;
        }

        paint.setColor(0x800E8C0E);

        // Subtracting 90 turns a bearing counted from the top into Canvas angles, which start at 3
        // o'clock, and centres the wedge on that bearing.
        canvas.drawArc(
                new RectF(0,0,size,size),
                (float) ((fragment.bearing-90) - fragment.viewAngle/2),
                fragment.viewAngle,
                true,
                paint
        );

        // Pixels per distance unit: a width of 300 and a progress of 5 give 150 / 500 = 0.3.
        double drawSize = (double)size / 2.0 / (double)(fragment.distanceSeekBar.getProgress()*100);

        paint.setColor(0xFFFFFFFF);
        for(CalloutView view : fragment.markers){
            if(view.anchorY >= fragment.distanceSeekBar.getProgress()*100){
                continue;
            }
            float toRad = (float)Math.toRadians(view.anchorX-90);
            canvas.drawCircle(
                size/2 + (float)(view.anchorY*Math.cos(toRad)*drawSize),
                size/2 + (float)(view.anchorY*Math.sin(toRad)*drawSize),
                2,
                paint
            );
        }
    }
}
