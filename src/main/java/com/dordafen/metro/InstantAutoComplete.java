/*
 * A station search field that shows its drop-down as soon as it is touched or focused, even when
 * empty, and reports every change through EventBus messages. The view's tag picks the role: "from"
 * means the origin, any other value the destination. The role decides which shared station id it
 * writes and which messages it posts. Picking a row stores that row's station_id, then posts
 * setFrom. or setTo. followed by the id, and then "route". Tapping the clear icon empties the text
 * and the id and posts resetRoute, setFrom.0 or setTo.0, then softCancelRoute.
 */
package com.dordafen.metro;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;

import com.dordafen.metro.hongkong.R;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

public class InstantAutoComplete extends android.support.v7.widget.AppCompatAutoCompleteTextView {
    public MyApplication app;

    public InstantAutoComplete(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize();
    }

    private void initialize() {
        app = (MyApplication) getContext().getApplicationContext();
        // The adapter's items are JSONObjects with a station_id, as onItemClick expects.
        StationAdapter adapter = new StationAdapter(getContext(),
                R.layout.instant_row);
        setAdapter(adapter);
        setDropDownWidth(ViewGroup.LayoutParams.MATCH_PARENT);

        setOnTouchListener(new OnTouchListener() {
            // Indexes into getCompoundDrawables(), which returns the drawables in left, top,
            // right, bottom order.
            final int DRAWABLE_LEFT = 0;
            final int DRAWABLE_TOP = 1;
            final int DRAWABLE_RIGHT = 2;
            final int DRAWABLE_BOTTOM = 3;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Only a finger lift checks for the clear icon. Any other action opens the
                // drop-down and returns false, so normal text handling goes on.
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    // The clear icon only exists while the field has focus, so an unfocused lift
                    // falls through here.
                    if (getCompoundDrawables()[DRAWABLE_RIGHT] == null) {
                        return false;
                    }
                    // A lift counts as a tap on the icon when it is within the icon's width of the
                    // right edge. For example, with getRight() 1000 and a 48 px icon, raw X must
                    // be at least 952.
                    if (event.getRawX() >= (getRight() - getCompoundDrawables()[DRAWABLE_RIGHT].getBounds().width())) {
                        EventBus.getDefault().post(new MessageEvent("resetRoute"));
                        setText("");
                        // A tag must be set on the view; "from" clears the origin, any other value
                        // the destination.
                        if (getTag().toString().equals("from")) {
                            MyApplication.fromStationId = "";
                            EventBus.getDefault().post(new MessageEvent("setFrom.0"));
                        } else {
                            MyApplication.toStationId = "";
                            EventBus.getDefault().post(new MessageEvent("setTo.0"));
                        }
                        EventBus.getDefault().post(new MessageEvent("softCancelRoute"));

                        // Returning true consumes the lift so the tap on the icon does nothing
                        // else.
                        return true;
                    }
                } else {
                    showDropDown();
                }
                return false;
            }
        });

        setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    if (getTag().toString().equals("from"))
                        EventBus.getDefault().post(new MessageEvent("hideMarkFrom"));
                    else
                        EventBus.getDefault().post(new MessageEvent("hideMarkTo"));
                    // The clear icon is shown only while focused and removed again on focus loss.
                    setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_highlight_off, 0);
                    InputMethodManager manager = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    manager.showSoftInput(InstantAutoComplete.this, InputMethodManager.SHOW_IMPLICIT);
                } else {
                    setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                    if (getTag().toString().equals("from"))
                        EventBus.getDefault().post(new MessageEvent("showMarkFrom"));
                    else
                        EventBus.getDefault().post(new MessageEvent("showMarkTo"));
                }
            }
        });


        setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                JSONObject json = (JSONObject) parent.getItemAtPosition(position);
                if (getTag().equals("from")) {
                    try {
                        // If station_id is missing, the shared id keeps its previous value, and
                        // the messages below still go out with it.
                        MyApplication.fromStationId = json.getString("station_id");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    EventBus.getDefault().post(new MessageEvent("setFrom." + MyApplication.fromStationId));
                } else {
                    try {
                        MyApplication.toStationId = json.getString("station_id");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    EventBus.getDefault().post(new MessageEvent("setTo." + MyApplication.toStationId));
                }
                // "route" is posted after either end changes, whichever field this is.
                EventBus.getDefault().post(new MessageEvent("route"));
            }
        });
    }


    @Override
    public boolean enoughToFilter() {
        return true;
    }

    @Override
    protected void onFocusChanged(boolean focused, int direction,
                                  Rect previouslyFocusedRect) {
        super.onFocusChanged(focused, direction, previouslyFocusedRect);
        if (focused) {
            // Filtering the current text, even if it is empty, on focus fills the drop-down right
            // away.
            performFiltering(getText(), 0);
        }
    }
}
