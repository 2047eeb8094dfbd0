/*
 * Shows a station's scheme as a zoomable tiled image. The station id from the intent selects an
 * entry in the app's metro data, which supplies the title and the pixel size. Four detail levels
 * point at tile folders for that id, and the view starts at the smallest scale, centred on the
 * image.
 */
package com.dordafen.metro;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.FrameLayout;

import com.dordafen.metro.hongkong.R;

import org.json.JSONException;
import org.json.JSONObject;

public class SchemeActivity extends LocaleActivity {

    com.qozix.tileview.TileView tileView;
    /**
     * Scrolls the tile view to a point once pending layout is done.
     *
     * @param x X coordinate
     * @param y Y coordinate
     */
    public void scrollToPoint(final double x, final double y) {

        // Posting defers the scroll until the tile view has been laid out, so the centring uses
        // its real size.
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

        setContentView(R.layout.activity_scheme);

        // These defaults remain when the station or its sw/sh fields are missing. The view is
        // scrolled to the centre of the size in use.
        int mapWidth = 2000;
        int mapHeight = 1344;

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if(toolbar != null) {
            setSupportActionBar(toolbar);
        }

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        setTitle(R.string.scheme);

        tileView = new com.qozix.tileview.TileView(this);
        tileView.setId(R.id.tileview_id);

        ((FrameLayout)findViewById(R.id.content)).addView(tileView);

        tileView.setMinimumScaleMode(com.qozix.tileview.widgets.ZoomPanLayout.MinimumScaleMode.FIT);

        tileView.setScaleLimits(0f, 6f);

        String id = getIntent().getStringExtra("id");

        try {
            // An id that is not among the stations makes this throw, which leaves the default
            // title and size; the tile URLs still use the id.
            JSONObject stationObject = app.metroData.getJSONObject("metro").getJSONObject("stations").getJSONObject(id);
            setTitle(app.getLocalizedString(stationObject, "station_name"));

            mapWidth = stationObject.getInt("sw");
            mapHeight = stationObject.getInt("sh");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        tileView.setSize(mapWidth, mapHeight);

        // Scale 1 loads full-size tiles, and each lower level halves both the scale and the folder
        // number; the tile view fills the two %d slots for each tile.
        tileView.addDetailLevel(1f, "https://schemes.example/uploads/metro/schemes/"+id+"/1000/%d_%d.jpg");
        tileView.addDetailLevel(0.5f, "https://schemes.example/uploads/metro/schemes/"+id+"/500/%d_%d.jpg");
        tileView.addDetailLevel(0.25f, "https://schemes.example/uploads/metro/schemes/"+id+"/250/%d_%d.jpg");
        tileView.addDetailLevel(0.125f, "https://schemes.example/uploads/metro/schemes/"+id+"/125/%d_%d.jpg");

        tileView.setBitmapProvider(new ThumbnailLoader());

        tileView.setScale(0);

        tileView.setShouldRenderWhilePanning(true);
        tileView.setShouldLoopScale(false);

        // Offsets each marker by half its width to the left and its full height upward, so the
        // marker's bottom centre sits on its point.
        tileView.setMarkerAnchorPoints(Float.valueOf(-0.5f), Float.valueOf(-1.0f));

        scrollToPoint(mapWidth / 2, mapHeight / 2);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow closes this screen.
        if(item.getItemId() == android.R.id.home){
            finish();
        }

        return super.onOptionsItemSelected(item);
    }
}
