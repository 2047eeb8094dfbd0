/*
 * Shows one airport's departures or arrivals board. A two-tab header picks the direction,
 * refresh() fetches a page of flights over Volley and hands the "x" array to a FlightAdapter, and
 * a clock shows the date and time in the airport's time zone. The fields loading, showArrivals,
 * lastShowArrivals, page and nextPage are shared by the tab, button, swipe, scroll, search and
 * timer callbacks, which set them and then call refresh(). A finished request re-arms a reload
 * three minutes later, except a null response, which retries after 300 ms. refresh() and
 * loadMoreIfAtEnd() use objects that onCreateView creates, and setMenuVisibility calls them only
 * once the handlers exist.
 */
package com.dordafen.metro;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TabHost;
import android.widget.TextView;

import com.dordafen.metro.hongkong.R;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DepartureFragment extends android.support.v4.app.Fragment {

    MyApplication app;
    static String logTag = "airport";
    /**
     * Static, so every instance of this fragment shares one queue, and each onCreateView replaces
     * it with a new one.
     */
    private static com.android.volley.RequestQueue requestQueue;
    private String airportId;
    public TextView airportNameView;
    public TextView airportCodeView;
    /**
     * Flights shown so far: replaced by a plain load, extended by an appended page.
     */
    public JSONArray results;
    private RecyclerView recyclerView;
    private FlightAdapter adapter;
    private LinearLayoutManager layoutManager;
    public View.OnClickListener clickListener;
    private Handler updateHandler;
    private Handler clockHandler;
    private ImageButton refreshButton;
    private SwipeRefreshLayout swipeRefresh;
    /**
     * Stays "UTC" if the airport config cannot be read before the "tz" key.
     */
    String timeZone = "UTC";
    TextView dateView;
    static String language;
    private boolean showArrivals = false;
    /**
     * True from sending a request until its response or error arrives; it blocks duplicate loads.
     */
    private boolean loading = false;
    /**
     * Direction of the latest request; refresh() compares it with showArrivals to tell a tab
     * switch from a repeat load.
     */
    private boolean lastShowArrivals = false;
    /**
     * Sent as the "p" query parameter; tab changes reset it to 0 and a swipe increments it.
     */
    private int page = 0;
    /**
     * When set, the next request adds "&n" and its rows are appended. It stays set after that page
     * arrives, and only the tab, refresh button, swipe, timed reload and setMenuVisibility clear
     * it.
     */
    private boolean nextPage = false;
    /**
     * Mirrors setMenuVisibility, so scrolling loads more only while the fragment is shown.
     */
    boolean visible = false;
    private ProgressBar progressBar;

    /**
     * Copies the elements of each array in argument order into a new array without changing the
     * inputs, e.g. [a,b] and [c] give [a,b,c]. A null argument throws NullPointerException.
     */
    private JSONArray concatArrays(JSONArray... arguments) throws JSONException {
        JSONArray joinedArray = new JSONArray();
        for (JSONArray array : arguments) {
            for (int i = 0; i < array.length(); i++) {
                joinedArray.put(array.get(i));
            }
        }
        return joinedArray;
    }

    // Reloads the schedule after three minutes
    private void scheduleRefresh() {
        // Drops any pending reload, so at most one timed reload is queued at a time.
        if (updateHandler != null) updateHandler.removeCallbacksAndMessages(null);
        updateHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                nextPage = false;
                refresh();
            }
        }, 180000);
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                  ViewGroup container,
                  Bundle savedInstanceState) {
        app = (MyApplication) getActivity().getApplicationContext();
        requestQueue = com.android.volley.toolbox.Volley.newRequestQueue(getContext());
        // Language is sent as "ln" in the schedule URL, with "en_GB" sent as plain "en".
        language = ((LocaleActivity) getActivity()).language;
        if (language.equals("en_GB")) language = "en";
        View v = inflater.inflate(R.layout.fragment_main, container, false);
        ImageButton leftButton = (ImageButton) v.findViewById(R.id.LeftButton);
        ImageButton rightButton = (ImageButton) v.findViewById(R.id.RightButton);
        // Main-looper handler for timed reloads; its existence also tells setMenuVisibility that
        // the view has been built.
        updateHandler = new Handler(MyApplication.getAppContext().getMainLooper());
        Log.d("UPD", "Created handler: " + updateHandler.toString());

        TabHost host = (TabHost) v.findViewById(R.id.tabHost);
        host.setup();

        //Tab 1
        TabHost.TabSpec spec = host.newTabSpec("tag1");
        spec.setContent(R.id.tab1);
        spec.setIndicator(getContext().getString(R.string.departures));
        host.addTab(spec);

        spec = host.newTabSpec("tag2");
        spec.setContent(R.id.tab2);
        spec.setIndicator(getContext().getString(R.string.arrivals));
        host.addTab(spec);

        progressBar = (ProgressBar) v.findViewById(R.id.next12progress);


        host.setCurrentTab(0);
        // Switching tabs restarts at page 0 with no append and flips direction. refresh() then
        // sees the mismatch with lastShowArrivals, cancels any request in flight and clears the
        // list.
        host.setOnTabChangedListener(new TabHost.OnTabChangeListener() {

            @Override
            public void onTabChanged(String tabId) {
                if (tabId.equals("tag1")) {
                    page = 0;
                    nextPage = false;
                    showArrivals = false;
                    refresh();
                }
                if (tabId.equals("tag2")) {
                    page = 0;
                    nextPage = false;
                    showArrivals = true;
                    refresh();
                }
            }
        });

        refreshButton = (ImageButton) v.findViewById(R.id.refresh);
        // Reloads the current page and replaces the list rather than appending.
        refreshButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                nextPage = false;
                refresh();
            }
        });

        try {
            // Reads the "airport" object from app config for the id used in request URLs, the
            // header texts and the time zone; a missing key stops the rest of this block.
            JSONObject airport = app.config.getJSONObject("airport");
            airportId = airport.getString("id");
            airportNameView = (TextView) v.findViewById(R.id.AirportName);
            airportNameView.setText(app.getLocalizedString(airport, "name"));
            // The listener is read now, so clickListener must be assigned before onCreateView to
            // take effect.
            airportNameView.setOnClickListener(clickListener);
            airportCodeView = (TextView) v.findViewById(R.id.AirportCode);
            airportCodeView.setText(airport.getString("iata") + ", " + app.getLocalizedString(airport, "city") + ", " + app.getLocalizedString(airport, "country"));
            airportCodeView.setOnClickListener(clickListener);
            timeZone = airport.getString("tz");
            if (timeZone == null) timeZone = "";
        } catch (JSONException e) {
            e.printStackTrace();
        }

        dateView = (TextView) v.findViewById(R.id.Date);
        // Runs after timeZone is read, because the clock's time formatter takes its zone once, at
        // start.
        startClock();


        final EditText searchView = (EditText) v.findViewById(R.id.Search);
        searchView.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(final View v, MotionEvent event) {
                // Only a finger lift counts; index 2 of the compound drawables is the right-hand
                // one, so with no clear icon shown the touch is passed on.
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    if (searchView.getCompoundDrawables()[2] == null) {
                        return false;
                    }
                    // Tap on the clear icon at the right edge
                    if (event.getRawX() >= (searchView.getRight() - searchView.getCompoundDrawables()[2].getBounds().width())) {
                        // The clear is posted 200 ms later. It empties the text, which re-runs the
                        // filter, drops focus, hides the keyboard and leaves only the search icon.
                        Handler h = new Handler(Looper.getMainLooper());
                        h.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                searchView.setText("");
                                searchView.clearFocus();
                                InputMethodManager imm = (InputMethodManager) v.getContext().getSystemService(
                                        Context.INPUT_METHOD_SERVICE);
                                imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                                searchView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_search, 0, 0, 0);
                            }
                        }, 200);
                        // Consumes the tap so the EditText does not also handle it.
                        return true;
                    }
                }
                return false;
            }
        });
        searchView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Gaining focus adds the right-hand clear icon that the touch listener checks for.
                if (hasFocus) {
                    searchView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_search, 0, R.drawable.ic_highlight_off, 0);
                }
            }
        });
        searchView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // The search key only closes the keyboard and removes the clear icon; filtering
                // already happened as the user typed.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    searchView.clearFocus();
                    InputMethodManager imm = (InputMethodManager) v.getContext().getSystemService(
                            Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                    searchView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_search, 0, 0, 0);
                    return true;
                }
                return false;
            }
        });
        searchView.addTextChangedListener(
                new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

                    }

                    @Override
                    public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                        // Filters case-insensitively on each change; a shorter filtered list can
                        // fit on screen, so the next page is requested if the end is in view.
                        adapter.applyFilter(charSequence.toString().toLowerCase());
                        loadMoreIfAtEnd();

                    }

                    @Override
                    public void afterTextChanged(Editable editable) {

                    }
                }

        );

        swipeRefresh = (SwipeRefreshLayout) v.findViewById(R.id.swipeRefreshLayout);
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Pull-down moves to the following page number but loads it without append, so the
                // list shows only that page.
                page++;
                nextPage = false;
                refresh();
            }
        });
        // Lookup the recyclerview in activity layout
        recyclerView = (RecyclerView) v.findViewById(R.id.list);

        // Use this setting to improve performance if you know that changes
        // in content do not change the layout size of the RecyclerView
        recyclerView.setHasFixedSize(true);

        // Set layout manager to position the items
        layoutManager = new LinearLayoutManager(v.getContext());
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView view, int dx, int dy) {
                // Skips while a request is running, an append is already pending, or the fragment
                // is hidden.
                if (loading) return;
                if (nextPage) return;
                if (!visible) return;
                int firstVisibleItem = layoutManager.findFirstVisibleItemPosition();
                int visibleItemCount = layoutManager.getChildCount();

                int last = layoutManager.getItemCount();
                // The last item is on screen when first visible position plus child count reaches
                // the item count, e.g. 5 + 10 >= 15. With no items the position is -1, so -1 + 0
                // >= 0 fails and nothing loads.
                if (firstVisibleItem + visibleItemCount >= last) {
                    nextPage = true;
                    progressBar.setVisibility(ProgressBar.VISIBLE);
                    refresh();
                }
            }
        });

        recyclerView.setLayoutManager(layoutManager);

        // Create adapter with no data yet
        adapter = new FlightAdapter(getContext(), null, showArrivals);
        // The adapter starts with null flights; refresh() fills it through setFlights.
        recyclerView.setAdapter(adapter);

        return v;
    }

    /**
     * Only logs; no loading or timers are tied to these tab callbacks.
     */
    public void onTabOpen() {
        Log.d(logTag, "onTabOpen: ");
    }

    public void onTabClose() {
        Log.d(logTag, "onTabClose: ");

    }

    /**
     * Same end-of-list test as the scroll listener, but without the visibility check; it is called
     * after filtering and after each successful page.
     */
    void loadMoreIfAtEnd() {
        if (loading) return;
        if (nextPage) return;
        int firstVisibleItem = layoutManager.findFirstVisibleItemPosition();
        int visibleItemCount = layoutManager.getChildCount();

        int last = layoutManager.getItemCount();
        if (firstVisibleItem + visibleItemCount >= last) {
            nextPage = true;
            progressBar.setVisibility(ProgressBar.VISIBLE);
            refresh();
        }

    }

    /**
     * Sends one schedule request for the current direction, page and append mode. Its response
     * updates results and the adapter, and then re-arms the three-minute reload.
     */
    public void refresh() {
        if (loading) {
            // A repeat load in the same direction while one is running only pushes the timed
            // reload back three minutes and sends nothing.
            if (lastShowArrivals == showArrivals) {
                scheduleRefresh();
                Log.d("UPD", "Update in progress...");
                return;
            } else {
                // A direction change drops the running request, matched by the tag set on every
                // request below.
                requestQueue.cancelAll(this);
                Log.d("UPD", "Cancel prev update");
            }
        }
        // Clears the old direction's rows at once, so departures never show under the arrivals
        // tab.
        if (lastShowArrivals != showArrivals) {
            adapter.setFlights(null, showArrivals);
            adapter.notifyDataSetChanged();
            Log.d("UPD", "Clear data");
        }

        lastShowArrivals = showArrivals;
        // Set before the request is queued and cleared only in its response or error callback.
        loading = true;

        // For example, airport id 42, arrivals, page 0, append and language "en" give
        // ".../42/1?p=0&n&ln=en".
        String urlFlightScheduleLoad = "http://schedule.example/fs/x/" + airportId + "/" + (showArrivals ? "1" : "0") + "?p=" + page + (nextPage ? "&n" : "") + "&ln=" + language;
        Log.d("UPD", urlFlightScheduleLoad);
        // Taken now: a reload may clear nextPage before this page arrives.
        final boolean append = nextPage;
        CompressedJsonRequest jsonObjectRequest = new CompressedJsonRequest(
                com.android.volley.Request.Method.GET, urlFlightScheduleLoad, new com.android.volley.Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {
                // Runs on the main thread; it stops every loading indicator before checking the
                // payload.
                loading = false;
                progressBar.setVisibility(ProgressBar.GONE);
                refreshButton.clearAnimation();
                swipeRefresh.setRefreshing(false);
                // A null body is retried after 300 ms instead of arming the three-minute reload.
                if (response == null) {
                    Handler h = new Handler(Looper.getMainLooper());
                    h.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            refresh();
                        }
                    }, 300);
                    return;
                }

                Log.d("a", "Download done");
                try {
                    Log.d("a", "Next 12: " + nextPage);
                    // Append joins the new "x" rows after the existing results; any JSON or other
                    // exception here is swallowed, leaving the adapter unchanged.
                    if (append) results = concatArrays(results, response.getJSONArray("x"));
                    else results = response.getJSONArray("x");

                    adapter.setFlights(results, showArrivals);
                } catch (Exception e) {
                }
                // Re-arms the timed reload and, if the rows still end on screen, asks for the next
                // page.
                scheduleRefresh();
                loadMoreIfAtEnd();
            }
        }, new com.android.volley.Response.ErrorListener() {
            @Override
            public void onErrorResponse(com.android.volley.VolleyError error) {
                // On failure the flags and indicators are reset, and the only retry is the reload
                // three minutes later.
                loading = false;
                progressBar.setVisibility(ProgressBar.GONE);
                refreshButton.clearAnimation();
                scheduleRefresh();
                swipeRefresh.setRefreshing(false);
            }
        }
        );
        // Tagging with this fragment lets cancelAll(this) drop it on a direction change.
        jsonObjectRequest.setTag(this);
        requestQueue.add(jsonObjectRequest);
        try {
            // Spins the refresh button until a callback clears the animation; load errors are
            // ignored.
            Animation myRotation = AnimationUtils.loadAnimation(getContext(), R.anim.rotate);
            refreshButton.startAnimation(myRotation);
        } catch (Exception e) {
        }
    }

    public void startClock() {
        // The "HH:mm" formatter takes the zone once, so a later change to timeZone needs a new
        // startClock call.
        final SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
        sdf.setTimeZone(TimeZone.getTimeZone(timeZone));
        if (clockHandler == null)
            clockHandler = new Handler(app.getMainLooper());
        // One clock at a time: a tick still pending is replaced.
        clockHandler.removeCallbacksAndMessages(null);
        // The first tick runs after 10 ms. Each tick rebuilds the long date in the activity's
        // locale and the airport's zone, then re-posts itself.
        clockHandler.postDelayed(new Runnable() {
            boolean blink = false;

            @Override
            public void run() {
                // Blink the colon every half second
                blink = !blink;
                Date date = new Date();

                DateFormat dString = DateFormat.getDateInstance(DateFormat.LONG, ((LocaleActivity) getActivity()).locale);
                dString.setTimeZone(TimeZone.getTimeZone(timeZone));
                String datePretty = dString.format(date);
                String time = sdf.format(date);
                // Every other tick replaces the colon with a space, e.g. "14:05" then "14 05",
                // half a second apart.
                time = (blink ? time.replace(':', ' ') : time);
                dateView.setText(datePretty + " " + time);

                clockHandler.postDelayed(this, 500);
            }
        }, 10);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Redraws the list from the adapter's current data when the fragment becomes visible
        // again.
        if (adapter != null) adapter.notifyDataSetChanged();
    }

    @Override
    public void setMenuVisibility(boolean menuVisible) {
        super.setMenuVisibility(menuVisible);
        // Used as the shown/hidden signal: showing reloads the first view of the list and restarts
        // the clock, and hiding stops both timers.
        visible = menuVisible;
        if (menuVisible) {
            Log.d("show", toString());
            nextPage = false;
            // The handler checks skip work before onCreateView has built the views and handlers.
            if (updateHandler != null) refresh();
            if (clockHandler != null) startClock();
        } else {
            Log.d("hide", toString());
            // Hiding stops timers only; a request already in flight still completes and updates
            // the list.
            if (updateHandler != null) updateHandler.removeCallbacksAndMessages(null);
            if (clockHandler != null) clockHandler.removeCallbacksAndMessages(null);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Stops the reload and clock timers; they restart when setMenuVisibility(true) is next
        // called.
        if (updateHandler != null) updateHandler.removeCallbacksAndMessages(null);
        if (clockHandler != null) clockHandler.removeCallbacksAndMessages(null);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

}
