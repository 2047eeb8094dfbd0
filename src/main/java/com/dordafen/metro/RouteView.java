/*
 * Draws one row of a route list by hand: a vertical coloured line segment with a ringed station
 * dot, a title beside it, optional secondary text after the title and an optional smaller detail
 * line underneath. The constructors only store the strings, and draw reads them each time. It
 * converts every size from dp or sp, centres the text block vertically on the dot, and, when
 * walkingTime is set, swaps the detail for walking text with an icon.
 */
package com.dordafen.metro;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Shader;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import com.dordafen.metro.hongkong.R;

public class RouteView extends View {
    /**
     * Selects the line shape: 0 draws no line or dot, 2 runs from the top to the centre, 3 from
     * the centre to the bottom, 4 and 5 span the full height, and 5 leaves out the dot; any other
     * non-zero value gives a zero-length line with a dot.
     */
    int lineStyle = 4;
    String title = "";
    String detail = "";
    String colorHex = "AAAAAA";
    String secondaryText = "";
    String gradientColorHex = "";


    /**
     * When not null, draw replaces detail with this text, greys it and draws the walking icon in
     * front of it.
     */
    public String walkingTime = null;

    Paint linePaint;
    TextPaint textPaint;

    public RouteView(Context context, int lineStyle, String title, String detail, String colorHex) {
        super(context);
        linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint = new TextPaint();

        this.lineStyle = lineStyle;
        this.title = title;
        this.detail = detail;
        this.colorHex = colorHex;
    }

    public RouteView(Context context, int lineStyle, String title, String detail, String colorHex, String secondaryText, String gradientColorHex) {
        super(context);
        linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint = new TextPaint();

        this.lineStyle = lineStyle;
        this.title = title;
        this.detail = detail;
        this.colorHex = colorHex;
        this.gradientColorHex = gradientColorHex;

        this.secondaryText = secondaryText;

        // An arrow after the title marks that secondaryText follows it on the same row.
        if(this.secondaryText.length() > 0){
            this.title += " →";
        }
    }

    public RouteView(Context context, AttributeSet attrs) {
        super(context, attrs);
        linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint = new TextPaint();
    }

    @Override
    public void draw(Canvas canvas){
        super.draw(canvas);

        // Four dp is used as the left margin before the dot and, halved, as the gap after the dot
        // and between the text rows.
        int newWidth = (int)TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, 4, getResources().getDisplayMetrics());

        float lineWidth = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, 8, getResources().getDisplayMetrics());

        float bigDotSize = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, 20, getResources().getDisplayMetrics());

        float littleDotSize = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, 7, getResources().getDisplayMetrics());

        int fullHeight = getHeight();

        float line1Size = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_SP, 16, getResources().getDisplayMetrics());

        float line2Size = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_SP, 13, getResources().getDisplayMetrics());

        if(walkingTime != null){
            // The five spaces leave room at textX for the walking icon, which is drawn over the
            // start of this line.
            detail = "     " + walkingTime;
        }

        boolean hasDetail = detail.length() > 0;

        int color;
        int lineX;
        int line1Y;

        // Any exception, such as Color.parseColor rejecting a malformed hex string, ends drawing
        // at that point without a report.
        try {
            // Draw line
            {
                color = Color.parseColor("#" + colorHex);

                linePaint.setColor(color);
                lineX = newWidth + (int) (bigDotSize / 2);
                int startY = fullHeight / 2;
                int stopY = fullHeight / 2;

                if(lineStyle == 2 || lineStyle == 4 || lineStyle == 5){
                    startY = 0;
                }

                if(lineStyle == 3 || lineStyle == 4 || lineStyle == 5){
                    stopY = fullHeight;
                }


                if (lineStyle != 0) {
                    linePaint.setStyle(Paint.Style.STROKE);
                    linePaint.setStrokeWidth(lineWidth);

                    if (gradientColorHex.length() > 0) {
                        int gradientColor = Color.parseColor("#" + gradientColorHex);

                        // The gradient runs in canvas coordinates from gradientColor at y 0 to the
                        // line colour at a y equal to the segment's length, mirrored beyond that.
                        Shader shader = new LinearGradient(0, 0, 0, stopY - startY, gradientColor,
                                color, Shader.TileMode.MIRROR);

                        linePaint.setShader(shader);

                    }

                    canvas.drawLine(lineX, startY, lineX, stopY, linePaint);

                    // Clearing the shader keeps the gradient off the dot and off later drawing
                    // with this paint.
                    linePaint.setShader(null);
                }

                line1Y = fullHeight / 2;

                // Draw circle
                if (lineStyle != 0) {
                    linePaint.setStyle(Paint.Style.FILL);

                    if (lineStyle != 5) {
                        canvas.drawCircle(lineX, line1Y, bigDotSize / 2, linePaint);
                        canvas.drawCircle(lineX, line1Y, bigDotSize / 2, linePaint);

                        // A white inner dot of 7 dp over the 20 dp coloured dot gives the ring
                        // look.
                        linePaint.setColor(Color.WHITE);
                        canvas.drawCircle(lineX, line1Y, littleDotSize / 2, linePaint);
                        canvas.drawCircle(lineX, line1Y, littleDotSize / 2, linePaint);
                    }
                }

            }

            textPaint.setStyle(Paint.Style.FILL);
            textPaint.setAntiAlias(true);
            textPaint.setSubpixelText(true);


            textPaint.setTextSize(line1Size);
            Rect line1Bounds = new Rect();
            textPaint.setTextSize(line1Size);
            textPaint.getTextBounds(title, 0, title.length(), line1Bounds);
            // top is negative above the baseline, so this sum is the text's pixel height.
            int line1Height = line1Bounds.bottom + line1Bounds.top * -1;

            int fullDrawnHeight = line1Height;

            int line2Height = 0;
            if(hasDetail){
                Rect line2Bounds = new Rect();
                textPaint.setTextSize(line2Size);
                textPaint.getTextBounds(detail, 0, detail.length(), line2Bounds);
                line2Height = line2Bounds.bottom + line2Bounds.top * -1;

                fullDrawnHeight = line1Height + (newWidth/2) + line2Height;
            }

            // Centres the text block on the dot: at density 2, with text heights 20 and 14 and a
            // 100 px row, the gap is 4, the total 38, top 31, row1Y 51 and row2Y 69.
            int top = line1Y - fullDrawnHeight/2;

            int row1Y = top + line1Height;
            int row2Y = row1Y + (newWidth/2) + line2Height;

            int textX = lineX + (int)((newWidth/2) + bigDotSize/2);

            textPaint.setColor(color);

            // With secondary text present, the title is black and the secondary text keeps the
            // line colour.
            if(secondaryText.length() > 0){
                textPaint.setColor(Color.parseColor("#000000"));
            }

            textPaint.setTextSize(line1Size);
            canvas.drawText(
                    title,
                    textX,
                    row1Y,
                    textPaint
            );

            textPaint.setColor(color);
            if(secondaryText.length() > 0){
                textPaint.setColor(color);
                textPaint.setTextSize(line1Size);
                // Placed right after the title's measured width, plus one line width of space.
                canvas.drawText(
                        secondaryText,
                        textX + line1Bounds.width() + lineWidth,
                        row1Y,
                        textPaint
                );

            }

            if(hasDetail) {

                if (walkingTime != null) {
                    textPaint.setColor(Color.parseColor("#666666"));
                }

                textPaint.setTextSize(line2Size);
                canvas.drawText(
                        detail,
                        textX,
                        row2Y,
                        textPaint
                );
            }

            if(walkingTime != null) {
                float iconMarginTop = TypedValue.applyDimension(
                        TypedValue.COMPLEX_UNIT_DIP, 2, getResources().getDisplayMetrics());

                Bitmap myLogo = BitmapFactory.decodeResource(getResources(), R.drawable.walking);
                // The icon's top sits one title height above the detail baseline, moved down by 2
                // dp.
                canvas.drawBitmap(
                        myLogo,
                        textX,
                        row2Y - line1Height + iconMarginTop,
                        textPaint
                );
            }

        } catch (Exception e){

        }
    }
}
