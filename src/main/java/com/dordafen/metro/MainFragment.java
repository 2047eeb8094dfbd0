/*
 * Drives the main metro screen. It shows a zoomable TileView scheme with tappable station
 * hotspots, one reused callout, pulsing from/to markers and a route overlay. Below the scheme sit
 * a sliding detail panel with a Google map or a lazily built offline mapsforge map, a banner ad
 * and an offline-download prompt. Most coordination goes through the greenrobot EventBus: clicks
 * post string messages such as "setFrom.<id>" or "routeComplited", and onMessageEvent, registered
 * from onStart to onStop, splits each on "." and updates views. Route state lives in static
 * MyApplication fields (fromStationId, toStationId, lastIndex, routes, metroData) shared with
 * other screens. onActivityCreated must run before any handler, since it finds the views and
 * creates the TileView they use.
 */
package com.dordafen.metro;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dordafen.metro.hongkong.R;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;

import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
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

public class MainFragment extends android.support.v4.app.Fragment {


    /**
     * Download progress bar, tinted white; only "offline-start" makes it visible and
     * "offline-stop" hides it again.
     */
    ProgressBar progressBar;

    /**
     * One callout instance, created on first use by whichever of the hotspot tap, setFrom, setTo
     * or open paths runs first. Its From/To listeners are attached only at creation; later paths
     * just re-add, relabel and refill it.
     */
    CalloutView stationPopup = null;
    View rootView;
    TextView msgText;
    RelativeLayout rootLayout;
    pl.bclogic.pulsator4droid.library.PulsatorLayout fromMarker;
    pl.bclogic.pulsator4droid.library.PulsatorLayout toMarker;
    com.qozix.tileview.TileView tileView;
    TextView botStationName;
    TextView botLineName;
    TextView botLineMark;
    TextView botOpenHours;
    LinearLayout adLayout;
    public MyApplication app;
    TextView distKm;
    LinearLayout distLayout;
    static String TAG = "main";
    /**
     * Replaced by 40dp in pixels in onActivityCreated before any marker is placed.
     */
    int markerSize = 80;
    Button rewardButton;
    /**
     * Station key shown in the detail panel. showStation sets it, and every place that hides the
     * panel (close button, map touch, "slidedown", startRoute) clears it to null. The panel
     * listener, the navigation button and the second-map button read it.
     */
    String activeStationId;
    private SlideDownView slideDownView;
    /**
     * Reassigned in onActivityCreated, first to getContext() and later to the TileView's context;
     * callouts and permission checks use whatever value it holds at that moment.
     */
    private Context context = getContext();
    private com.google.android.gms.maps.GoogleMap googleMap;
    private MetroMapView routeOverlay;
    ImageButton cancelRouteButton;
    ImageButton shareButton;
    LinearLayout dragView;
    SlidingUpPanelLayout slidingLayout;
    LinearLayout transfersList;
    LinearLayout transfersLayout;
    LinearLayout offlinePrompt;
    Button cancelOfflineButton;
    TileRendererLayer tileRendererLayer;
    /**
     * Built lazily by initOfflineMap when the panel expands without network; stays null when the
     * map file is absent or fails to load.
     */
    private MapView offlineMapView = null;

    /**
     * Moves the offline prompt down 75dp while a route is shown and back to 0 otherwise, e.g.
     * 150px at density 2.0; the existing FrameLayout params object is edited in place.
     */
    private void setPromptTopMargin(boolean hasRoute){
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) offlinePrompt.getLayoutParams();
        int px = (int)(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, hasRoute?75.0f:0.0f, getResources().getDisplayMetrics()));
        lp.setMargins(0,px,0,0);
    }

    /**
     * Rebuilds the scheme from MyApplication data. It sizes the TileView to metroWidth by
     * metroHeight, allows scales 0 to 8, queues centering, reloads the route overlay and recreates
     * every station hotspot. It runs from onActivityCreated, onStart and "reloadMap", so the
     * hotspot clear below is what keeps repeated calls from stacking duplicate hotspots.
     */
    private void setupMap() {
        int w = MyApplication.metroWidth;
        int h = MyApplication.metroHeight;
        tileView.setSize(w, h);
        tileView.setScaleLimits(0f, 8f);
        centerTileView(MyApplication.metroWidth / 2, MyApplication.metroHeight / 2);
        routeOverlay.reload();

        tileView.getHotSpotManager().clear();

        // A JSONException stops the scan at that station, so later stations get no hotspots; the
        // labels assignment after the try still runs.
        try {
            Rect covered_area = new Rect();
            for (int i = 0; i < MyApplication.metroData.getJSONArray("jlines").length(); i++) {
                JSONObject line = MyApplication.metroData.getJSONArray("jlines").getJSONObject(i);
                for (int j = 0; j < line.getJSONArray("stations").length(); j++) {
                    final JSONObject station = line.getJSONArray("stations").getJSONObject(j);
                    // Stations without a "hotspots" array get no tap area at all.
                    if (station.has("hotspots")) {
                        JSONArray hotspots = station.getJSONArray("hotspots");
                        // hotspot tag: station x, y and id
                        final int[] obj = new int[]{station.getInt("x_p"), station.getInt("y_p"), station.getInt("station_id")};
                        // Every rectangle of one station shares the same tag array, so a tap on
                        // any of them leads to that station. Each entry is a Rect in flattened
                        // form, left top right bottom separated by spaces, e.g. "10 20 60 45".
                        for (int k = 0; k < hotspots.length(); k++) {
                            Rect rect = Rect.unflattenFromString(hotspots.getString(k));
                            com.qozix.tileview.hotspots.HotSpot hotSpot = new com.qozix.tileview.hotspots.HotSpot();
                            hotSpot.setTag(obj);
                            hotSpot.set(rect);
                            hotSpot.setHotSpotTapListener(hotspotListener);
                            tileView.addHotSpot(hotSpot);

                        }

                    }


                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Hands the freshly built hotspot list to the route overlay's labels field.
        routeOverlay.labels = tileView.getHotSpotManager().hotSpots;

    }

    /**
     * Handles taps on station hotspots. Tag slot 0 and 1 are scheme x and y, slot 2 is the station
     * key in metro.stations. It centers the map, fills and collapses the detail panel through
     * showStation, then anchors the callout on the station point.
     */
    private com.qozix.tileview.hotspots.HotSpot.HotSpotTapListener hotspotListener = new com.qozix.tileview.hotspots.HotSpot.HotSpotTapListener() {

        @Override
        public void onHotSpotTap(com.qozix.tileview.hotspots.HotSpot hotSpot, int mouseX, int mouseY) {


            try {
                int[] obj = (int[]) hotSpot.getTag();
                tileView.slideToAndCenter((double) obj[0], (double) obj[1]);
                JSONObject station = MyApplication.metroData.getJSONObject("metro").getJSONObject("stations").getJSONObject("" + obj[2]);
                showStation(station.getString("station_id"));
                // Created only once; later taps reuse it and change only its texts, buttons and
                // data.
                if (stationPopup == null) {
                    stationPopup = new CalloutView(context);


                    stationPopup.fromButton.setOnClickListener(fromListener);
                    stationPopup.toButton.setOnClickListener(toListener);
                }
                stationPopup.fromButton.setText(R.string.from);
                stationPopup.toButton.setText(R.string.to);
                stationPopup.setTitle(app.getLocalizedString(station, "station_name"));

                // The English name becomes the subtitle only for non-native languages. "/|" turns
                // into "/" and any remaining "|" into a space, so "A/|B|C" reads "A/B C".
                if (!app.isNativeLanguage() && station.getString("station_name_en").length()>0) {
                    String name_en = station.getString("station_name_en").replace("/|", "/").replace("|", " ");

                    stationPopup.setSubtitle(name_en);
                } else {
                    stationPopup.setSubtitle(null);
                }

                // Stations flagged d == 1 get no From/To buttons, and their d_msg replaces the
                // subtitle set just above.
                if (station.getInt("d") == 1) {

                    stationPopup.hideButtons();
                    stationPopup.setSubtitle(app.getLocalizedString(station,"d_msg"));
                } else {
                    stationPopup.showButtons();
                }

                // Anchor multipliers -0.5 and -1.0 center the callout horizontally and place its
                // bottom edge on the station point.
                tileView.addCallout(stationPopup, obj[0], obj[1], Float.valueOf(-0.5f), Float.valueOf(-1.0f));
                stationPopup.showCallout();
                // The From/To listeners read this data on click, so it must name the station the
                // callout currently points at.
                stationPopup.data = station;



            } catch (JSONException e) {
                e.printStackTrace();
            }


        }

    };

    /**
     * Builds the offline map only from files/offline.map. A missing file has length 0, so it
     * returns early like an empty or oversized file. In that case, or when the file can't be read,
     * offlineMapView stays null and the panel listener tries again on the next expansion.
     */
    void initOfflineMap() {

        String mapDir = context.getFilesDir().getPath();
        File mapFile = new File(mapDir, "offline.map");
        long size = mapFile.length();
        if (size < 1 || size > (long)Integer.MAX_VALUE ) {
            return;
        }
        // The mapsforge graphic factory has to exist before a MapView or tile cache is built; it
        // is created with the application object.
        AndroidGraphicFactory.createInstance(app);

        FrameLayout frame = rootView.findViewById(R.id.botmaps);

        // The view is attached before the try, so the catch can detach it again if cache, file or
        // layer setup throws.
        offlineMapView = new MapView(getContext());
        frame.addView(offlineMapView);
        // Zoom can't go below level 8; the panel listener later sets 17.
        offlineMapView.setZoomLevelMin((byte) 8);
        try {

            // Not clickable, with no scale bar and no zoom buttons, so the map acts as a static
            // preview of the station area.
            offlineMapView.setClickable(false);
            offlineMapView.getMapScaleBar().setVisible(false);
            offlineMapView.setBuiltInZoomControls(false);

            // Cache named "mapcache", sized from the view's tile size with a screen ratio of 1 and
            // the frame buffer's overdraw factor.
            TileCache tileCache = AndroidUtil.createTileCache(context, "mapcache",
                    offlineMapView.getModel().displayModel.getTileSize(), 1f,
                    offlineMapView.getModel().frameBufferModel.getOverdrawFactor());


            MapFile mapDatabase = new MapFile(mapFile);

            // tile renderer layer using internal render theme
            tileRendererLayer = new TileRendererLayer(tileCache, mapDatabase, offlineMapView.getModel().mapViewPosition, AndroidGraphicFactory.INSTANCE) {
                @Override
                public boolean onLongPress(LatLong tapLatLong, Point layerXY, Point tapXY) {
                    return true;
                }

                @Override
                public boolean onTap(LatLong tapLatLong, Point layerXY, Point tapXY) {
                    super.onTap(tapLatLong, layerXY, tapXY);

                    return true;
                }
            };
            // Uses mapsforge's built-in default theme, so no theme file is read.
            tileRendererLayer.setXmlRenderTheme(InternalRenderTheme.DEFAULT);

            offlineMapView.getLayerManager().getLayers().add(tileRendererLayer);
        } catch (Exception e) {
            e.printStackTrace();
            frame.removeView(offlineMapView);
            offlineMapView = null;
        }

    }

    protected LocationManager locationManager;
    /**
     * Locate button: finds and opens the station nearest the device.
     */
    private View.OnClickListener locateListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            openNearestStation();
        }
    };

    /**
     * Without fine-location permission it only requests it with code 1; onMessageEvent calls this
     * method again on a "locationPermission.1" message. With permission it takes the passive
     * provider's last known fix and stores it in app.location, which showStation also reads for
     * its distance row. It then scans all stations for the smallest straight-line distance in
     * meters.
     */
    void openNearestStation(){
        boolean hasPermission = (android.support.v4.content.ContextCompat.checkSelfPermission(context,
                Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED);

        if(!hasPermission) {
            String[] permissions = new String[]{Manifest.permission.ACCESS_FINE_LOCATION};
            android.support.v4.app.ActivityCompat.requestPermissions(getActivity(), permissions, 1);
        }
        else {


            app.location = locationManager.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);

            // Everything below shares one try: any exception, JSON or otherwise, is ignored and no
            // station is opened.
            try {
                Location location = null;
                // Starts above any real distance. The strict < below keeps the first station met
                // when two are equally near.
                double min_dist = 99999999;
                JSONObject nearestStation = null;
                Iterator<String> iter = MyApplication.metroData.getJSONObject("metro").getJSONObject("stations").keys();
                while (iter.hasNext()) {
                    String key = iter.next();
                    JSONObject station = MyApplication.metroData.getJSONObject("metro").getJSONObject("stations").getJSONObject(key);
                    // Stations with an empty name, or with a zero latitude or longitude, are
                    // skipped.
                    if( station.getString("station_name").length()>0 ) {
                        double s_lat = station.getDouble("lat");
                        double s_lon = station.getDouble("lon");
                        if (s_lat != 0 && s_lon != 0) {
                            location = new Location("provider");
                            location.setLatitude(s_lat);
                            location.setLongitude(s_lon);

                            double dist = app.location.distanceTo(location);
                            if (dist < min_dist) {
                                min_dist = dist;
                                nearestStation = station;
                            }

                        }
                    }
                }
                // The "open.<id>" message centers the scheme on the station and shows the callout
                // with its From/To buttons.
                if (nearestStation != null) {
                    org.greenrobot.eventbus.EventBus.getDefault().post(new MessageEvent("open." + nearestStation.getString("station_id")));
                }
            } catch (Exception e) {

            }
        }
    }



    /**
     * Wires the whole screen once the activity exists. It looks up views in the layout from
     * onCreateView, builds the TileView with markers and overlay, starts the banner ad, and draws
     * the scheme if metroData already has a "metro" entry.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        context = getContext();

        locationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);


        rootView = getView();


        app = (MyApplication)getContext().getApplicationContext();


        slidingLayout = rootView.findViewById(R.id.sliding_layout);
        dragView = rootView.findViewById(R.id.dragView);
        // The detail panel starts hidden; showStation brings it up in the collapsed state.
        slidingLayout.setPanelState(SlidingUpPanelLayout.PanelState.HIDDEN);
        slidingLayout.addPanelSlideListener(new SlidingUpPanelLayout.PanelSlideListener() {
            @Override
            public void onPanelSlide(View panel, float slideOffset) {
                Log.i(TAG, "onPanelSlide, offset " + slideOffset);
            }

            // On EXPANDED without network, the offline map is built on first need and centered on
            // the active station at zoom 17. With network it is hidden, leaving the Google map.
            // Reaching COLLAPSED or HIDDEN also hides it.
            @Override
            public void onPanelStateChanged(View panel, SlidingUpPanelLayout.PanelState previousState, SlidingUpPanelLayout.PanelState newState) {
                Log.i(TAG, "onPanelStateChanged " + newState);
                if (newState == SlidingUpPanelLayout.PanelState.EXPANDED) {
                    if (!app.isNetworkAvailable(context)) {
                        if (offlineMapView == null) {
                            initOfflineMap();
                        }
                        if (offlineMapView != null) {
                            try {
                                JSONObject station = MyApplication.metroData.getJSONObject("metro").getJSONObject("stations").getJSONObject(activeStationId);
                                double s_lat = station.getDouble("lat");
                                double s_lon = station.getDouble("lon");
                                offlineMapView.setCenter(new LatLong(s_lat, s_lon));
                                offlineMapView.setZoomLevel((byte) 17);
                                offlineMapView.setVisibility(View.VISIBLE);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    } else {
                        if (offlineMapView != null)
                            offlineMapView.setVisibility(View.GONE);
                    }
                }
                if ((newState == SlidingUpPanelLayout.PanelState.COLLAPSED || newState == SlidingUpPanelLayout.PanelState.HIDDEN) && offlineMapView != null)
                    offlineMapView.setVisibility(View.GONE);
            }
        });
        SupportMapFragment smapFragment = (SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.botmap);
        // When the Google map becomes ready, a station opened earlier is shown again, so the
        // camera move skipped while googleMap was null now happens.
        MapReadyHelper mapReadyHelper = new MapReadyHelper(smapFragment, new MapReadyHelper.MapReadyListener() {
            @Override
            public void onMapReady(com.google.android.gms.maps.GoogleMap map) {
                googleMap = map;
                if (activeStationId != null && activeStationId.length() > 0) {
                    showStation(activeStationId);
                }
                googleMap.getUiSettings().setZoomControlsEnabled(false);
            }
        });
        ImageButton botClose = rootView.findViewById(R.id.botClose);
        // Close hides the panel, forgets the active station and takes the callout off the scheme.
        botClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                slidingLayout.setPanelState(SlidingUpPanelLayout.PanelState.HIDDEN);
                activeStationId = null;
                if (stationPopup != null) {
                    tileView.removeCallout(stationPopup);
                    slidingLayout.setPanelState(SlidingUpPanelLayout.PanelState.HIDDEN);
                }
            }
        });
        botStationName = rootView.findViewById(R.id.botStationName);

        botLineName = rootView.findViewById(R.id.botLineName);
        botLineMark = rootView.findViewById(R.id.botLineMark);
        msgText = rootView.findViewById(R.id.msg);

        adLayout = rootView.findViewById(R.id.botGReklam);
        botOpenHours = rootView.findViewById(R.id.botOpenHours);

        // The line mark's background must be a GradientDrawable or this cast throws; red is its
        // starting color until showStation sets the line mark.
        GradientDrawable lineMarkCircle = (GradientDrawable) botLineMark.getBackground();
        lineMarkCircle.setColor(Color.RED);

        // Built in code rather than from the layout; the id lets Android save and restore its
        // state when setSaveEnabled is on.
        tileView = new com.qozix.tileview.TileView(getContext());
        tileView.setId(R.id.tileview_id);
        tileView.setSaveEnabled(true);

        // The extras bundle is attached only in the GDPR branch below; the default stored value of
        // 1 leads to a plain request.
        Bundle extras = new Bundle();
        extras.putString("npa", "1");

// Non-personalized ad request when the stored GDPR value is 999
        AdRequest adRequest;

        if (MyApplication.prefs.getInt("GDPR", 1) == 999)
            adRequest = new AdRequest.Builder()
                    .addNetworkExtrasBundle(AdMobAdapter.class, extras)
                    .build();
        else
            adRequest = new AdRequest.Builder()
                    .build();

        // Smart banner placed in the panel's ad container; a fixed unit id is used when
        // app.bannerId is null or empty.
        AdView adView = new AdView(getActivity());
        adView.setAdSize(AdSize.SMART_BANNER);
        adView.setAdUnitId((app.bannerId != null && app.bannerId.length() > 0) ? app.bannerId : "ca-app-pub-0000000000000000/0000000000");
        adLayout.addView(adView);

        adView.loadAd(adRequest);
        // Opens SecondMapActivity with the active station key as "active_station"; the extra is
        // null when no station is active.
        Button mapsclick = rootView.findViewById(R.id.mapsclick);
        mapsclick.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getContext(), SecondMapActivity.class);
                intent.putExtra("active_station", activeStationId);
                getContext().startActivity(intent);
            }
        });
        schemeButton = rootView.findViewById(R.id.schemeButton);
        FrameLayout tilesFrame = rootView.findViewById(R.id.content);
        tilesFrame.addView(tileView);

        transfersLayout = rootView.findViewById(R.id.transfers);
        transfersList = rootView.findViewById(R.id.transferslist);
        distLayout = rootView.findViewById(R.id.dist);
        distKm = rootView.findViewById(R.id.distkm);

        Button naviButton =(Button) rootView.findViewById(R.id.naviButton);

        // Launches walking directions to the active station: a Google Maps dir URL with api=1,
        // travelmode=walking and destination "lat,lon", e.g. "1.25,2.5". The empty appendPath adds
        // the slash after dir. Nothing happens with no active station, and a JSON error only logs.
        naviButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {


                if(activeStationId!=null) {
                    try {
                        JSONObject station = MyApplication.metroData.getJSONObject("metro").getJSONObject("stations").getJSONObject(activeStationId);

                        double s_lat = station.getDouble("lat");
                        double s_lon = station.getDouble("lon");


                        Uri.Builder builder = new Uri.Builder();
                        builder.scheme("https")
                                .authority("www.google.com")
                                .appendPath("maps")
                                .appendPath("dir")
                                .appendPath("").appendQueryParameter("api", "1")
                                .appendQueryParameter("travelmode", "walking")
                                .appendQueryParameter("destination", s_lat + "," + s_lon);
                        String url = builder.build().toString();
                        Intent directionsIntent = new Intent(Intent.ACTION_VIEW);
                        directionsIntent.setData(Uri.parse(url));

                        startActivity (directionsIntent);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        });


        // Raised above the map and hidden until "routeComplited" finds a selected route.
        cancelRouteButton = rootView.findViewById(R.id.cancelRoute);
        cancelRouteButton.bringToFront();
        cancelRouteButton.setVisibility(View.GONE);
        cancelRouteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // "resetRoute" clears the pager selection, the shared ids and lastIndex are reset,
                // then "cancelRoute" hides both markers and recenters. With ThreadMode.MAIN and a
                // click on the main thread, each post is handled before the next line runs.
                org.greenrobot.eventbus.EventBus.getDefault().post(new MessageEvent("resetRoute"));
                MyApplication.fromStationId = "";
                MyApplication.toStationId = "";
                MyApplication.lastIndex = -1;
                org.greenrobot.eventbus.EventBus.getDefault().post(new MessageEvent("cancelRoute"));
            }
        });
        progressBar = rootView.findViewById(R.id.progress);
        // mutate() gives this bar its own drawable state, so tinting it white leaves other users
        // of the same resource unchanged.
        Drawable progressDrawable = progressBar.getProgressDrawable().mutate();
        progressDrawable.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
        progressBar.setProgressDrawable(progressDrawable);

        progressBar.setVisibility(View.GONE);

        // Hidden at first; updateOfflinePrompt below decides whether it appears.
        offlinePrompt = rootView.findViewById(R.id.offline_prompt);
        offlinePrompt.setVisibility(View.GONE);
        offlinePrompt.bringToFront();

        rewardButton = rootView.findViewById(R.id.reward);
        // Posts three messages in order: "offline-show" clears and saves the dismissed flag and
        // may show the prompt; this fragment has no branch for "showMap" or "offline-watch".
        rewardButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                org.greenrobot.eventbus.EventBus.getDefault().post(new MessageEvent("offline-show"));
                org.greenrobot.eventbus.EventBus.getDefault().post(new MessageEvent("showMap"));
                org.greenrobot.eventbus.EventBus.getDefault().post(new MessageEvent("offline-watch"));
            }
        });

        cancelOfflineButton = rootView.findViewById(R.id.cancelOffline);
        // "offline-cancel" hides the prompt and stores offline_prompt_hidden as true, so it stays
        // hidden after a restart.
        cancelOfflineButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                org.greenrobot.eventbus.EventBus.getDefault().post(new MessageEvent("offline-cancel"));

            }
        });


        // Must run after offlinePrompt and app are assigned above.
        updateOfflinePrompt();

        ImageButton fav = rootView.findViewById(R.id.fav);
        fav.bringToFront();
        fav.setOnClickListener(favListener);

        ImageButton loc = rootView.findViewById(R.id.loc);
        loc.setOnClickListener(locateListener);

        loc.bringToFront();

        // Visible only while "routeComplited" sees a selected route.
        shareButton = rootView.findViewById(R.id.sharebutton);
        shareButton.setVisibility(View.GONE);

        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The shared text is the localized my_route label plus a URL built from the site
                // base, app_prefix and "#scheme/<from>/<to>", e.g. ending in "#scheme/12/40" for
                // stations 12 and 40.
                String s = "https://metroguides.info"  + getString(R.string.app_prefix) + "#scheme/";
                s+= MyApplication.fromStationId+"/"+MyApplication.toStationId;
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.my_route)+"\n"+s);
                sendIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name));
                startActivity(Intent.createChooser(sendIntent, getString(R.string.share)));
            }
        });
        slideDownView = rootView.findViewById(R.id.slide_down_view);
        slideDownView.bringToFront();

        // Hands the tile frame and this fragment to the route pager view.
        slideDownView.init(tilesFrame, this, false);

        // The touch listener runs before the TileView's own handling. Any touch hides the panel
        // and clears the active station, and a hotspot tap then shows the station again through
        // showStation. Returning false leaves panning, zooming and hotspot detection to the
        // TileView.
        tileView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                slidingLayout.setPanelState(SlidingUpPanelLayout.PanelState.HIDDEN);
                activeStationId = null;

                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    org.greenrobot.eventbus.EventBus.getDefault().post(new MessageEvent("clearFocus"));
                }
                return false;
            }
        });

        // FIT stops zooming out at the scale where the whole scheme fits the view.
        tileView.setMinimumScaleMode(com.qozix.tileview.widgets.ZoomPanLayout.MinimumScaleMode.FIT);

        // Markers are centered on their coordinates.
        tileView.setMarkerAnchorPoints(Float.valueOf(-0.5f), Float.valueOf(-0.5f));
        tileView.setBackgroundColor(0xfff5f5f5);
        tileView.setShouldRenderWhilePanning(true);

        rootLayout = new RelativeLayout(getContext());
        // Route drawing layer; as a zoom/pan listener it is told of the TileView's viewport
        // changes.
        routeOverlay = new MetroMapView(getContext());
        RelativeLayout.LayoutParams overlayParams = (RelativeLayout.LayoutParams) routeOverlay.getLayoutParams();
        overlayParams.setMargins(50, 300, 100, 200);
        routeOverlay.setLayoutParams(overlayParams);
        tileView.addZoomPanListener(routeOverlay);

        // 40dp in pixels, e.g. 120 at density 3.0; setFrom and setTo subtract half of it from the
        // station point to center a marker.
        markerSize = (int)(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40.0f, getResources().getDisplayMetrics()));


        // Each marker sits in its own RelativeLayout added as a scaling view group, so its margins
        // are scheme coordinates that scale with the map. Green is the from marker, holo blue dark
        // the to marker, and a red one is added as well; each pulses in 3000 ms cycles once
        // started.
        RelativeLayout markerLayout = new RelativeLayout(getContext());
        RelativeLayout.LayoutParams m1Params = new RelativeLayout.LayoutParams(
                markerSize,markerSize);
        m1Params.leftMargin = 0;
        m1Params.topMargin = 0;

        fromMarker = new pl.bclogic.pulsator4droid.library.PulsatorLayout(getContext());
        int startColor = Color.parseColor("#00FF00");
        fromMarker.setColor(startColor);
        fromMarker.setDuration(3000);
        markerLayout.addView(fromMarker, m1Params);

        tileView.addScalingViewGroup(markerLayout);

        markerLayout = new RelativeLayout(getContext());
        RelativeLayout.LayoutParams m2Params = new RelativeLayout.LayoutParams(
                markerSize, markerSize);
        m2Params.leftMargin = 0;
        m2Params.topMargin = 0;
        toMarker = new pl.bclogic.pulsator4droid.library.PulsatorLayout(getContext());
        toMarker.setColor(getResources().getColor(android.R.color.holo_blue_dark));
        toMarker.setDuration(3000);
        markerLayout.addView(toMarker, m2Params);

        tileView.addScalingViewGroup(markerLayout);

        markerLayout = new RelativeLayout(getContext());
        RelativeLayout.LayoutParams m3Params = new RelativeLayout.LayoutParams(
                markerSize, markerSize);
        m3Params.leftMargin = 0;
        m3Params.topMargin = 0;
        pl.bclogic.pulsator4droid.library.PulsatorLayout defMarker = new pl.bclogic.pulsator4droid.library.PulsatorLayout(getContext());
        defMarker.setColor(Color.parseColor("#FF0000"));
        defMarker.setDuration(3000);
        markerLayout.addView(defMarker, m3Params);

        tileView.addScalingViewGroup(markerLayout);
        // The route overlay's layout is added after the three marker groups.
        rootLayout.addView(routeOverlay, overlayParams);
        // From here on, callouts created later get the TileView's context.
        context = tileView.getContext();
        tileView.addScalingViewGroup(rootLayout);


        // Without a "metro" entry the scheme stays empty until onStart or a "reloadMap" message
        // finds the data.
        if(MyApplication.metroData.has("metro")) {
            setupMap();
        }

        boolean hasPermission = (android.support.v4.content.ContextCompat.checkSelfPermission(context,
                Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED);

        // With location permission already granted, a "location" message is posted 300 ms later on
        // the main looper.
        if(hasPermission) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    org.greenrobot.eventbus.EventBus.getDefault().post(new MessageEvent("location"));
                }
            }, 300);
        }
    }

    /**
     * Clears the planned route. "resetRoute" resets the pager selection, the shared ids go back to
     * "" and lastIndex to -1. "routeComplited" then sees -1, collapses the route view and hides
     * the cancel and share buttons.
     */
    public void resetRoute() {
        org.greenrobot.eventbus.EventBus.getDefault().post(new MessageEvent("resetRoute"));
        MyApplication.fromStationId = "";
        MyApplication.toStationId = "";
        MyApplication.lastIndex = -1;
        org.greenrobot.eventbus.EventBus.getDefault().post(new MessageEvent("routeComplited"));

    }

    /**
     * Subscribes to EventBus while started and redraws the scheme. On the first start this
     * rebuilds the hotspots that onActivityCreated just made, which the clear in setupMap keeps
     * from doubling.
     */
    @Override
    public void onStart() {
        super.onStart();
        org.greenrobot.eventbus.EventBus.getDefault().register(this);
        if(MyApplication.metroData.has("metro")) {
            setupMap();
            centerTileView(MyApplication.metroWidth / 2, MyApplication.metroHeight / 2);
        }
    }

    Button schemeButton;


    @Override
    public void onStop() {
        super.onStop();
        // Messages posted while the fragment is stopped are not delivered to it.
        org.greenrobot.eventbus.EventBus.getDefault().unregister(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Closes the offline map file and frees its tile cache and layer.
        if (offlineMapView != null) offlineMapView.destroyAll();
    }


    /**
     * Posted to the TileView so it runs after pending layout; scrollToAndCenter jumps without
     * animation, unlike the slideTo calls elsewhere.
     */
    public void centerTileView(final double x, final double y) {
        tileView.post(new Runnable() {
            @Override
            public void run() {
                tileView.scrollToAndCenter(x, y);
            }
        });
    }

    /**
     * Single EventBus entry point. Messages are plain strings, and those with an argument use
     * "name.arg", so "routePage.2" splits into "routePage" and "2". Every branch is a separate if,
     * so each message is tested against all of them in turn.
     */
    @org.greenrobot.eventbus.Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(MessageEvent event) {
        Log.d("event", "onMessageEvent: "+event.message);
        final String[] parts = event.message.split("\\.");

        if (event.message.equals("route")) {
            startRoute();
        }

        if (event.message.equals("datachanged")) {
            slideDownView.resetPages();
        }

        // lastIndex >= 0 means a route is selected: the route pager opens, cancel and share
        // appear, and the offline prompt moves down. Otherwise all of these are collapsed or
        // hidden. The overlay redraw and zoomToRoute run in both cases; zoomToRoute does nothing
        // without a route.
        if (event.message.equals("routeComplited")) {
            if (MyApplication.lastIndex >= 0) {
                slideDownView.resetAndExpand();
                cancelRouteButton.setVisibility(View.VISIBLE);
                shareButton.setVisibility(View.VISIBLE);
                setPromptTopMargin(true);
            } else {
                slideDownView.collapse();
                cancelRouteButton.setVisibility(View.GONE);
                shareButton.setVisibility(View.GONE);
                setPromptTopMargin(false);
            }
            routeOverlay.invalidate();
            zoomToRoute();
        }

        if (parts[0].equals("locationPermission") && parts[1].equals("1")) {
            openNearestStation();
        }

        // A soft cancel hides only the markers whose station id is already empty, keeping the
        // other endpoint. If a route was shown, lastIndex is reset and a nested "routeComplited"
        // collapses the route UI before the map slides back to the scheme center at scale 1.
        if (event.message.equals("softCancelRoute")) {
            if(MyApplication.fromStationId.length()==0) {
                fromMarker.setVisibility(View.GONE);
                fromMarker.stop();
            }

            if(MyApplication.toStationId.length()==0) {
                toMarker.setVisibility(View.GONE);
                toMarker.stop();
            }

            if (MyApplication.lastIndex>=0) {
                MyApplication.lastIndex = -1;
                org.greenrobot.eventbus.EventBus.getDefault().post(new MessageEvent("routeComplited"));
                tileView.post(new Runnable() {
                    @Override
                    public void run() {
                        tileView.slideToAndCenterWithScale(MyApplication.metroWidth / 2.0, MyApplication.metroHeight / 2.0, 1.0f);
                    }
                });
            }
        }

        // A full cancel hides and stops both markers whatever the ids hold, then resetRoute clears
        // state and the map slides back to the scheme center at scale 1.
        if (event.message.equals("cancelRoute")) {
            fromMarker.setVisibility(View.GONE);
            toMarker.setVisibility(View.GONE);
            fromMarker.stop();
            toMarker.stop();
            resetRoute();
            tileView.post(new Runnable() {
                @Override
                public void run() {
                    tileView.slideToAndCenterWithScale(MyApplication.metroWidth / 2.0, MyApplication.metroHeight / 2.0, 1.0f);
                }
            });

        }

        // Shown only when the prompt was not dismissed, no offline map exists and the rewarded ad
        // has loaded.
        if (event.message.equals("offline-loaded")) {
            if (!offlinePromptHidden && !app.hasOfflineMap() && MyApplication.rewardedAdLoaded) {
                offlinePrompt.setVisibility(View.VISIBLE);

            }
        }

        // Download started: the progress bar takes the place of the watch button.
        if (event.message.equals("offline-start")) {
            progressBar.setVisibility(View.VISIBLE);
            rewardButton.setVisibility(View.GONE);
        }

        // Download ended: the prompt hides and the controls are restored for the next attempt.
        if (event.message.equals("offline-stop")) {
            offlinePrompt.setVisibility(View.GONE);
            progressBar.setVisibility(View.GONE);
            rewardButton.setVisibility(View.VISIBLE);
        }
        // Reopening clears the dismissed flag and commits it at once; the prompt itself shows only
        // if the rewarded ad has loaded.
        if (event.message.equals("offline-show")) {
            if(MyApplication.rewardedAdLoaded)
                offlinePrompt.setVisibility(View.VISIBLE);
            offlinePromptHidden = false;
            MyApplication.prefsEditor.putBoolean("offline_prompt_hidden", offlinePromptHidden);
            MyApplication.prefsEditor.commit();
        }

        if (event.message.equals("offline-cancel")) {
            offlinePrompt.setVisibility(View.GONE);
            offlinePromptHidden = true;
            MyApplication.prefsEditor.putBoolean("offline_prompt_hidden", offlinePromptHidden);
            MyApplication.prefsEditor.commit();
        }

        // "offlineprg.42" sets the bar to 42.
        if (parts[0].equals("offlineprg")) {
            int progress = Integer.parseInt(parts[1]);
            progressBar.setProgress(progress);
        }


        if (event.message.equals("reloadMap")) {
            if(MyApplication.metroData.has("metro")) {
                setupMap();
            }
        }

        if (event.message.equals("resetRoute")) {
            slideDownView.resetSelection();
        }

        if (event.message.equals("closeHandle")) {
            slideDownView.expand();
        }

        if (event.message.equals("slidedown")) {
            slidingLayout.setPanelState(SlidingUpPanelLayout.PanelState.HIDDEN);
            activeStationId = null;
        }

        // "routePage.N" selects pager page N, redraws the overlay and zooms to the route.
        if (parts[0].equals("routePage")) {
            int position = Integer.parseInt(parts[1]);
            slideDownView.setCurrentPage(position, false);
            routeOverlay.invalidate();
            zoomToRoute();
        }

        // "setFrom.<id>" fills the panel, stores the start station and centers the green marker on
        // it. Margins are x_p and y_p minus half the marker, e.g. x_p 500 with markerSize 120
        // gives 440. Id "0" returns from the whole method. The callout shows without buttons,
        // since the choice is already made.
        if (parts[0].equals("setFrom")) {
            try {
                if (parts[1].equals("0"))
                    return;
                JSONObject station = MyApplication.metroData.getJSONObject("metro").getJSONObject("stations").getJSONObject(parts[1]);
                showStation(station.getString("station_id"));
                MyApplication.fromStationId = parts[1];
                tileView.slideToAndCenter(station.getDouble("x_p"), station.getDouble("y_p"));

                RelativeLayout.LayoutParams markerParams = (RelativeLayout.LayoutParams) fromMarker.getLayoutParams();
                markerParams.leftMargin = station.getInt("x_p") - markerSize / 2;
                markerParams.topMargin = station.getInt("y_p") - markerSize / 2;
                fromMarker.setLayoutParams(markerParams);
                fromMarker.setVisibility(View.VISIBLE);
                fromMarker.start();
                if (stationPopup == null) {
                    stationPopup = new CalloutView(context);

                    stationPopup.fromButton.setOnClickListener(fromListener);
                    stationPopup.toButton.setOnClickListener(toListener);
                }
                stationPopup.fromButton.setText(R.string.from);
                stationPopup.toButton.setText(R.string.to);
                stationPopup.hideButtons();
                // An addCallout error here is ignored, so the rest of the callout setup still
                // runs.
                try {
                    tileView.addCallout(stationPopup, station.getDouble("x_p"), station.getDouble("y_p"), Float.valueOf(-0.5f), Float.valueOf(-1.0f));
                } catch (Exception e) {
                }
                stationPopup.showCallout();
                stationPopup.data = station;
                stationPopup.setTitle(app.getLocalizedString(station, "station_name"));

                if (!app.isNativeLanguage() && station.getString("station_name_en").length()>0) {
                    String name_en = station.getString("station_name_en").replace("/|", "/").replace("|", " ");

                    stationPopup.setSubtitle(name_en);
                } else {
                    stationPopup.setSubtitle(null);
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // Same steps as setFrom for the end station with the blue marker. A station without scheme
        // == 1 also loses the callout arrow, the title row click and the km text.
        if (parts[0].equals("setTo")) {
            try {
                if (parts[1].equals("0"))
                    return;
                JSONObject station = MyApplication.metroData.getJSONObject("metro").getJSONObject("stations").getJSONObject(parts[1]);

                MyApplication.toStationId = parts[1];
                showStation(station.getString("station_id"));

                tileView.slideToAndCenter(station.getDouble("x_p"), station.getDouble("y_p"));

                RelativeLayout.LayoutParams markerParams = (RelativeLayout.LayoutParams) toMarker.getLayoutParams();
                markerParams.leftMargin = station.getInt("x_p") - markerSize / 2;
                markerParams.topMargin = station.getInt("y_p") - markerSize / 2;
                toMarker.setLayoutParams(markerParams);
                toMarker.setVisibility(View.VISIBLE);
                toMarker.start();
                if (stationPopup == null) {
                    stationPopup = new CalloutView(context);

                    stationPopup.fromButton.setOnClickListener(fromListener);
                    stationPopup.toButton.setOnClickListener(toListener);
                }
                stationPopup.fromButton.setText(R.string.from);
                stationPopup.toButton.setText(R.string.to);
                stationPopup.hideButtons();
                try {
                    tileView.addCallout(stationPopup, station.getDouble("x_p"), station.getDouble("y_p"), Float.valueOf(-0.5f), Float.valueOf(-1.0f));
                } catch (Exception e) {
                }
                stationPopup.showCallout();
                stationPopup.data = station;
                stationPopup.setTitle(app.getLocalizedString(station, "station_name"));

                if (!app.isNativeLanguage() && station.getString("station_name_en").length()>0) {
                    String name_en = station.getString("station_name_en").replace("/|", "/").replace("|", " ");

                    stationPopup.setSubtitle(name_en);
                } else {
                    stationPopup.setSubtitle(null);
                }

                if(!station.has("scheme") || station.getInt("scheme") != 1 ) {
                    stationPopup.setArrowVisible(false);
                    stationPopup.titleRow.setClickable(false);
                    stationPopup.setKm(null);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // "open.<id>", as posted by openNearestStation, centers on the station and shows the
        // callout with From/To buttons but leaves the detail panel unchanged.
        if (parts[0].equals("open")) {
            try {

                String id = parts[1];
                JSONObject station = MyApplication.metroData.getJSONObject("metro").getJSONObject("stations").getJSONObject(id);
                tileView.slideToAndCenter(station.getDouble("x_p"), station.getDouble("y_p"));

                if (stationPopup == null) {
                    stationPopup = new CalloutView(context);

                    stationPopup.fromButton.setOnClickListener(fromListener);
                    stationPopup.toButton.setOnClickListener(toListener);
                }
                stationPopup.fromButton.setText(R.string.from);
                stationPopup.toButton.setText(R.string.to);
                stationPopup.showButtons();
                tileView.addCallout(stationPopup, station.getDouble("x_p"), station.getDouble("y_p"), Float.valueOf(-0.5f), Float.valueOf(-1.0f));
                stationPopup.showCallout();
                stationPopup.data = station;
                stationPopup.setTitle(app.getLocalizedString(station, "station_name"));
                if (!app.isNativeLanguage() && station.getString("station_name_en").length()>0) {
                    String name_en = station.getString("station_name_en").replace("/|", "/").replace("|", " ");

                    stationPopup.setSubtitle(name_en);
                } else {
                    stationPopup.setSubtitle(null);
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Callout From: hides the buttons and stores the callout's station as the start. It posts
     * "setFrom.<id>" so the marker and callout update, then tries to plan.
     */
    private View.OnClickListener fromListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            stationPopup.hideButtons();

            try {
                MyApplication.fromStationId = stationPopup.data.getString("station_id");
                org.greenrobot.eventbus.EventBus.getDefault().post(new MessageEvent("setFrom." + MyApplication.fromStationId));
                startRoute();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    };
    /**
     * Mirror of the From listener for the end station.
     */
    private View.OnClickListener toListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            stationPopup.hideButtons();
            try {
                MyApplication.toStationId = stationPopup.data.getString("station_id");
                org.greenrobot.eventbus.EventBus.getDefault().post(new MessageEvent("setTo." + MyApplication.toStationId));
                startRoute();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Plans only when both fromStationId and toStationId are non-empty. Otherwise an existing route
     * is dropped. "routeComplited" is emitted on both paths so the UI always refreshes.
     */
    public void startRoute() {
        if (MyApplication.fromStationId.length() > 0 && MyApplication.toStationId.length() > 0) {
            RoutePlanner planner = new RoutePlanner(getContext(), MyApplication.fromStationId, MyApplication.toStationId);
            // The callout and the detail panel are cleared before planning.
            if(stationPopup!=null) {
                tileView.removeCallout(stationPopup);
                slidingLayout.setPanelState(SlidingUpPanelLayout.PanelState.HIDDEN);
                activeStationId = null;
            }

            // An interstitial is shown only when showGdprIfNeeded returns false.
            if (!app.showGdprIfNeeded(context, false, rootView.findViewById(R.id.root_view))) {
                app.showInterstitial();
            }
            planner.computeRoute();
        } else{
            // Only a route that was shown is reset; lastIndex becomes -1 before the
            // "routeComplited" below reads it.
            if (MyApplication.lastIndex>=0) {
                org.greenrobot.eventbus.EventBus.getDefault().post(new MessageEvent("resetRoute"));
                MyApplication.lastIndex = -1;
            }
        }
        org.greenrobot.eventbus.EventBus.getDefault().post(new MessageEvent("routeComplited"));
    }

    /**
     * Favorites button: when a route is selected it saves that route, and in every case it opens
     * the favorites screen. The screen is started through the activity with code 111, so the
     * result reaches the activity's onActivityResult.
     */
    private View.OnClickListener favListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {



            if (MyApplication.lastIndex>=0) {

                // Favorites load on first use from prefs "favs" (default "{}"); a parse error
                // leaves an empty object in their place.
                if(MyApplication.favoritesJson==null) {
                    try {
                        MyApplication.favoritesJson = new JSONObject(MyApplication.prefs.getString("favs", "{}"));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    if (MyApplication.favoritesJson==null) {
                        MyApplication.favoritesJson = new JSONObject();
                    }
                }

                // The key is from-to-index, e.g. "12-40-0". An existing key is left as it is, so
                // saving the same route twice keeps the first timestamp.
                String fIndex = String.format("%s-%s-%d",MyApplication.fromStationId,MyApplication.toStationId, MyApplication.lastIndex);
                if(!MyApplication.favoritesJson.has(fIndex))
                try {
                    // The route is serialized and parsed into a new object, then "n" is added with
                    // the save time in milliseconds.
                    JSONObject fObject = new JSONObject(MyApplication.routes.get(MyApplication.lastIndex).toJson().toString());
                    fObject.put("n",System.currentTimeMillis());
                    MyApplication.favoritesJson.put(fIndex, fObject);
                    MyApplication.prefsEditor.putString("favs", MyApplication.favoritesJson.toString());
                    MyApplication.prefsEditor.commit();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            Intent i = new Intent(getContext(),MainFav.class);
            getActivity ().startActivityForResult(i, 111);
        }
    };

    /**
     * Mirror of the "offline_prompt_hidden" preference; true once the user has dismissed the
     * prompt.
     */
    boolean offlinePromptHidden = false;
    /**
     * Restores the dismissed flag from prefs. The prompt appears only when it was not dismissed,
     * no offline map exists and MyApplication.rewardedAdLoaded is true.
     */
    void updateOfflinePrompt() {
        offlinePromptHidden = MyApplication.prefs.getBoolean("offline_prompt_hidden", false);
        MyApplication.prefsEditor.commit();
        // When neither condition holds and no ad has loaded yet, visibility stays as it was;
        // "offline-loaded" can show the prompt later.
        if (offlinePromptHidden || app.hasOfflineMap()) {
            offlinePrompt.setVisibility(View.GONE);
        } else {
            if(MyApplication.rewardedAdLoaded)
                offlinePrompt.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Fits the view to the selected route's stations. It takes the bounding box of their x_p/y_p,
     * ignoring points with a zero or negative coordinate. The scale makes the box fill the root
     * view minus 100dp across and 90dp top plus 75dp bottom, capped at 6.
     */
    public void zoomToRoute() {
        try {
            if (MyApplication.lastIndex >= 0) {
                int min_x =  MyApplication.metroWidth;
                int max_x = 0;
                int min_y =  MyApplication.metroHeight;
                int max_y = 0;
                // Each route entry is a station key in metro.stations.
                for (String stationId : MyApplication.routes.get(MyApplication.lastIndex).rawRoute) {
                    final JSONObject station = MyApplication.metroData.getJSONObject("metro").getJSONObject("stations").getJSONObject( stationId);
                    int x =  station.getInt("x_p");
                    int y =  station.getInt("y_p");
                    if (x > 0 && y > 0) {
                        if(x>max_x) max_x = x;
                        if(x<min_x) min_x = x;
                        if(y>max_y) max_y = y;
                        if(y<min_y) min_y = y;
                    }
                }
                int pad_horizontal = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 100, getResources().getDisplayMetrics());
                int pad_top = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 90, getResources().getDisplayMetrics()));
                int pad_bottom = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 75, getResources().getDisplayMetrics()));
                // Example at density 2.625 on a 1080x2000 view: the pads are 262, 236 and 196 px.
                // An x span of 400 gives 818/400 = 2.045 and a y span of 300 gives 1568/300 =
                // 5.23, so the scale is 2.045. A one-station route has zero span, the float
                // division yields Infinity, and the cap turns it into 6.
                float scale1 = (float) (rootView.getWidth() - pad_horizontal) /( max_x-min_x );
                float scale2 = (float) (rootView.getHeight() - pad_top - pad_bottom) /( max_y-min_y );
                float final_scale = scale2 < scale1 ? scale2 : scale1;
                if( final_scale>6.0f) final_scale = 6.0f;
                // The x center uses integer halving, so a span of 401 adds 200. The y center moves
                // up by half the bottom pad converted to scheme units, e.g. 196 / 2.045 / 2 ≈ 48.
                final double final_x = min_x + (max_x-min_x)/2;
                final double final_y = min_y + (max_y-min_y)/2 - pad_bottom/final_scale/2.0;
                final float final_final_scale = final_scale;

                // Posted so the slide starts after pending layout.
                tileView.post(new Runnable() {
                    @Override
                    public void run() {
                        tileView.slideToAndCenterWithScale(final_x, final_y, final_final_scale);
                    }
                });

            }
        }catch (Exception e){e.printStackTrace();}
    }

    /**
     * Fills the detail panel for a station key in metro.stations and brings the panel up
     * collapsed. The key is stored first, and a JSON error stops the filling at that point.
     */
    private void showStation(String id) {
        try {

            activeStationId = id;
            JSONObject station = MyApplication.metroData.getJSONObject("metro").getJSONObject("stations").getJSONObject(id);
            botStationName.setText( app.getLocalizedString(station, "station_name"));
            app.setLineMark(station.getString("line_id"),botLineMark);
            JSONObject bottomLine = MyApplication.metroData.getJSONObject("metro").getJSONObject("lines").getJSONObject(station.getString("line_id"));
            botLineName.setText(app.getLocalizedString(bottomLine,"line_name"));

            // Non-native languages append the English name after " / ", with the same "|" cleanup
            // as the callout.
            if (!app.isNativeLanguage() && station.getString("station_name_en").length()>0) {
                String name_en = station.getString("station_name_en").replace("/|", "/").replace("|", " ");

                botStationName.setText(botStationName.getText() + " / " + name_en);
            }

            // d == 1 shows the station's d_msg notice.
            if (station.getInt("d") == 1) {

                msgText.setText(app.getLocalizedString(station,"d_msg"));
                msgText.setVisibility(View.VISIBLE);
            } else {
                msgText.setVisibility(View.GONE);
            }
            // Icons indexed by a line's line_icon: 0 is metro_icon, then icon_boat, icon_tram,
            // icon_bus, icon_troll, icon_mono, icon_train. An index of 7 or more falls back to 0.
            ArrayList<Drawable> icons = new ArrayList<>();
            icons.add(getResources().getDrawable(R.drawable.metro_icon));
            icons.add(getResources().getDrawable(R.drawable.icon_boat));
            icons.add(getResources().getDrawable(R.drawable.icon_tram));
            icons.add(getResources().getDrawable(R.drawable.icon_bus));
            icons.add(getResources().getDrawable(R.drawable.icon_troll));
            icons.add(getResources().getDrawable(R.drawable.icon_mono));
            icons.add(getResources().getDrawable(R.drawable.icon_train));

            try {

                // Times come from the station's wo and wc, falling back to the line's line_wo and
                // line_wc when empty. Both must be non-empty "H:MM" strings, e.g. "6:05" and
                // "23:30" pass 6, 5, 23 and 30 to the open_hours format. A missing key or bad
                // number hides the row.
                String hours_orig = station.getString("wo");
                String hours_closing_orig = station.getString("wc");

                if (hours_orig.length() == 0) {
                    hours_orig = bottomLine.getString("line_wo");
                }
                if (hours_closing_orig.length() == 0) {
                    hours_closing_orig = bottomLine.getString("line_wc");
                }

                if(hours_orig.length() > 0 && hours_closing_orig.length() > 0 ) {
                    String[] time = hours_orig.split(":");
                    String[] time2 = hours_closing_orig.split(":");


                    botOpenHours.setText( String.format(getString(R.string.open_hours), Integer.parseInt(time[0]), Integer.parseInt(time[1]), Integer.parseInt(time2[0]), Integer.parseInt(time2[1])  ));
                    botOpenHours.setVisibility(View.VISIBLE);
                } else {
                    botOpenHours.setVisibility(View.GONE);
                }
            } catch (Exception e) {
                e.printStackTrace();
                botOpenHours.setVisibility(View.GONE);
            }

            // Each id in "cross" becomes an inflated transfer row with the other station's name,
            // line mark, line name and optional icon. The list is emptied first so rows don't pile
            // up between stations, and without "cross" the section is hidden.
            if (station.has("cross")) {
                transfersList.removeAllViews();
                transfersLayout.setVisibility(View.VISIBLE);

                for(int i=0;i<station.getJSONArray("cross").length();i++) {
                    LayoutInflater inflater = (LayoutInflater) getContext()
                            .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    View cs = inflater.inflate(R.layout.cross_station, null);

                    TextView sName = cs.findViewById(R.id.transferStationName);
                    TextView lineMark = cs.findViewById(R.id.transferLineMark);
                    TextView lineFullName = cs.findViewById(R.id.transferLineName);
                    ImageView icon = cs.findViewById(R.id.transferIcon);

                    JSONObject opStation = MyApplication.metroData.getJSONObject("metro").getJSONObject("stations").getJSONObject(station.getJSONArray("cross").getString(i));
                    JSONObject opLine = MyApplication.metroData.getJSONObject("metro").getJSONObject("lines").getJSONObject( opStation.getString("line_id"));

                    lineFullName.setText(app.getLocalizedString(opLine,"line_name"));
                    app.setLineMark(opStation.getString("line_id"),lineMark);

                    sName.setText(app.getLocalizedString(opStation,"station_name"));

                    if (!app.isNativeLanguage() && opStation.getString("station_name_en").length()>0) {
                        String name_en = opStation.getString("station_name_en").replace("/|", "/").replace("|", " ");

                        sName.setText(sName.getText() + " / " + name_en);
                    }

                    if(opLine.has("line_icon")) {
                        int line_icon = opLine.getInt("line_icon");
                        if(line_icon>=icons.size()) {
                            line_icon = 0;
                        }

                        icon.setImageDrawable(icons.get(line_icon));
                    }
                    transfersList.addView(cs);

                }

            } else {
                transfersLayout.setVisibility(View.GONE);
            }

            double s_lat = station.getDouble("lat");
            double s_lon = station.getDouble("lon");
            // The Google map follows only once it is ready; onMapReady calls this method again for
            // the active station.
            if(googleMap!=null) {
                googleMap.moveCamera(com.google.android.gms.maps.CameraUpdateFactory.newLatLngZoom(new LatLng(s_lat, s_lon), 17.0f));
            }
            // Distance in meters from app.location. It stays 0, hiding the row, when the station
            // has a zero coordinate or no fix is known.
            double dist = 0;
            if (s_lat != 0 && s_lon != 0 && app.location != null) {
                Location location = new Location("");
                location.setLatitude(s_lat);
                location.setLongitude(s_lon);
                dist = location.distanceTo(app.location);

            }

            if(dist>0.0) {
                distKm.setText(app.formatDistance(dist));
                distLayout.setVisibility(View.VISIBLE);
            } else {
                distLayout.setVisibility(View.GONE);
            }

            // The scheme button's listener is replaced on each call and captures this station,
            // opening SchemeActivity with its id.
            if(station.has("scheme") && station.getInt("scheme")==1) {
                schemeButton.setVisibility(View.VISIBLE);
                schemeButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        Intent intent = new Intent(getContext(), SchemeActivity.class);
                        try {
                            intent.putExtra("id", station.getString("station_id"));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        getActivity().startActivity(intent);
                    }
                });
            } else {
                schemeButton.setVisibility(View.GONE);
            }



            // COLLAPSED makes the panel visible, and the panel listener also hides the offline map
            // on this state.
            slidingLayout.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * Inflates activity_main without attaching it; onActivityCreated reads it back through
     * getView().
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.activity_main, container, false);

    }
}
