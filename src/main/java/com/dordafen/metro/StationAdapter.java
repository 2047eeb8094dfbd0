/*
 * Feeds station suggestions to a dropdown as JSONObject items. StationFilter scans the static
 * MyApplication.metroData stations and keeps the ones whose localized name or cleaned English name
 * contains the typed text. publishResults swaps them into the adapter's list in one notification.
 * getView draws each row: the name, an optional English subtitle and the line mark.
 * convertResultToString gives the text written into the field when a row is picked.
 */
package com.dordafen.metro;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import com.dordafen.metro.hongkong.R;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

/**
 * Station suggestions for InstantAutoComplete. The items are the named station objects of
 * metro.stations whose localized or English name contains the typed text; empty text lists
 * them all.
 */
public class StationAdapter extends ArrayAdapter<JSONObject> implements Filterable {
    private final int layoutRes;
    private final MyApplication app;
    /**
     * One filter per adapter, returned by every getFilter call.
     */
    private final Filter filter = new StationFilter();

    public StationAdapter(Context context, int layoutRes) {
        // The adapter gets its own growable list, which clear and addAll in publishResults change
        // in place.
        super(context, layoutRes, new ArrayList<JSONObject>());
        this.layoutRes = layoutRes;
        app = (MyApplication) context.getApplicationContext();
    }

    @Override
    public Filter getFilter() {
        return filter;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Reused rows keep their views, so every field below is set on each bind.
        View row = convertView != null ? convertView
                : LayoutInflater.from(getContext()).inflate(layoutRes, parent, false);
        JSONObject station = getItem(position);
        TextView name = row.findViewById(R.id.instant_name);
        TextView english = row.findViewById(R.id.instant_name_en);
        TextView mark = row.findViewById(R.id.instant_line_mark);

        name.setText(nameOf(station));
        String subtitle = app.getSubtitle(station, "station_name");
        english.setText(subtitle);
        english.setVisibility(subtitle.length() > 0 ? View.VISIBLE : View.GONE);
        // Hidden first so a reused row does not keep the previous station's mark; setLineMark
        // makes it visible only when the line's data is found.
        mark.setVisibility(View.INVISIBLE);
        app.setLineMark(station.optString("line_id"), mark);
        return row;
    }

    private String nameOf(JSONObject station) {
        try {
            // A station without "station_name" gives "", which the filter uses to skip it.
            return app.getLocalizedString(station, "station_name");
        } catch (JSONException e) {
            return "";
        }
    }

    private class StationFilter extends Filter {
        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            // The typed text and the names are all lower-cased with Locale.ROOT. Example: "  Cen "
            // becomes "cen" and matches "Central".
            String query = constraint == null ? "" : constraint.toString().trim().toLowerCase(Locale.ROOT);
            ArrayList<JSONObject> found = new ArrayList<>();
            JSONObject metro = MyApplication.metroData.optJSONObject("metro");
            JSONObject stations = metro != null ? metro.optJSONObject("stations") : null;
            if (stations != null) {
                Iterator<String> keys = stations.keys();
                while (keys.hasNext()) {
                    JSONObject station = stations.optJSONObject(keys.next());
                    if (station == null) {
                        continue;
                    }
                    String name = nameOf(station);
                    // Nameless stations are left out, since they would show as blank rows.
                    if (name.length() == 0) {
                        continue;
                    }
                    // The English name gets the same "|" clean-up as getSubtitle, so the text is
                    // matched as it is displayed. It is searched in every UI language.
                    String english = station.optString("station_name_en", "").replace("/|", "/").replace("|", " ");
                    if (query.length() == 0 || name.toLowerCase(Locale.ROOT).contains(query)
                            || english.toLowerCase(Locale.ROOT).contains(query)) {
                        found.add(station);
                    }
                }
            }
            FilterResults results = new FilterResults();
            results.values = found;
            results.count = found.size();
            return results;
        }

        @Override
        @SuppressWarnings("unchecked")
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // Notifications are paused so clear and addAll cause one refresh at the end instead of
            // several.
            setNotifyOnChange(false);
            clear();
            if (results.values != null) {
                addAll((List<JSONObject>) results.values);
            }
            notifyDataSetChanged();
        }

        @Override
        public CharSequence convertResultToString(Object resultValue) {
            // Picking a suggestion puts its localized name in the field; any other value gives "".
            return resultValue instanceof JSONObject ? nameOf((JSONObject) resultValue) : "";
        }
    }
}
