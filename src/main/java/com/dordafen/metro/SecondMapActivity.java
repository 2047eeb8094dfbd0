/*
 * Shows the station named by the active_station extra on a map. A Google map fragment is always
 * prepared and, once ready, moved to the station's coordinates at zoom 17. When no network is
 * available, an offline mapsforge map is also built from a file in app storage and centred on the
 * same station. The offline view is released in onDestroy, and the up button returns RESULT_OK
 * with an empty fav extra.
 */
package com.dordafen.metro;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;

import com.dordafen.metro.hongkong.R;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;
import org.mapsforge.core.model.LatLong;
import org.mapsforge.core.model.Point;
import org.mapsforge.map.android.graphics.AndroidGraphicFactory;
import org.mapsforge.map.android.util.AndroidUtil;
import org.mapsforge.map.android.view.MapView;
import org.mapsforge.map.layer.cache.TileCache;
import org.mapsforge.map.layer.renderer.TileRendererLayer;
import org.mapsforge.map.reader.MapFile;
import org.mapsforge.map.rendertheme.InternalRenderTheme;

public class SecondMapActivity extends LocaleActivity {

    /**
     * The layer that renders offline.map; its tap handlers consume long presses and taps.
     */
    TileRendererLayer mapLayer;
    /**
     * Builds an offline mapsforge map from offline.map in the files
     * directory. If the file is empty or absent (length 0), or longer than Integer.MAX_VALUE, it
     * returns early and mapView stays null.
     */
    void setupOfflineMap() {
        String locationPath = getFilesDir().getPath();
        // The map file lives in the app's private files directory under a fixed name.
        File mapFile = new File(locationPath, "offline.map");

        long fileSize = mapFile.length();
        if(fileSize < 1 || fileSize > Integer.MAX_VALUE) {
            return;
        }

        // The mapsforge graphics factory must exist before the MapView and the renderer layer are
        // built, because the layer uses AndroidGraphicFactory.INSTANCE.
        AndroidGraphicFactory.createInstance(app);

        // initialize the mapView
        FrameLayout v = (FrameLayout)findViewById(R.id.maps);
        // mapView is assigned before the try block. If the layer setup below throws, the view is
        // removed and mapView is null again, so onCreate shows no empty map.
        mapView = new MapView(this);
        v.addView(mapView);
        // Zoom levels below 8 are not allowed on the offline map.
        mapView.setZoomLevelMin((byte)8);

        try {

            mapView.setClickable(true);
            mapView.getMapScaleBar().setVisible(false);
            mapView.setBuiltInZoomControls(true);

            // create a tile cache
            TileCache tileCache = AndroidUtil.createTileCache(this, "mapcache",
                    mapView.getModel().displayModel.getTileSize(), 1f,
                    mapView.getModel().frameBufferModel.getOverdrawFactor());

            // tile renderer layer using internal render theme
            mapLayer = new TileRendererLayer(tileCache, new MapFile(mapFile), 
                    mapView.getModel().mapViewPosition, AndroidGraphicFactory.INSTANCE){
                @Override
                public boolean onLongPress(LatLong tapLatLong, Point layerXY, Point tapXY) {
                    // Returning true marks long presses as handled, so nothing else reacts to
                    // them.
                    return true;
                }

                @Override
                public boolean onTap(LatLong tapLatLong, org.mapsforge.core.model.Point layerXY, org.mapsforge.core.model.Point tapXY) {
                    // The layer's own tap handling runs first, and then the tap is reported as
                    // handled.
                    super.onTap(tapLatLong, layerXY, tapXY);
                    return true;
                }
            };


            // Uses mapsforge's built-in default render theme, so no theme file has to ship with
            // the app.
            mapLayer.setXmlRenderTheme(InternalRenderTheme.DEFAULT);

            mapView.getLayerManager().getLayers().add(mapLayer);

        } catch (Exception e){
            e.printStackTrace();
            v.removeView(mapView);
            mapView = null;
        }
    }

    /**
     * Null unless the offline setup succeeded; onCreate and onDestroy check it before use.
     */
    private MapView mapView = null;
    private GoogleMap googleMap;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_second_map);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if(toolbar != null) {
            setSupportActionBar(toolbar);
        }

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        SupportMapFragment botMapFragment = (SupportMapFragment)getSupportFragmentManager().findFragmentById(R.id.botmap);
        // The map arrives through the listener, so the station lookup and the camera move happen
        // only once the map is ready.
        new MapReadyHelper(botMapFragment, new MapReadyHelper.MapReadyListener() {
            @Override
            public void onMapReady(GoogleMap _googleMap){
                googleMap = _googleMap;

                String activeStationId = getIntent().getStringExtra("active_station");

                try {
                    // A missing station, or a missing lat or lon field, throws here, and the
                    // camera keeps its default position.
                    JSONObject stationObject = MyApplication.metroData.getJSONObject("metro").getJSONObject("stations").getJSONObject(activeStationId);

                    double lat = stationObject.getDouble("lat");
                    double lon  = stationObject.getDouble("lon");

                    if (googleMap != null) {
                        googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(lat, lon), 17f));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        });

        // The offline map is built only when there is no network connection.
        if(!app.isNetworkAvailable(this)){
            if (mapView == null) {
                setupOfflineMap();
            }

            if(mapView != null) {
                String activeStationId = getIntent().getStringExtra("active_station");
                try {
                    JSONObject stationObject = MyApplication.metroData.getJSONObject("metro").getJSONObject("stations").getJSONObject(activeStationId);

                    double lat = stationObject.getDouble("lat");
                    double lon = stationObject.getDouble("lon");

                    // Centres on the same station as the online map, at the same zoom of 17.
                    mapView.setCenter(new LatLong(lat, lon));
                    mapView.setZoomLevel((byte) 17);
                    mapView.setVisibility(View.VISIBLE);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        } else {
            if(mapView!=null) {
                mapView.setVisibility(View.GONE);
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Closes the offline map file and frees its tile cache and layer.
        if (mapView != null) mapView.destroyAll();
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if(item.getItemId() == android.R.id.home){
            Intent intent = new Intent();
            // Whenever the up arrow closes the map, the caller receives RESULT_OK with fav set to
            // an empty string.
            intent.putExtra("fav", "");
            setResult(RESULT_OK, intent);
            finish();
        }

        return super.onOptionsItemSelected(item);
    }
}
