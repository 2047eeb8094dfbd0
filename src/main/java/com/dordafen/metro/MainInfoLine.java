/*
 * Draws a grey vertical line near the left edge with a ringed circle at each end: a 20 dp grey
 * disc with a 7 dp white centre. The line starts one marker size below the top and ends one and a
 * half marker sizes above the bottom.
 */
package com.dordafen.metro;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

public class MainInfoLine extends View {

    Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public MainInfoLine(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, getResources().getDisplayMetrics());
        float strokeWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, getResources().getDisplayMetrics());
        float markerSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, getResources().getDisplayMetrics());
        float innerSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 7, getResources().getDisplayMetrics());
        float h = getHeight();

        try {

            int color = Color.parseColor("#CCCCCC");

            paint.setColor(color);

            // Worked example at density 2: the marker is 40 px and the padding 8 px, so x = 28.
            // With a height of 400, y1 = 40 and y2 = 400 - 40 - 20 = 340.
            int x = (int)markerSize / 2 + padding;

            int y1 = (int) markerSize;
            int y2 = (int) h - (int)markerSize - (int)markerSize / 2;
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(strokeWidth);
            canvas.drawLine(x, y1, x, y2, paint);

            paint.setStyle(Paint.Style.FILL);
            canvas.drawCircle(x, y1, markerSize/2, paint);
            canvas.drawCircle(x, y2, markerSize/2, paint);

            // The white centre dots are drawn over the grey discs to turn them into rings.
            paint.setColor(Color.WHITE);
            canvas.drawCircle(x, y1, innerSize/2, paint);
            canvas.drawCircle(x, y2, innerSize/2, paint);


        } catch (Exception e) {
        }
    }
}
