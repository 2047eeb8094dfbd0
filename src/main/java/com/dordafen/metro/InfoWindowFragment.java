/*
 * Shows a map info window: it inflates a title, a subtitle and a distance text view from a layout,
 * then adds From and To buttons in code to a buttons row once the view exists. The views are
 * cached in public fields in onViewCreated, so setTitle, setSubtitle, showButtons, hideButtons and
 * any caller touching fromButton or toButton must run only after that callback; before it the
 * fields are null. Callers attach their own click listeners to the public buttons.
 */
package com.dordafen.metro;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dordafen.metro.hongkong.R;

/**
 * Info window fragment with a title, a subtitle and From/To buttons.
 */
public class InfoWindowFragment extends android.support.v4.app.Fragment {
    public TextView titleView;
    public TextView subtitleView;
    public TextView kmView;
    
    public Button fromButton;
    public Button toButton;
    public LinearLayout buttonsLayout;
    
    /**
     * Converts density-independent pixels to pixels using the display density and truncates the
     * float result. For example, 36 dp at density 1.5 gives 54 px, and 2 dp at 1.5 gives 3 px.
     */
    private static int dpToPx(Context context,int dp) {
        Resources r = context.getResources();
        int px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, r.getDisplayMetrics());
        return px;
    }    
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
        Bundle savedInstanceState) {
        // Inflate the info window layout
        View v = inflater.inflate(R.layout.info_window, container, false);
        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Cache the title and subtitle views for later use
        buttonsLayout=(LinearLayout)view.findViewById(R.id.buttons);
        titleView = (TextView) view.findViewById(R.id.title);
        subtitleView = (TextView) view.findViewById(R.id.subtitle);
        kmView = (TextView) view.findViewById(R.id.km);
        
        // The button is built in code, so the layout only has to supply the empty buttons
        // container. Clearing the transformation method stops a style's all-caps transform from
        // applying. Zeroing the padding lets the label fit the fixed 36 dp height.
        fromButton = new Button(view.getContext());
        fromButton.setText("From");
        fromButton.setTransformationMethod(null);
        fromButton.setTypeface(null, Typeface.NORMAL);
        fromButton.setPadding(0,0,0,0);
        fromButton.setBackgroundResource(R.drawable.button_callout);
        fromButton.setTextColor(Color.parseColor("#FFFFFF"));
        LinearLayout.LayoutParams fromParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dpToPx(view.getContext(), 36));
        // From gets a 2 dp right margin and To a 2 dp left margin, so the two buttons sit 4 dp
        // apart with no outer gap. Both get 2 dp on top.
        fromParams.setMargins(0,dpToPx(view.getContext(), 2), dpToPx(view.getContext(), 2), 0);
        buttonsLayout.addView(fromButton,fromParams );        
        
        toButton = new Button(view.getContext());
        toButton.setText("To");
        toButton.setTransformationMethod(null);
        toButton.setTypeface(null, Typeface.NORMAL);
        toButton.setPadding(0,0,0,0);
        toButton.setBackgroundResource(R.drawable.button_callout);
        toButton.setTextColor(Color.parseColor("#FFFFFF"));
        LinearLayout.LayoutParams toParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                dpToPx(view.getContext(), 36));
        toParams.setMargins(dpToPx(view.getContext(), 2), dpToPx(view.getContext(), 2), 0, 0);
        buttonsLayout.addView(toButton,toParams );      

    }
    public void hideButtons() {
        // GONE, unlike INVISIBLE, also gives up the row's space, so the window shrinks.
        buttonsLayout.setVisibility(View.GONE);
    }    
    
    public void setTitle(String title) {
        titleView.setText(title);
    }
    
    public void showButtons() {
        buttonsLayout.setVisibility(View.VISIBLE);
    }    
    
    public void setSubtitle(String subtitle) {
        // A null argument leaves the TextView with empty text, so null and empty subtitles both
        // take the GONE branch.
        subtitleView.setText(subtitle);
        // Hide the subtitle when it is empty
        if (subtitleView.getText() == null
            || subtitleView.getText().length() == 0) {
            subtitleView.setVisibility(View.GONE);
        } else {
            subtitleView.setVisibility(View.VISIBLE);
        }
    }
}
