/*
 * Shows nearby metro stations as tappable markers over a live camera preview, placed by compass
 * direction and distance. Location fixes go into the shared application object and through
 * updateMarkers, which works out each station's bearing and distance and sorts the markers.
 * Orientation readings go through onAzimuthChanged, which turns the heading into a true-north
 * heading and calls redrawRadar to place the markers on screen. startSensing must run first: it
 * wires the views and loads stations on demand, starts the orientation sensor and asks for
 * permissions. The camera preview and GPS updates start only once both permissions are granted.
 */
package com.dordafen.metro;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.GeomagneticField;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;

import com.dordafen.metro.hongkong.R;
import com.dordafen.metro.orientation.provider.OrientationSensor;
import com.dordafen.metro.orientation.listener.OrientationListener;
import org.greenrobot.eventbus.ThreadMode;
import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;

/**
 * Receives GPS fixes as a LocationListener and heading readings as an OrientationListener; both
 * paths end in redrawRadar.
 */
public class RadarFragment extends android.support.v4.app.Fragment  implements LocationListener, OrientationListener {
    static String logTag = "app";
    public MyApplication application;
    Context context;
    DisplayMetrics displayMetrics;
    FrameLayout markerLayer;
    SeekBar distanceSeekBar;
    int markerWidth, markerHeight;
    LinearLayout displayLayout;
    TextView kmText;
    TextView notInRangeText;
    RadarView radar;
    FrameLayout overlayLayer;
    float screenWidth, screenHeight;
    protected LocationManager locationManager;
    CameraPreview cameraView;
    FrameLayout frameLayout;
    OrientationSensor orientationSensor;
    private boolean started = false;

    @Override
    public void onStart() {
        super.onStart();
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
        initialized = false;
    }

    /**
     * When true, updateMarkers replaces the fix with MyApplication.lat/lng and drawing goes on
     * even without orientation support; a press of more than 3 seconds on the radar toggles it.
     */
    boolean debugLocation = false;

    @Override
    public void onLocationChanged(Location location) {
        // Stored on the application object because redrawRadar and onAzimuthChanged read the fix
        // from there. requestPermissions also calls this with a last known fix that may be null,
        // which updateMarkers handles.
        application.location = location;
        updateMarkers();
    }

    @Override
    public void onStatusChanged(String s, int i, Bundle bundle) {
    }

    @Override
    public void onProviderEnabled(String s) {
    }

    @Override
    public void onProviderDisabled(String s) {
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    private void requestPermissions() {
        // Both permissions must be granted before GPS updates or the camera preview start.
        boolean locationGranted = android.support.v4.content.ContextCompat.checkSelfPermission(context, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
        boolean cameraGranted = android.support.v4.content.ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
        if (locationGranted && cameraGranted) {
            // Asks for GPS fixes at most every 10000 ms and only after 10 m of movement.
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 10000, 10, this);
            // Seeds the markers at once from any cached passive fix, which may be null, instead of
            // waiting for the first GPS fix.
            application.location = locationManager.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);

            onLocationChanged(application.location);
            // The preview is built only once until stopRadar clears it. The overlay and then the
            // marker layer are raised above it, so markers end up topmost.
            if (cameraView == null) {
                cameraView = new CameraPreview(getActivity().getBaseContext());
                frameLayout.addView(cameraView);
                frameLayout.bringChildToFront(overlayLayer);
                frameLayout.bringChildToFront(markerLayer);
            }
        } else {
            HashSet<String> perms = new HashSet<String>();
            // Trace: only location missing gives 1, only camera missing gives 2, and both missing
            // first gives 2 and is then reset to 3 below.
            int requestCode = 3;
            if (!locationGranted) {
                perms.add(Manifest.permission.ACCESS_FINE_LOCATION);
                requestCode = 1;
            }
            if (!cameraGranted) {
                perms.add(Manifest.permission.CAMERA);
                requestCode = 2;
            }
            // if both requested, then requestCode = 3
            if (!locationGranted && !cameraGranted) {
                requestCode = 3;
            }

            Log.d(logTag, "enablePermissions: " + perms.toArray(new String[perms.size()]));
            // Shows the system dialog at most once per 30 s; the posted Runnable clears the flag
            // so a later call can ask again.
            if (!permissionRequested) {
                android.support.v4.app.ActivityCompat.requestPermissions(getActivity(), perms.toArray(new String[]{}), requestCode);
                permissionRequested = true;
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        permissionRequested = false;
                    }
                }, 30000);
            }

        }
    }

    boolean initialized = false;

    @Override
    public void onCreate(android.os.Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_main_ar, container, false);
        return view;
    }


    /**
     * Heading in degrees. It is corrected to true north whenever a fix is known.
     */
    public Double bearing = 0.0;

    @Override
    public void onAzimuthChanged(Double newBearing, Double pitch, Double roll) {
        bearing = newBearing;
        if (application.location != null) {
            // Declination for the current position (altitude in metres) and time. Adding it turns
            // the magnetic heading into a true heading, which matches Location.bearingTo.
            GeomagneticField field = new GeomagneticField(
                Double.valueOf(application.location.getLatitude()).floatValue(),
                Double.valueOf(application.location.getLongitude()).floatValue(),
                Double.valueOf(application.location.getAltitude()).floatValue(),
                System.currentTimeMillis()
            );
            bearing += field.getDeclination();

            // Java's remainder keeps the sign, e.g. 359 + 5 = 364 becomes 4, while a negative
            // value stays negative; redrawRadar normalises the difference anyway.
            bearing = bearing % 360;
        }

        redrawRadar();
    }

    /**
     * Clearing cameraView makes redrawRadar return early and lets requestPermissions build a new
     * preview on the next startSensing.
     */
    public void stopRadar() {
        orientationSensor.stop();
        locationManager.removeUpdates(this);
        frameLayout.removeView(cameraView);
        cameraView = null;
    }

    public void updateMarkers() {
        // Without orientation support the message is shown and nothing more happens unless debug
        // mode is on.
        if (!orientationSensor.isSupported()) {
            notInRangeText.setText(R.string.ar_not_supported);
            notInRangeText.setVisibility(View.VISIBLE);
            if (!debugLocation) {
                return;
            }
        }
        Location location = application.location;
        if (location == null) {
            notInRangeText.setVisibility(View.VISIBLE);
            return;
        }
        if (debugLocation) {
            // This changes the shared Location object in place, so later readers of
            // application.location see the debug coordinates too.
            location.setLatitude(MyApplication.lat);
            location.setLongitude(MyApplication.lng);
        }
        // Sentinel larger than any real distance; with no markers it stays here and the
        // not-in-range text shows.
        float minDistance = 999999;
        if (markers == null) {
            return;
        }
        for (CalloutView marker : markers) {
            // anchorX holds the bearing in degrees and anchorY the distance in metres. bearingTo
            // returns -180..180, so -90 becomes 270.
            marker.anchorX = location.bearingTo(marker.location);
            if (marker.anchorX < 0) {
                marker.anchorX += 360;
            }
            marker.anchorY = location.distanceTo(marker.location);
            if (minDistance > marker.anchorY) {
                minDistance = marker.anchorY;
            }
            marker.setKm(application.formatDistance(marker.anchorY));
        }
        // The message is hidden only when the nearest station is under 11000 m away.
        notInRangeText.setVisibility(minDistance < 11000 ? View.GONE : View.VISIBLE);
        // Ascending distance, so index 0 is the nearest marker.
        Collections.sort(markers, new Comparator<CalloutView>() {
            public int compare(CalloutView c1, CalloutView c2) {
                if (c1.anchorY > c2.anchorY) return 1;
                if (c1.anchorY < c2.anchorY) return -1;
                return 0;
            }
        });
        // nearest markers end up on top
        for (int x = markers.size() - 1; x >= 0; x--) {
            markerLayer.bringChildToFront(markers.get(x));
        }
        redrawRadar();
    }

    /**
     * Stays null until loadStations runs; updateMarkers and redrawRadar return early while it is
     * null.
     */
    public ArrayList<CalloutView> markers = null;
    /**
     * Horizontal field of view of the camera in degrees, read once at the first redraw.
     */
    public float viewAngle = 0;
    boolean permissionRequested = false;
    int[] columnHits = null;
    int[] columnFree = null;

    /**
     * Projects every in-range marker onto the screen: horizontal position from its angle off the
     * heading, vertical position from its distance against the seek bar range.
     */
    public void redrawRadar() {

        // The camera is needed for its view angle, and the fix is needed because anchorX/anchorY
        // come from it.
        if (application.location == null || cameraView == null || cameraView.camera == null) {
            return;
        }
        if (!orientationSensor.isSupported()) {
            notInRangeText.setText(R.string.ar_not_supported);
            notInRangeText.setVisibility(View.VISIBLE);
            if (!debugLocation) {
                return;
            }

        }
        if (markers == null) {
            return;
        }
        // limit redraws to about 60 per second
        long nowMillis = System.currentTimeMillis();
        // A skipped call is not replayed; the next sensor or location event draws the newer state.
        if (nowMillis - lastRefreshMillis < 16) {
            return;
        } else {
            lastRefreshMillis = nowMillis;
        }
        if (viewAngle == 0) {
            viewAngle = cameraView.camera.getParameters().getHorizontalViewAngle();
        }
        float x, y;
        // E.g. 1080 px across a 60° view gives 18 px per degree.
        float pixelsPerDegree = screenWidth / viewAngle;
        // One marker height is taken off so a marker at the far edge of the range still fits
        // inside the layout.
        float layoutHeight = displayLayout.getHeight() - markerHeight;//layout height
        if (columnHits == null) {
            columnHits = new int[(int) screenWidth];
        }
        if (columnFree == null) {
            columnFree = new int[(int) screenWidth];
        }
        Arrays.fill(columnHits, 0);
        Arrays.fill(columnFree, 1);
        for (CalloutView marker : markers) {
            // Seek bar progress is in 100 m steps: progress 50 hides markers beyond 5000 m.
            if (marker.anchorY > distanceSeekBar.getProgress() * 100) {
                marker.setVisibility(View.GONE);
                continue;
            }
            marker.setVisibility(View.VISIBLE);

            int markerStartColumn = marker.bubble.getWidth() / 2;
            // Brings the relative angle into -180..180. Station at 10° with heading 350°: -340
            // becomes 20 (right of centre). Station at 350° with heading 10°: 340 becomes -20.
            x = (float) (marker.anchorX - bearing);
            if (x < 0) {
                x += 360;
            }

            if (x > 180) {
                x -= 360;
            }
            x *= pixelsPerDegree;
            // Centre of the screen is straight ahead: 20° at 18 px/degree on 1080 px gives 360 +
            // 540 = 900 px.
            x += screenWidth / 2;
            // Distance 0 maps to the bottom and the full range to the top: range 5000 m, distance
            // 2500 m, height 1000 gives y = 500.
            y = layoutHeight - marker.anchorY * layoutHeight / (distanceSeekBar.getProgress() * 100);

            // Half the bubble width is subtracted so the bubble is centred on x.
            marker.layoutParams.setMargins((int) x - markerStartColumn, (int) y, 0, 0);
            marker.setLayoutParams(marker.layoutParams);
        }
        // The radar view redraws itself and reads state through the fragment reference set in
        // initViews.
        radar.invalidate();
    }

    @org.greenrobot.eventbus.Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(MessageEvent event) {
    }


    long lastRefreshMillis = 0;
    /**
     * Fragments need a public no-argument constructor so the framework can recreate them.
     */
    public RadarFragment() {
    }

    /**
     * Builds one hidden marker per distinct station coordinate from the metro JSON and adds it to
     * markerLayer.
     */
    public void loadStations() {
        // Only the first call builds markers; later calls, including after initViews runs again,
        // keep the existing list.
        if (markers != null) {
            return;
        } else {
            markers = new ArrayList<CalloutView>();
        }

        try {
            Iterator<String> keys = MyApplication.metroData.getJSONObject("metro").getJSONObject("stations").keys();
            // One listener serves all bubbles: the bubble tag holds the station id, so it posts
            // showScheme, then "open." plus that id, and then shuts the radar down.
            View.OnClickListener clickListener = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    MessageEvent openScheme = new MessageEvent("showScheme");
                    EventBus.getDefault().post(openScheme);
                    EventBus.getDefault().post(new MessageEvent("open." + view.getTag()));
                    stopRadar();
                }
            };

            // Duplicates are found by the raw "lat,lon" text, so only the first station at each
            // exact coordinate string gets a marker.
            HashSet<String> coordinates = new HashSet<String>();
            while (keys.hasNext()) {
                String stationId = keys.next();
                JSONObject station = MyApplication.metroData.getJSONObject("metro").getJSONObject("stations").getJSONObject(stationId);

                if (station.getString("station_name").length() > 0) {
                    double lat = station.getDouble("lat");
                    double lng = station.getDouble("lon");
                    // The first named station seeds the debug coordinates when none are set yet.
                    if (MyApplication.lat == 0 && MyApplication.lng == 0) {
                        MyApplication.lat = lat;
                        MyApplication.lng = lng;
                    }
                    // Stations with a zero latitude or longitude get no marker.
                    if (lat != 0 && lng != 0) {
                        String stationCoordinates = station.getString("lat") + "," + station.getString("lon");
                        if (coordinates.contains(stationCoordinates)) {
                            continue;
                        }
                        coordinates.add(stationCoordinates);

                        CalloutView marker = new CalloutView(getContext());
                        // ARGB colour: half-transparent white.
                        marker.setBg(0x80FFFFFF);
                        marker.bubble.setTag(station.getString("station_id"));
                        marker.location = new Location("");
                        marker.location.setLatitude(lat);
                        marker.location.setLongitude(lng);
                        marker.setTitle(application.getLocalizedString(station, "station_name"));
                        if (!application.isNativeLanguage() && station.getString("station_name_en").length() > 0) {
                            // "/|" is replaced before the lone "|", so "A/|B" becomes "A/B" and
                            // "A|B" becomes "A B".
                            marker.setSubtitle(station.getString("station_name_en").replace("/|", "/").replace("|", " "));
                        } else {
                            marker.setSubtitle(null);
                        }
                        // Stays hidden until redrawRadar finds it within range.
                        marker.setVisibility(View.GONE);
                        marker.hideButtons();
                        marker.arrow.setVisibility(View.GONE);
                        // The params are kept on the marker because redrawRadar moves it by
                        // changing their margins.
                        marker.layoutParams = new FrameLayout.LayoutParams(markerWidth, markerHeight);
                        marker.bubble.setClickable(true);
                        marker.bubble.setOnClickListener(clickListener);
                        marker.setLayoutParams(marker.layoutParams);
                        markers.add(marker);
                        markerLayer.addView(marker);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Looks up the views, creates the location manager and orientation sensor, works out marker
     * and screen sizes and loads the stations; it must run before any marker update or redraw.
     */
    public void initViews() {
        initialized = true;
        View v = getView();
        application = (MyApplication) getContext().getApplicationContext();
        context = getContext();

        locationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
        orientationSensor = new OrientationSensor(getContext().getApplicationContext(), this);
        orientationSensor.configure(0.5, 10.0, 10.0);

        // Marker size is 300 × 65 dp converted to pixels for this display.
        markerWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 300, getResources().getDisplayMetrics());
        markerHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 65, getResources().getDisplayMetrics());

        frameLayout = (FrameLayout) v.findViewById(R.id.frame);
        overlayLayer = (FrameLayout) v.findViewById(R.id.overlay);
        notInRangeText =  (TextView) v.findViewById(R.id.notInRange);

        radar = (RadarView) v.findViewById(R.id.radar);
        radar.fragment = this;
        radar.setClickable(true);
        radar.setOnTouchListener(new View.OnTouchListener() {

            long downTime = 0;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    downTime = System.currentTimeMillis();
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    // A press held longer than 3000 ms toggles debug mode. Returning false leaves
                    // the touch unconsumed.
                    if (System.currentTimeMillis() - downTime > 3000) {
                        Log.d(logTag, "onTouch: longpress");
                        debugLocation = !debugLocation;
                        updateMarkers();
                        Toast.makeText(getActivity(), "Debug location", Toast.LENGTH_SHORT).show();
                    }
                }
                return false;
            }
        });
        displayLayout = (LinearLayout) v.findViewById(R.id.display);

        markerLayer = (FrameLayout) v.findViewById(R.id.markers);

        distanceSeekBar = (SeekBar) v.findViewById(R.id.distanceChange);
        kmText = (TextView)v.findViewById(R.id.km);

        distanceSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean fromUser) {
                // The label shows the current range: progress times 100 m.
                kmText.setText(application.formatDistance((distanceSeekBar.getProgress() * 100)));
                updateMarkers();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }

        });
        displayMetrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        // Screen width sets pixels per degree in redrawRadar.
        screenWidth = (float) displayMetrics.widthPixels;
        screenHeight = (float) displayMetrics.heightPixels;

        // Runs after markerLayer and the marker sizes are set, because each new marker uses them.
        loadStations();
        frameLayout.bringChildToFront(overlayLayer);
    }

    public void startSensing() {
        // initialized is cleared in onStop(), so the next start inflates and wires the views again.
        if (!initialized) {
            initViews();
        }

        // Heading updates start before permissions are handled; redrawRadar ignores them until a
        // fix and a camera exist.
        orientationSensor.start(SensorManager.SENSOR_DELAY_NORMAL);
        requestPermissions();
    }
}
