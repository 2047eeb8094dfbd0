/*
 * Lists the saved favourite routes in a RecyclerView. Positions are mapped to keys by reading
 * MyApplication.favoritesJson.names() anew each time, so the count, the bound rows and the clicked
 * key always follow the current shared object. Each row parses its favourite into a fresh Route
 * and fills the ends, their English subtitles, the time and a DiagramView. A tap puts that key in
 * the result of the hosting activity and closes it.
 */
package com.dordafen.metro;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dordafen.metro.hongkong.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One row per saved favourite, in the order of MyApplication.favoritesJson.names(): the route's
 * ends, its time and its diagram. Tapping a row returns its key to the caller as the "fav" extra.
 */
public class FavoritesAdapter extends RecyclerView.Adapter<FavoritesAdapter.Holder> {
    private final Context context;
    private final MyApplication app;

    public FavoritesAdapter(Context context) {
        this.context = context;
        app = (MyApplication) context.getApplicationContext();
    }

    static class Holder extends RecyclerView.ViewHolder {
        final TextView ends, endsEnglish, time;
        final DiagramView diagram;

        Holder(View view) {
            super(view);
            ends = view.findViewById(R.id.fav_ends);
            endsEnglish = view.findViewById(R.id.fav_ends_en);
            time = view.findViewById(R.id.fav_time);
            diagram = view.findViewById(R.id.fav_diagram);
        }
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.fav_row, parent, false);
        // The holder is final so the click listener can read the holder's position at click time
        // rather than the position it was created for.
        final Holder holder = new Holder(view);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // getAdapterPosition can be -1 while the list is being laid out; keyAt then
                // returns null and the tap is ignored.
                String key = keyAt(holder.getAdapterPosition());
                // Only an Activity can carry a result back, so with any other context a tap does
                // nothing.
                if (key != null && context instanceof Activity) {
                    Activity activity = (Activity) context;
                    activity.setResult(Activity.RESULT_OK, new Intent().putExtra("fav", key));
                    activity.finish();
                }
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(Holder holder, int position) {
        // A fresh Route per bind. If the stored JSON cannot be read, its fields stay unset and the
        // row shows empty ends and time.
        Route route = new Route();
        try {
            route.fromJson(MyApplication.favoritesJson.getJSONObject(keyAt(position)));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        holder.ends.setText(title(route.from) + " → " + title(route.to));
        String from = route.from != null ? app.getSubtitle(route.from, "station_name") : "";
        String to = route.to != null ? app.getSubtitle(route.to, "station_name") : "";
        holder.endsEnglish.setText(from + " → " + to);
        // The English line is shown only when both ends have a subtitle; otherwise it is hidden,
        // so it leaves no empty space.
        holder.endsEnglish.setVisibility(from.length() > 0 && to.length() > 0 ? View.VISIBLE : View.GONE);
        holder.time.setText(route.time != null ? route.time : "");
        // reversed draws the route alone, without the numbered badges of the route panel
        holder.diagram.reversed = true;
        holder.diagram.setData(route);
        holder.diagram.invalidate();
    }

    @Override
    public int getItemCount() {
        JSONArray names = MyApplication.favoritesJson.names();
        // A favourites object with no keys has null names, which counts as zero rows.
        return names != null ? names.length() : 0;
    }

    private String keyAt(int position) {
        JSONArray names = MyApplication.favoritesJson.names();
        // Out-of-range positions, including -1, give null instead of throwing.
        return names != null && position >= 0 && position < names.length() ? names.optString(position) : null;
    }

    private String title(JSONObject station) {
        try {
            // A missing station or station name gives an empty title, so the arrow still shows
            // between the ends.
            return station != null ? app.getTitle(station, "station_name") : "";
        } catch (JSONException e) {
            return "";
        }
    }
}
