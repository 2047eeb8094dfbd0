/*
 * Feeds a RecyclerView with a banner row followed by one row per flight from a JSON array,
 * narrowed by a text filter. The constructor and setFlights store the raw array and run
 * applyFilter, which rebuilds filteredFlights and notifies the view. getItemCount, getItemViewType
 * and onBindViewHolder then read only filteredFlights, offset by one for the banner. Binding turns
 * each flight's status code and delay into a localized label and one color shared by all of the
 * row's texts, and isArrivals picks the arrival or departure side. Tapping the banner opens a
 * store listing.
 */
package com.dordafen.metro;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dordafen.metro.hongkong.R;
import com.squareup.picasso.Picasso;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FlightAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Unfiltered source array; when it is null, applyFilter leaves filteredFlights empty.
     */
    private JSONArray flights;
    /**
     * Chooses which side of each flight a row shows: arrivals show the departure airport name with
     * the Arrival time, terminal and gate, and departures show the reverse.
     */
    private boolean isArrivals = false;
    /**
     * Last text given to applyFilter, reused by setFlights so a refresh keeps the current search;
     * it starts empty, which matches every flight.
     */
    private String filter = "";
    /**
     * Flights shown, in source order; row position p maps to index p - 1 because row 0 is the
     * banner.
     */
    private JSONArray filteredFlights;
    /**
     * Static, so it holds the context of the most recently constructed adapter; it is used for
     * string resources and for starting the store activities.
     */
    private static Context appContext;
    /**
     * One listener instance shared by every banner row created.
     */
    private final View.OnClickListener bannerClickListener = new FlightAdapter.StoreClickListener();

    /**
     * Holds a row's views, looked up once per inflated row so rebinding a recycled row avoids
     * repeated findViewById calls.
     */
    public static class FlightViewHolder extends RecyclerView.ViewHolder {

        public View rowView;
        LinearLayout background;
        public TextView timeText;
        public TextView cityText;
        public TextView flightText;
        public TextView statusText;
        public TextView gateText;
        public TextView terminalText;
        public ImageView airlineImage;


        public FlightViewHolder(View view) {
            super(view);
            rowView = view;
            background = (LinearLayout) rowView.findViewById(R.id.bg);
            timeText = (TextView) rowView.findViewById(R.id.time);
            cityText = (TextView) rowView.findViewById(R.id.city);
            flightText = (TextView) rowView.findViewById(R.id.flight);
            statusText = (TextView) rowView.findViewById(R.id.status);
            gateText = (TextView) rowView.findViewById(R.id.gate);
            terminalText = (TextView) rowView.findViewById(R.id.term);
            airlineImage = (ImageView) rowView.findViewById(R.id.airline_image);
        }
    }

    /**
     * View holder for the banner at the top of the list.
     */
    public static class BannerViewHolder extends RecyclerView.ViewHolder {

        public View bannerView;

        public BannerViewHolder(View view) {
            super(view);
            this.bannerView = view;
        }
    }

    /**
     * Runs the initial empty filter, so every flight starts visible and filteredFlights is
     * non-null from then on.
     */
    public FlightAdapter(Context context, JSONArray flights, boolean isArrivals) {
        appContext = context;
        this.flights = flights;
        this.isArrivals = isArrivals;
        applyFilter(filter);
    }

    @Override
    public int getItemCount() {
        if (filteredFlights == null) {
            return 1;
        }
        return filteredFlights.length() + 1;
    }

    @Override
    public int getItemViewType(int position) {
        // Type 1 marks the banner at position 0; every other position is a flight row of type 0.
        return position == 0 ? 1 : 0;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // Type 1 inflates the clickable banner wired to the shared store listener; any other type
        // inflates a flight row that is made non-clickable.
        if (viewType != 1) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.flight_layout, parent, false);
            view.setClickable(false);
            return new FlightViewHolder(view);
        } else {
            View bannerView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.airport_row_banner, parent, false);
            BannerViewHolder bannerViewHolder = new BannerViewHolder(bannerView);
            bannerView.setOnClickListener(bannerClickListener);
            bannerView.setClickable(true);
            return bannerViewHolder;
        }
    }


    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        // Flight rows are bound inside one JSONException handler; the banner needs no binding
        // because its layout and click listener are fixed when it is created.
        if (holder.getItemViewType() != 1) {
            // Converts the row position to a filteredFlights index by skipping the banner.
            position--;
            FlightViewHolder flightViewHolder = null;
            try {
                flightViewHolder = (FlightViewHolder) holder;
                // Zebra striping by flight index: odd indices get a light grey fill and even ones
                // are reset to transparent, which also clears striping left on a recycled row.
                if (position % 2 != 0) {
                    flightViewHolder.background.setBackgroundColor(Color.parseColor("#f0f0f0"));
                } else {
                    flightViewHolder.background.setBackgroundColor(Color.TRANSPARENT);
                }

                // Tags the row with its flight index as a string.
                flightViewHolder.itemView.setTag("" + position);

                // Defaults used when the first letter of the status code matches no case: the
                // normal text color and the scheduled label.
                String statusColor = "#2f3a57";
                String status = appContext.getResources().getString(R.string.scheduled);

                // Only the first character of StatusCode decides the label, and case matters: 'D'
                // is diverted while 'd' is departed, and 'A' is en route while 'a' is landed. Only
                // canceled and not operational turn the row red here.
                switch (filteredFlights.getJSONObject(position).getString("StatusCode").charAt(0)) {
                    case 'C':
                        status = appContext.getResources().getString(R.string.canceled);
                        statusColor = "#ff0000";
                        break;
                    case 'N':
                        status = appContext.getResources().getString(R.string.not_operational);
                        statusColor = "#ff0000";
                        break;
                    case 'L':
                    case 'a':
                        status = appContext.getResources().getString(R.string.landed);
                        break;
                    case 'R':
                        status = appContext.getResources().getString(R.string.redirected);
                        break;
                    case 'D':
                        status = appContext.getResources().getString(R.string.diverted);
                        break;
                    case 'S':
                        status = appContext.getResources().getString(R.string.scheduled);
                        break;
                    case 'd':
                        status = appContext.getResources().getString(R.string.departed);
                        break;
                    case 'A':
                        status = appContext.getResources().getString(R.string.en_route);
                        break;
                    case 'U':
                        status = appContext.getResources().getString(R.string.unknown);
                        break;
                    case 'c':
                        status = appContext.getResources().getString(R.string.check_in);
                        break;
                    case 'b':
                        status = appContext.getResources().getString(R.string.boarding);
                        break;
                }
                // Key into the ScheduledTime attributes, following the app-wide 24-hour setting.
                final String useTime = MyApplication.is24HourFormat() ? "Time24" : "Time";
                // Only canceled and not operational flights are red at this point
                boolean alreadyRed = statusColor.equals("#ff0000");
                // Delay in minutes, read as an int; only more than 5 counts as delayed, so a value
                // of exactly 5 shows no delay.
                float delay = filteredFlights.getJSONObject(position).getInt("DelayAmount");
                // Example: code 'S' with DelayAmount 12 becomes the delayed label plus " 12 " plus
                // the minutes suffix, in red; code 'L' with 12 keeps the landed label and appends
                // " 12 " and the suffix. A canceled flight skips this block and shows no delay.
                if (!alreadyRed && delay > 5) {
                    // Only the scheduled and en route labels are replaced. The comparison is made
                    // on resolved strings, so it matches whatever text the current locale gives.
                    if (status.equals(appContext.getResources().getString(R.string.scheduled)) || status.equals(appContext.getResources().getString(R.string.en_route))) {
                        status = appContext.getResources().getString(R.string.delayed);
                    }
                    status += " " + ((int) delay) + " " + appContext.getResources().getString(R.string.m);
                    statusColor = "#ff0000";
                }

                // Flight label is the airline code and flight number joined by a space.
                flightViewHolder.flightText.setText(filteredFlights.getJSONObject(position).getString("AirlineCode") + " " + filteredFlights.getJSONObject(position).getString("FlightNumber"));
                flightViewHolder.statusText.setText(status);
                if (isArrivals) {
                    flightViewHolder.cityText.setText(filteredFlights.getJSONObject(position).getString("Departure_Airport_name"));
                } else {
                    flightViewHolder.cityText.setText(filteredFlights.getJSONObject(position).getString("Arrival_Airport_name"));
                }
                // Side of the flight whose time, terminal and gate this row shows.
                JSONObject from = isArrivals ? filteredFlights.getJSONObject(position).getJSONObject("Arrival") : filteredFlights.getJSONObject(position).getJSONObject("Departure");
                // Picasso fetches the logo asynchronously into the row, keyed by the airline code.
                Picasso.get().load("http://airline-logos.example/uploads/air/" + filteredFlights.getJSONObject(position).getString("AirlineCode") + ".png").into(flightViewHolder.airlineImage);

                flightViewHolder.timeText.setText(from.getJSONObject("ScheduledTime").getJSONObject("@attributes").getString(useTime));

                // Terminal and gate are optional, and a missing key or empty value shows "-". The
                // nested handler keeps an error here from skipping the coloring below.
                try {
                    String termStr = "", gateStr = "";
                    if (from.has("Terminal")) {
                        termStr = from.getJSONObject("Terminal").getJSONObject("@attributes").getString("Value");
                    }
                    if (from.has("Gate")) {
                        gateStr = from.getJSONObject("Gate").getJSONObject("@attributes").getString("Value");
                    }
                    if (termStr.length() == 0) {
                        termStr = "-";
                    }
                    flightViewHolder.terminalText.setText(termStr);
                    if (gateStr.length() == 0) {
                        gateStr = "-";
                    }
                    flightViewHolder.gateText.setText(gateStr);
                } catch (Exception e) {
                }

                // One color goes on all six texts, so a delayed, canceled or not operational
                // flight reads red across the whole row and a recycled row loses any earlier red.
                flightViewHolder.flightText.setTextColor(Color.parseColor(statusColor));
                flightViewHolder.statusText.setTextColor(Color.parseColor(statusColor));
                flightViewHolder.cityText.setTextColor(Color.parseColor(statusColor));
                flightViewHolder.timeText.setTextColor(Color.parseColor(statusColor));
                flightViewHolder.gateText.setTextColor(Color.parseColor(statusColor));
                flightViewHolder.terminalText.setTextColor(Color.parseColor(statusColor));

            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            // Banner View Holder
        }
    }

    /**
     * Rebuilds filteredFlights from flights, keeping a flight when text is a substring of its
     * Arrival_Airport, Departure_Airport, either airport name or any codeshare entry. Each field
     * is lowercased before the check, and text is used as passed. Empty text keeps every flight.
     */
    public void applyFilter(String text) {
        try {
            // Reset first, so a null source or a parse error partway through leaves only what was
            // matched in this pass, never stale results.
            filteredFlights = new JSONArray("[]");
            filter = text;
            JSONObject flight;
            boolean match;
            if (flights == null) {
                // Returns before notifyDataSetChanged, so with no source the view is not told that
                // the list changed.
                return;
            }
            // Fields are tested in a fixed order, and the later ones are skipped once one matches.
            for (int i = 0; i < flights.length(); i++) {
                flight = flights.getJSONObject(i);
                match = false;
                if (flight.getString("Arrival_Airport").toLowerCase().contains(text)) {
                    match = true;
                }
                if (!match && flight.getString("Departure_Airport").toLowerCase().contains(text)) {
                    match = true;
                }
                if (!match && flight.getString("Arrival_Airport_name").toLowerCase().contains(text)) {
                    match = true;
                }
                if (!match && flight.getString("Departure_Airport_name").toLowerCase().contains(text)) {
                    match = true;
                }
                if (!match) {
                    // Codeshare entries are checked only when no airport field matched; a flight
                    // without a codeshare array throws here and ends the scan.
                    JSONArray codeshares = flight.getJSONArray("codeshare");
                    for (int j = 0; j < codeshares.length(); j++) {
                        if (!match && codeshares.getString(j).toLowerCase().contains(text)) {
                            match = true;
                            break;
                        }
                    }
                }
                if (match) {
                    filteredFlights.put(flight);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Reached after a full scan or after a JSONException, so partial results are still
        // displayed.
        notifyDataSetChanged();
    }

    /**
     * Swaps in new data and re-runs the stored filter, which also refreshes the view.
     */
    public void setFlights(JSONArray flights, boolean isArrivals) {
        this.flights = flights;
        this.isArrivals = isArrivals;
        applyFilter(filter);
    }

    /**
     * Tries the store app through the market scheme first; if no activity can handle that, it
     * opens the store's web page instead.
     */
    private class StoreClickListener implements View.OnClickListener {

        @Override
        public void onClick(View view) {
            try {
                appContext.startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse("market://details?id=com.example.airports")));
            } catch (ActivityNotFoundException anfe) {
                appContext.startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse("https://play.google.com/store/apps/details?id=com.example.airports")));
            }
        }
    }
}
