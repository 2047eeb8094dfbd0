/*
 * Draws a route as a horizontal line made of coloured segments, one for each entry in
 * diagramColor, with lengths in proportion to the matching diagramCount entries over diagramTotal.
 * Each segment has a ringed circle at each end. Unless reversed is set, a numbered badge for
 * position+1 sits at the left. When another route follows in the shared routes list, a second
 * badge for position+2 straddles the right edge and shifts right with the scroll offset given to
 * setScrolledBy, by at most 50 pixels. setPosition and setScrolledBy both trigger a redraw, and
 * setData replaces the lookup in the routes list.
 */
package com.dordafen.metro;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

public class DiagramView extends View {

    public MyApplication app;
    /**
     * These sizes are static, so every instance shares them. draw recomputes them from dp on each
     * pass, so these starting pixel values are overwritten before they are used.
     */
    private static float strokeWidth = 20;
    private static float circleSize = 56;
    private static float innerCircleSize = 16;
    Route data = null;
    Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    TextPaint textPaint = new TextPaint();
    private int position;

    /**
     * When true, no badges are drawn and the line gets more room on the left and right.
     */
    public boolean reversed = false;
    /**
     * Only the absolute value is used, capped at 50 pixels in draw.
     */
    private float scrollOffset;


    /**
     * Without setData, the route comes from routes at the index set through setPosition. If that
     * index is out of range, draw's catch swallows the exception and nothing after that point is
     * drawn.
     */
    private Route getData() {
        if (data == null)
            return MyApplication.routes.get(position);
        return data;
    }

    public DiagramView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initApp(context);
    }


    private void initApp(Context context) {
        app = (MyApplication) context.getApplicationContext();
    }


    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        try {
            float w = getWidth();
            float h = getHeight();
            paint.setStyle(Paint.Style.STROKE);
            // The stroke is 5 dp, the outer circles 14 dp and the white centres 4 dp, converted to
            // pixels for the current screen density.
            strokeWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, getResources().getDisplayMetrics());
            circleSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 14, getResources().getDisplayMetrics());
            innerCircleSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, getResources().getDisplayMetrics());
            paint.setStrokeWidth(strokeWidth);
            float textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 16, getResources().getDisplayMetrics());
            float h20 = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, getResources().getDisplayMetrics());

            float x1 = 0;
            float x2 = 0;
            // Worked example with h20 = 40 px at density 2 and w = 1000: not reversed gives x1 =
            // 20 + 40 + 5 = 65 and x2 = 1000 - 20 - 80 = 900, which leaves the 0..40 strip free
            // for the badge; reversed gives x1 = 25 and x2 = 960.
            if (reversed) {
                x1 = h20 / 2;
                x2 = w - h20 * 1;
            } else {
                x1 = h20 / 2 + h20;
                x2 = w - h20 / 2 - h20 * 2;
            }
            x1 += 5;
            float y = h / 2;
            // The line runs from x1 to x1 + sumKoef; with the numbers above, that is 65 to 955.
            float sumKoef = x2 - 10;

            // pixels per counted segment of the route
            float koef = sumKoef / getData().diagramTotal;

            // sumK is a running count, so each segment runs from the total before it to the total
            // after it. With diagramTotal 10 and counts [3, 7], koef is 89, the first segment
            // spans 65 to 332 and the second 332 to 955.
            int sumK = 0;

            int index = 0;
            for (String color: getData().diagramColor) {
                // Colours are stored without the leading '#'. A bad value makes parseColor throw,
                // and the catch at the end then stops all further drawing.
                int c = Color.parseColor("#" + color);
                paint.setColor(c);

                float xx1 = x1 + sumK * koef;
                // diagramCount is read by the same index as diagramColor, so the two lists are
                // paired entry by entry.
                sumK += getData().diagramCount.get(index);
                float xx2 = x1 + sumK * koef;

                canvas.drawLine(xx1, y, xx2, y, paint);

                paint.setStyle(Paint.Style.FILL);

                // The circles are set 5 px inward from each segment end. At a join, two circles of
                // different colours therefore sit 10 px apart.
                canvas.drawCircle(xx1+5, y, circleSize / 2, paint);
                canvas.drawCircle(xx2-5, y, circleSize / 2, paint);


                // A white dot over each coloured circle turns it into a ring. The next segment
                // sets its own colour again before drawing.
                paint.setColor(Color.WHITE);
                canvas.drawCircle(xx1+5, y, innerCircleSize / 2, paint);
                canvas.drawCircle(xx2-5, y, innerCircleSize / 2, paint);

                index++;
            }

            textPaint.setStyle(Paint.Style.FILL);
            textPaint.setAntiAlias(true);
            textPaint.setSubpixelText(true);
            textPaint.setTextSize(textSize);
            textPaint.setColor(Color.WHITE);
            Rect rect = new Rect();
            String number = position+1+"";
            textPaint.getTextBounds(number, 0, number.length(), rect);

            paint.setStyle(Paint.Style.FILL);
            paint.setColor(Color.parseColor("#2f3a57"));
            if (!reversed) {
                float y1 = (h - h20) / 2;
                float y2 = y1 + h20;
                canvas.drawRect(0, y1, h20, y2, paint);
                // ascent is negative, so rect.top lands below y1 by the text's ascent. drawText
                // uses it as the baseline, which keeps the digits inside the 0..h20 box,
                // horizontally centred.
                rect.offsetTo((int) ((h20 - rect.width()) / 2), (int) (y1 - textPaint.ascent()));
                canvas.drawText(position+1 + "", rect.left, rect.top, textPaint);
            }


            // This badge is only drawn if a route exists after this one; a reversed diagram draws
            // neither badge.
            if (!reversed && MyApplication.routes.size() > position+1) {
                float offset = Math.abs(scrollOffset);
                if (offset > 50) offset = 50;
                float xx2 = getWidth() + offset - h20 /2 - h20/4;
                float xx1 = getWidth() + offset + h20/2 ;
                float yy1 = (h - h20) / 2;
                float yy2 = yy1 + h20;
                canvas.drawRect(xx2, yy1, xx1, yy2, paint);
                // rect.left still holds the first badge's centring offset. Adding the second box's
                // left edge centres the next number in the same way, and the baseline is
                // unchanged.
                rect.offsetTo(rect.left + (int) (getWidth() + offset - h20/2 - h20/4), rect.top);
                canvas.drawText(position+2 + "", rect.left, rect.top, textPaint);
            }


        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setData(Route data) {
        this.data = data;
    }

    /**
     * The position picks the route from the shared list when no data is set, and also sets the
     * badge numbers.
     */
    public void setPosition(int position) {
        this.position = position;
        invalidate();
    }

    public void setScrolledBy(float scrollOffset) {
        this.scrollOffset = scrollOffset;
        invalidate();
    }
}
