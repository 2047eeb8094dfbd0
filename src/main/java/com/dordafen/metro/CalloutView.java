/*
 * Builds a map callout: a rounded bubble holding a title, an optional subtitle and distance line,
 * a hidden right-arrow icon and a panel of From, To and Via buttons, with a small downward
 * triangle drawn beneath it as a pointer. The constructor assembles the whole view tree once.
 * Callers then fill it through the setters and public fields, toggle the button panel or arrow
 * icon, and reveal it with showCallout, which grows the callout out of its bottom centre. The
 * static colour fields are shared by the bubble background and the ArrowView fill, so by default
 * both read as one shape.
 */
package com.dordafen.metro;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Path;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.location.Location;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.OvershootInterpolator;
import android.view.animation.ScaleAnimation;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dordafen.metro.hongkong.R;

import org.json.JSONObject;
import org.mapsforge.core.model.LatLong;

public class CalloutView extends RelativeLayout {

    private TextView subtitleView;
    public TextView kmView;
    private TextView titleView;
    public Button fromButton;
    public Button toButton;
    public Button viaButton;
    public LinearLayout buttonsPanel;
    public LinearLayout bubble;
    public LinearLayout titleRow;
    public LinearLayout textColumn;
    public View arrow;
    private ImageView arrowIcon;
    public LatLong position;
    public float anchorX;
    public float anchorY;
    /**
     * Kept so setBg can recolour the bubble after construction; ArrowView does not read it and
     * keeps filling with the static bgColor.
     */
    GradientDrawable background;
    public LinearLayout container;
    FrameLayout.LayoutParams layoutParams;
    public JSONObject data;
    public int index = -1;
    public Location location;

    public CalloutView(Context context) {
        super(context);

        // Vertical column stacking the bubble over the arrow, centred horizontally so the pointer
        // sits under the bubble's middle.
        this.container = new LinearLayout(context);
        this.container.setGravity(Gravity.CENTER_HORIZONTAL);
        this.container.setOrientation(LinearLayout.VERTICAL);
        LayoutParams containerLayout = new LayoutParams(LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT);
        addView(container, containerLayout);

        this.bubble = new LinearLayout(context);
        this.bubble.setOrientation(LinearLayout.VERTICAL);

        background = new GradientDrawable();
        background.setColor(bgColor);
        background.setCornerRadius(dpToPx(context, 4));
        // A 3 px stroke in a faint translucent black; ArrowView strokes its sides with the same
        // width and colour so the outline continues around the pointer.
        background.setStroke(3, Color.parseColor("#22000000"));

        bubble.setBackground(background);
        bubble.setId(R.id.bubleid);
        int pad = dpToPx(context, 4);
        bubble.setGravity(Gravity.CENTER_HORIZONTAL);
        bubble.setPadding(pad, pad, pad, pad);
        LayoutParams bubbleLayout = new LayoutParams(LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT);
        container.addView(bubble, bubbleLayout);

        this.arrow = new ArrowView(context);
        LayoutParams arrowParams = new LayoutParams(LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT);
        arrowParams.addRule(CENTER_IN_PARENT);
        // The -3 px top margin pulls the arrow up over the bubble's 3 px bottom stroke, so the
        // triangle covers that border and joins the bubble without a visible seam.
        arrowParams.setMargins(0, -3, 0, 0);
        this.container.addView(arrow, arrowParams);

        this.titleRow = new LinearLayout(context);
        this.titleRow.setGravity(Gravity.CENTER);
        this.titleRow.setOrientation(LinearLayout.HORIZONTAL);
        // The 45 dp minimum height keeps the bubble the same height for a one-line title with no
        // subtitle or distance.
        this.titleRow.setMinimumHeight(dpToPx(context, 45));

        LayoutParams titleRowParams = new LayoutParams(LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT);
        titleRowParams.addRule(CENTER_IN_PARENT);
        bubble.addView(this.titleRow, titleRowParams);

        this.textColumn = new LinearLayout(context);
        this.textColumn.setGravity(Gravity.CENTER);
        this.textColumn.setOrientation(LinearLayout.VERTICAL);
        this.textColumn.setMinimumHeight(dpToPx(context, 45));
        LayoutParams textColumnParams = new LayoutParams(LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT);
        textColumnParams.addRule(CENTER_IN_PARENT);
        titleRow.addView(textColumn, textColumnParams);

        arrowIcon = new ImageView(context);
        arrowIcon.setImageResource(R.drawable.arrow_right);
        // Hidden by default; setArrowVisible shows it to the right of the text column.
        arrowIcon.setVisibility(GONE);
        titleRow.addView(arrowIcon);

        // Shared maximum width of 230 dp for all three text lines, so long text wraps instead of
        // widening the callout.
        int max = dpToPx(context, 230);

        this.titleView = new TextView(context);
        this.titleView.setTextColor(titleColor);
        this.titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        this.titleView.setMaxWidth(max);
        this.titleView.setGravity(Gravity.CENTER);
        LayoutParams titleViewParams = new LayoutParams(LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT);
        titleViewParams.addRule(CENTER_IN_PARENT);
        this.textColumn.addView(this.titleView, titleViewParams);

        this.subtitleView = new TextView(context);
        this.subtitleView.setTextColor(subtitleColor);
        this.subtitleView.setTypeface(Typeface.SANS_SERIF);
        this.subtitleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        this.subtitleView.setMaxWidth(max);
        this.subtitleView.setGravity(Gravity.CENTER);
        // This colour replaces the subtitleColor set above, so the subtitle renders in the system
        // dark grey; kmView below gets the same treatment.
        this.subtitleView.setTextColor(getResources().getColor(android.R.color.darker_gray));
        LinearLayout.LayoutParams subtitleParams = new LinearLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        this.textColumn.addView(this.subtitleView, subtitleParams);

        this.kmView = new TextView(context);
        this.kmView.setTextColor(subtitleColor);
        this.kmView.setTypeface(Typeface.SANS_SERIF);
        this.kmView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        this.kmView.setMaxWidth(max);
        this.kmView.setGravity(Gravity.CENTER);
        this.kmView.setTextColor(getResources().getColor(android.R.color.darker_gray));
        LinearLayout.LayoutParams kmParams = new LinearLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        this.textColumn.addView(this.kmView, kmParams);

        this.buttonsPanel = new LinearLayout(context);
        this.buttonsPanel.setOrientation(LinearLayout.VERTICAL);

        LayoutParams bpLayout = new LayoutParams(LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT);
        bpLayout.addRule(CENTER_IN_PARENT);
        bubble.addView(buttonsPanel, bpLayout);

        // Horizontal row holding From and To side by side; the Via button goes under this row,
        // directly in buttonsPanel.
        LinearLayout panelTop = new LinearLayout(context);
        panelTop.setOrientation(LinearLayout.HORIZONTAL);
        LayoutParams ptLayout = new LayoutParams(LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT);
        ptLayout.addRule(CENTER_IN_PARENT);
        buttonsPanel.addView(panelTop, ptLayout);

        fromButton = new Button(context);
        fromButton.setText("From");
        fromButton.setTransformationMethod(null);
        fromButton.setTypeface(null, Typeface.NORMAL);
        fromButton.setPadding(0, 0, 0, 0);
        fromButton.setBackgroundResource(R.drawable.button_callout);
        fromButton.setTextColor(Color.parseColor("#FFFFFF"));
        LinearLayout.LayoutParams fromLayoutParams =
                new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, dpToPx(context, 36));
        // This right margin plus the To button's left margin give a 4 dp gap between the two
        // buttons.
        fromLayoutParams.setMargins(0, dpToPx(context, 2), dpToPx(context, 2), 0);
        panelTop.addView(fromButton, fromLayoutParams);

        toButton = new Button(context);
        toButton.setText("To");
        toButton.setTransformationMethod(null);
        toButton.setTypeface(null, Typeface.NORMAL);
        toButton.setPadding(0, 0, 0, 0);
        toButton.setBackgroundResource(R.drawable.button_callout);
        toButton.setTextColor(Color.parseColor("#FFFFFF"));
        LinearLayout.LayoutParams toLayoutParams =
                new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, dpToPx(context, 36));
        toLayoutParams.setMargins(dpToPx(context, 2), dpToPx(context, 2),0, 0);
        panelTop.addView(toButton, toLayoutParams);

        viaButton = new Button(context);
        viaButton.setText("");
        viaButton.setTransformationMethod(null);
        viaButton.setTypeface(null, Typeface.NORMAL);
        viaButton.setPadding(0, 0, 0, 0);
        // Via starts with empty text and GONE, so it takes no space until a caller sets its text
        // and visibility through the public field.
        viaButton.setVisibility(View.GONE);
        viaButton.setBackgroundResource(R.drawable.button_callout);
        viaButton.setTextColor(Color.parseColor("#FFFFFF"));
        LinearLayout.LayoutParams viaLayoutParams =
                new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, dpToPx(context, 36));
        viaLayoutParams.setMargins(0, dpToPx(context, 3), 0, 0);
        buttonsPanel.addView(viaButton, viaLayoutParams);
    }


    public void setTitle(CharSequence title) {
        this.titleView.setText(title);
    }

    /**
     * Hides the subtitle line when the new text is null or empty, so the column collapses instead
     * of leaving a blank row.
     */
    public void setSubtitle(CharSequence subtitle) {
        this.subtitleView.setText(subtitle);
        this.subtitleView.setVisibility(this.subtitleView.getText() != null
                && this.subtitleView.getText().length() > 0 ? View.VISIBLE : View.GONE);
    }

    /**
     * Same collapse rule as setSubtitle, applied to the distance line.
     */
    public void setKm(CharSequence km) {
        this.kmView.setText(km);
        this.kmView.setVisibility(this.kmView.getText() != null
                && this.kmView.getText().length() > 0 ? View.VISIBLE : View.GONE);
    }

    /**
     * Recolours only the bubble drawable; the pointer triangle keeps drawing with the static
     * bgColor.
     */
    public void setBg(int c) {
        this.background.setColor(c);
    }

    /**
     * GONE rather than INVISIBLE, so the bubble shrinks to just the title row.
     */
    public void hideButtons() {
        this.buttonsPanel.setVisibility(GONE);
    }

    public void showButtons() {
        this.buttonsPanel.setVisibility(VISIBLE);
    }

    public void setArrowVisible(boolean b) {
        arrowIcon.setVisibility(b ? VISIBLE : GONE);
    }

    /**
     * Converts density-independent pixels to device pixels and truncates the fraction; for example
     * 4 dp at a density of 2.625 gives 10.5, returned as 10.
     */
    private static int dpToPx(Context ctx, int dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                dp, ctx.getResources().getDisplayMetrics());
    }

    /**
     * The scale runs from 0 to 1 about the horizontal centre and the bottom edge, so the callout
     * appears to grow out of its pointer tip. The overshoot interpolator with tension 1.2 makes it
     * swell slightly past full size before settling. AnimationSet(false) lets each child keep its
     * own interpolator and timing, so the 200 ms fade finishes before the 250 ms scale.
     */
    public void showCallout() {
        ScaleAnimation scaleAnim = new ScaleAnimation(0f, 1f, 0f, 1f,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 1f);
        scaleAnim.setInterpolator(new OvershootInterpolator(1.2f));
        scaleAnim.setDuration(250);
        AlphaAnimation fadeAnim = new AlphaAnimation(0f, 1f);
        fadeAnim.setDuration(200);
        AnimationSet anim = new AnimationSet(false);
        anim.addAnimation(scaleAnim);
        anim.addAnimation(fadeAnim);
        startAnimation(anim);
        setVisibility(VISIBLE);
    }

    /**
     * Shared by the bubble background, the text views and ArrowView. Changes reach views built
     * afterwards, and a change to bgColor also reaches any arrow on its next draw.
     */
    static int bgColor = 0xffffffff;
    static int titleColor = 0xff000000;
    static int subtitleColor = 0xff777777;

    /**
     * Downward-pointing triangle, 20 dp wide and 10 dp tall, drawn beneath the bubble as the
     * callout's pointer.
     */
    private static class ArrowView extends View {
        private Paint paint = new Paint();
        private Path path = new Path();

        public ArrowView(Context context) {
            super(context);
            // The path runs from the origin to (20 dp, 0) and down to the tip at (10 dp, 10 dp);
            // close() returns it to the origin.
            path.lineTo(dpToPx(context, 20), 0);
            path.lineTo(dpToPx(context, 10), dpToPx(context, 10));
            path.close();
        }

        @Override
        public void onDraw(Canvas canvas) {
            paint.setStyle(Style.FILL);
            paint.setColor(bgColor);
            paint.setAntiAlias(true);
            canvas.drawPath(path, paint);

            // Only the two slanted sides are stroked, starting 1 dp down, so no line is drawn
            // along the top edge where the triangle meets the bubble.
            paint.setStyle(Style.STROKE);
            paint.setStrokeWidth(3);
            paint.setColor(Color.parseColor("#22000000"));
            canvas.drawLine(0, dpToPx(getContext(), 1), dpToPx(getContext(), 10), dpToPx(getContext(), 10), paint);
            canvas.drawLine(dpToPx(getContext(), 10), dpToPx(getContext(), 10), dpToPx(getContext(), 20), dpToPx(getContext(), 1), paint);
            super.onDraw(canvas);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // Fixed size matching the path's bounds, regardless of the parent's measure specs.
            setMeasuredDimension(dpToPx(getContext(), 20), dpToPx(getContext(), 10));
        }
    }
}
