/*
 * Shows the from and to station inputs with their line marks and a swap button, kept in step with
 * the static MyApplication.fromStationId and toStationId. Other code fills the inputs by setting
 * those ids and posting setFrom.<id> and setTo.<id> on EventBus; the fragment receives such events
 * only between onStart and onStop. Pressing Go on either keyboard posts route at once. A swap
 * exchanges the ids, refreshes both inputs and posts route 500 ms later. The route, clearFocus,
 * cancelRoute and mark events change only the views.
 */
package com.dordafen.metro;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageButton;
import android.widget.TextView;

import com.dordafen.metro.hongkong.R;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

public class MetroToolbar extends Fragment {

    /**
     * The fragment's view, taken in onActivityCreated. The event handler uses it to reach the
     * input method service and the window token.
     */
    View rootView;
    public MyApplication app;
    InstantAutoComplete fromInput, toInput;
    ImageButton swapButton;
    TextView fromLineMark, toLineMark;

    public MetroToolbar() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_metro_toolbar, container, false);

        return rootView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    public void startRoute() {

        EventBus.getDefault().post(new MessageEvent("route"));
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        super.onActivityCreated(savedInstanceState);

        rootView = getView();
        // The application object must be MyApplication; it supplies the localized station names
        // and the line marks.
        app = (MyApplication) getContext().getApplicationContext();

        fromInput = (InstantAutoComplete) rootView.findViewById(R.id.from);
        fromInput.setTag("from");
        fromLineMark = (TextView) rootView.findViewById(R.id.fromLineMark);
        // Both marks need a GradientDrawable background in the layout, or these casts fail; red
        // and blue are the starting fill colours.
        GradientDrawable fromMarkShape = (GradientDrawable) fromLineMark.getBackground();
        fromMarkShape.setColor(Color.RED);

        toLineMark = (TextView) rootView.findViewById(R.id.toLineMark);
        GradientDrawable toMarkShape = (GradientDrawable) toLineMark.getBackground();
        toMarkShape.setColor(Color.BLUE);

        fromInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

                // Only the Go action is handled and consumed; other actions return false, so the
                // view's default handling runs.
                if (actionId == EditorInfo.IME_ACTION_GO) {
                    MetroToolbar.this.fromInput.clearFocus();

                    InputMethodManager imm = (InputMethodManager) v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);

                    // The route event also reaches this fragment, since it is registered, and
                    // clears focus on both inputs.
                    MetroToolbar.this.startRoute();
                    return true;
                }

                return false;
            }
        });


        toInput = (InstantAutoComplete) rootView.findViewById(R.id.to);
        toInput.setTag("to");
        toInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

                if (actionId == EditorInfo.IME_ACTION_GO) {
                    MetroToolbar.this.toInput.clearFocus();
                    InputMethodManager imm = (InputMethodManager) v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                    MetroToolbar.this.startRoute();
                    return true;
                }
                return false;
            }
        });

        swapButton = (ImageButton) rootView.findViewById(R.id.swap);
        swapButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Only the station ids in fromStationId and toStationId are exchanged. Both inputs are refreshed
                // from them, and the route starts 500 ms later.
                String tmp = MyApplication.fromStationId;
                MyApplication.fromStationId = MyApplication.toStationId;
                MyApplication.toStationId = tmp;
                app.adCounter = 1;
                EventBus.getDefault().post(new MessageEvent("setFrom." + MyApplication.fromStationId ));
                EventBus.getDefault().post(new MessageEvent("setTo." + MyApplication.toStationId ));

                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        MetroToolbar.this.startRoute();
                    }
                }, 500);

            }
        });

    }

    @Override
    public void onStart() {
        super.onStart();
        // Registered only between onStart and onStop, so events posted while stopped are missed,
        // and the inputs can show old stations until the next setFrom or setTo.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(MessageEvent event) {

        // split takes a regular expression, so the dot is escaped. "setFrom.12" gives ["setFrom",
        // "12"], and a message with no dot gives one part holding the whole message.
        String[] parts = event.message.split("\\.");

        // Each input is checked on its own, so the keyboard is hidden whichever input had focus.
        if (event.message.equals("clearFocus") || event.message.equals("route")){
            if (fromInput.isFocused()) {
                fromInput.clearFocus();
                InputMethodManager imm = (InputMethodManager) rootView.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(rootView.getWindowToken(), 0);
            }
            if (toInput.isFocused()) {
                toInput.clearFocus();
                InputMethodManager imm = (InputMethodManager) rootView.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(rootView.getWindowToken(), 0);
            }
        }

        // This clears both inputs and hides both marks; MyApplication.fromStationId and toStationId keep their
        // values.
        if (event.message.equals("cancelRoute")){

            fromInput.setText("");
            fromLineMark.setText("");
            fromLineMark.setVisibility(View.GONE);
            toInput.setText("");
            toLineMark.setText("");
            toLineMark.setVisibility(View.GONE);


        }

        // A mark is shown only when it has text, so an empty mark stays hidden.
        if (event.message.equals("showMarkFrom")){
            if (fromLineMark.getText()!=null && fromLineMark.getText().length()>0)
                fromLineMark.setVisibility(View.VISIBLE);
            else fromLineMark.setVisibility(View.GONE);
        }

        if (event.message.equals("showMarkTo")){
            if (toLineMark.getText()!=null && toLineMark.getText().length()>0)
                toLineMark.setVisibility(View.VISIBLE);
            else toLineMark.setVisibility(View.GONE);
        }

        if (event.message.equals("hideMarkFrom")){
                fromLineMark.setVisibility(View.GONE);
        }

        if (event.message.equals("hideMarkTo")){
                toLineMark.setVisibility(View.GONE);
        }

        if (parts[0].equals("setFrom")){
            try {
                // Only the text after the dot is checked here. The station shown is looked up by
                // MyApplication.fromStationId, so it must be set before "setFrom.<id>" is sent. "setFrom."
                // with an empty id splits into one part and clears the field, as "setFrom.0" does.
                if ((parts.length == 1) || (parts[1].equals("0"))){
                    fromInput.setText("");
                    fromLineMark.setText("");
                    fromLineMark.setVisibility(View.GONE);
                    // This return ends the whole handler, which skips nothing that could match a
                    // setFrom message.
                    return;
                }

                // A station id not found under metro.stations throws JSONException, which is
                // logged; the input keeps its previous text.
                JSONObject station = MyApplication.metroData.getJSONObject("metro").getJSONObject("stations").getJSONObject(MyApplication.fromStationId);
                fromInput.setText(app.getLocalizedString(station, "station_name"));
                app.setLineMark(station.getString("line_id"), fromLineMark);

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        if (parts[0].equals("setTo")){
            try {
                // Same rule as for setFrom, with MyApplication.toStationId as the station id.
                if ((parts.length == 1) || (parts[1].equals("0"))){
                    toInput.setText("");
                    toLineMark.setText("");
                    toLineMark.setVisibility(View.GONE);
                    return;
                }

                JSONObject station = MyApplication.metroData.getJSONObject("metro").getJSONObject("stations").getJSONObject(MyApplication.toStationId);
                toInput.setText(app.getLocalizedString(station, "station_name"));
                app.setLineMark(station.getString("line_id"), toLineMark);

            } catch (JSONException e) {
                e.printStackTrace();
                }
        }

    }

}
