/*
 * Shows a world map that can be panned and zoomed, built from tiles at four detail levels. A
 * marker is placed for each entry in the shared "map" array whose x and y are both positive, and
 * each marker's tag holds its array index as text. Tapping a marker reads that entry back, slides
 * the map to it and opens a callout with two localized texts. When the entry has a non-empty
 * "android" value, the callout's only visible button opens that package's store page: first
 * through the market scheme, then through the web store page if nothing handles the market link.
 */
package com.dordafen.metro;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.dordafen.metro.hongkong.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DiscovermoreActivity extends LocaleActivity {
    /**
     * The view is created in onCreate; the marker tap listener relies on it being set by then.
     */
    com.qozix.tileview.TileView tileView;

    private com.qozix.tileview.markers.MarkerLayout.MarkerTapListener markerTapListener = new com.qozix.tileview.markers.MarkerLayout.MarkerTapListener() {
        @Override
        public void onMarkerTap(View view, int x, int y) {
            try {
                // The tag was set to the entry's array index in onCreate, so parsing it returns
                // the same "map" entry.
                int index = Integer.parseInt((String) view.getTag()); // marker id
                JSONArray array = MyApplication.metroData.getJSONArray("map");
                JSONObject entry = array.getJSONObject(index);
                tileView.slideToAndCenter(entry.getDouble("x"), entry.getDouble("y"));
                CalloutView calloutView = new CalloutView(view.getContext());
                // The anchor of -0.5 and -1 shifts the callout left by half its width and up by
                // its full height, so it sits centred above the point, the same way the markers
                // are anchored.
                tileView.addCallout(calloutView, entry.getInt("x"), entry.getInt("y"), -0.5f, -1f);
                calloutView.showCallout();
                calloutView.setTitle(app.getLocalizedString(entry, "atext1"));
                calloutView.setSubtitle(app.getLocalizedString(entry, "atext2"));
                // A missing "android" key gives an empty name, and the store button is then
                // hidden. The value is final because the click listener captures it.
                final String packageName = entry.has("android") ? entry.getString("android") : "";
                calloutView.fromButton.setVisibility(View.GONE);
                calloutView.toButton.setVisibility(View.GONE);
                calloutView.viaButton.setVisibility(packageName.length() > 0  ? View.VISIBLE : View.GONE);
                calloutView.viaButton.setText("  "+getText(R.string.discover_more)+"  ");
                calloutView.viaButton.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        try {
                            // The market scheme opens an installed store app. If no activity
                            // handles it, ActivityNotFoundException leads to the web address for
                            // the same package.
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
                        } catch (ActivityNotFoundException anfe) {
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
                        }
                    }
                });
                // The button panel is stretched to the full callout width.
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
                calloutView.buttonsPanel.setLayoutParams(params);

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Posting queues the scroll to run after the current work, such as the rest of onCreate,
     * instead of right away.
     */
    public void moveTo(final double x, final double y) {
        tileView.post(new Runnable() {
            @Override
            public void run() {
                tileView.scrollToAndCenter(x, y);
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_discovermore);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
        }
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        setTitle(R.string.discover_more);

        tileView = new com.qozix.tileview.TileView(this);

        tileView.setId(R.id.tileview_id);

        FrameLayout content = (FrameLayout) findViewById(R.id.content);
        content.addView(tileView);

        // The scale can range from 0 to 4, and setScale(0) below opens the map at that lower
        // limit.
        tileView.setScaleLimits(0, 4);

        // full size of the world map in pixels and its tile sets per detail level
        tileView.setSize(4096, 2428);
        // Scale 1 uses the full-size tiles and the smaller scales use the reduced sets; the two %d
        // in each pattern are filled in for every tile.
        tileView.addDetailLevel(1, "tiles/worldmap/1000/%d_%d.png");
        tileView.addDetailLevel((float) 0.5, "tiles/worldmap/500/%d_%d.png");
        tileView.addDetailLevel((float) 0.25, "tiles/worldmap/250/%d_%d.png");
        tileView.addDetailLevel((float) 0.125, "tiles/worldmap/125/%d_%d.png");

        tileView.setScale(0);
        tileView.setShouldRenderWhilePanning(true);
        tileView.setShouldLoopScale(false);

        tileView.setMarkerAnchorPoints(Float.valueOf(-0.5f), Float.valueOf(-1.0f));

        // 2048 and 1214 are half of 4096 and 2428, so the map opens centred.
        moveTo(2048, 1214);
        try {
            // one marker per entry that has map coordinates
            for (int i = 0; i < MyApplication.metroData.getJSONArray("map").length(); i++) {
                JSONObject info = MyApplication.metroData.getJSONArray("map").getJSONObject(i);
                int x = info.getInt("x");
                int y = info.getInt("y");
                // Entries with a zero or negative coordinate get no marker but still use up their
                // index, so tags stay equal to array positions.
                if (x > 0 && y > 0) {
                    ImageView marker = new ImageView(this);
                    marker.setTag("" + i);
                    marker.setImageResource(R.drawable.metro_icon);
                    // The marker layout keeps one tap listener for all markers; each pass sets the
                    // same one.
                    tileView.getMarkerLayout().setMarkerTapListener(markerTapListener);
                    tileView.addMarker(marker, x, y, null, null);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }
}
