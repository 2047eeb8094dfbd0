/*
 * Shows the metro network on a Google map and, when offline mode is chosen and a map file is
 * present, on a mapsforge MapView drawn from that file. refreshStationMarkers builds one marker
 * per station from app.metroData, and a tap on a marker fills a sliding bottom panel through
 * showStationDetails. The From and To buttons store route ends in the shared MyApplication object
 * and call requestRoute, whose "routeComplited" message switches the route UI on or off. EventBus
 * messages, handled in onMessageEvent between onStart and onStop, tie this to other screens and
 * drive the offline prompt and location updates. A rewarded ad unlocks the map-file download done
 * by OfflineMapDownloader. onActivityCreated must run first, because it assigns app and every view
 * the other methods use.
 */
package com.dordafen.metro;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.appolica.interactiveinfowindow.InfoWindow;
import com.appolica.interactiveinfowindow.InfoWindowManager;
import com.appolica.interactiveinfowindow.fragment.MapInfoWindowFragment;
import com.dordafen.metro.hongkong.R;
import com.dordafen.metro.overlays.StationMarker;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;
import org.mapsforge.core.graphics.Paint;
import org.mapsforge.core.graphics.Style;
import org.mapsforge.core.model.BoundingBox;
import org.mapsforge.core.model.Dimension;
import org.mapsforge.core.model.LatLong;
import org.mapsforge.core.model.MapPosition;
import org.mapsforge.core.model.Point;
import org.mapsforge.core.util.LatLongUtils;
import org.mapsforge.map.android.graphics.AndroidGraphicFactory;
import org.mapsforge.map.android.util.AndroidUtil;
import org.mapsforge.map.android.view.MapView;
import org.mapsforge.map.layer.Layer;
import org.mapsforge.map.layer.cache.TileCache;
import org.mapsforge.map.layer.overlay.Circle;
import org.mapsforge.map.layer.overlay.Marker;
import org.mapsforge.map.layer.renderer.TileRendererLayer;
import org.mapsforge.map.model.common.Observer;
import org.mapsforge.map.reader.MapFile;
import org.mapsforge.map.rendertheme.InternalRenderTheme;

public class MapFragment extends Fragment implements LocationListener, ActivityCompat.OnRequestPermissionsResultCallback, InfoWindowManager.WindowShowListener, GoogleMap.OnMarkerClickListener, Observer {


    /**
     * Tag passed to every Log call in this class.
     */
    static String logTag = "map";
    /**
     * Set when the location permission was refused, or when a "locationPermission" message carries
     * anything but "1". The next "location" message shows the permission dialog and clears it.
     */
    private boolean pendingLocationRequest = false;
    /**
     * Limits startLocationUpdates to one runtime permission request per fragment instance. After
     * that, a missing permission makes it return without asking again.
     */
    private boolean permissionRequested = false;
    SlideDownView slideDownView;
    /**
     * Obtained in onActivityCreated. startLocationUpdates registers this fragment as its listener,
     * and deactivate and onDestroy remove it.
     */
    protected LocationManager locationManager;
    /**
     * Shared application state read and written here: metroData, fromStationId, toStationId,
     * lastIndex (-1 when no route is selected), routes, location, prefs and the ad flags.
     */
    public MyApplication app;
    View rootView;
    ProgressBar progressBar;
    /**
     * Delivered by infoWindowFragment.getMapAsync and null until then. refreshStationMarkers,
     * onMarkerClick and the location button use it directly, so they rely on the map being ready.
     */
    private GoogleMap map = null;
    ImageButton cancelRouteButton;
    /**
     * onLocationChanged recentres the offline map on each fix only while this is false.
     */
    boolean followingLocation = false;
    /**
     * Station id to Google marker, emptied and refilled by refreshStationMarkers. The "openonmap",
     * "setFrom" and "setTo" handlers look markers up here by id.
     */
    HashMap markers = new HashMap<>();
    LinearLayout dragView;
    SlidingUpPanelLayout slidingPanel;
    String travelMode = "walking";
    /**
     * Offline map view, built lazily by initOfflineMapView only when offline.map exists in the
     * files directory. It stays null otherwise.
     */
    private MapView mapView = null;
    /**
     * Small offline map in the bottom panel. It is built only when the panel is expanded without a
     * network connection.
     */
    private MapView botMapView = null;
    TileRendererLayer offlineTileLayer, botOfflineLayer;
    protected BoundingBox boundingBox;
    /**
     * Hosts the online Google map and its info windows. applyOfflineMode hides its view while
     * offline mode is applied.
     */
    MapInfoWindowFragment infoWindowFragment;
    ImageButton shareButton;
    Button schemeButton;
    LinearLayout transfersLayout, transfersList;
    LinearLayout distLayout;
    TextView distText;

  /**
   * Position marker plus accuracy circle on the offline map. The location button creates it once,
   * and only after mapView exists.
   */
  private MarkerCircleLayer locationOverlay;

    Button mapButton, satelliteButton, offlineButton;
    /**
     * offlineMode is the requested mode and offlineModeApplied is the one currently shown.
     * applyOfflineMode only acts when the two differ, and both start false.
     */
    boolean offlineMode = false, offlineModeApplied = offlineMode;
    /**
     * 0 is the normal Google map, 1 is hybrid and 2 is offline. Any value of 3 or more wraps to 0
     * in updateMapTypeButtons.
     */
    int mapTypeIndex = 0;
    LinearLayout offlinePromptLayout;
    Button cancelOfflineButton;
    Button rewardButton;
    /**
     * Loaded from the "offline_prompt_hidden" preference in initAdsAndPrompt. "offline-cancel"
     * sets it and "offline-show" clears it. While it is true, a freshly loaded ad does not bring
     * the prompt up.
     */
    boolean offlinePromptHidden = false;

    /**
     * The single info window shown on the Google map. showMarkerInfo hides the previous one before
     * creating the next.
     */
    private InfoWindow selectedInfoWindow;
    private Context appContext;
    private com.google.android.gms.maps.model.Marker selectedMarker;
    /**
     * Station last shown in an info window or callout. The From and To listeners copy it into app.
     */
    private String selectedStationId;
    private InfoWindowManager infoWindowManager;
    private GoogleMap botMap;
    TextView botStationName, botLineName, botLineMark, msgText, openHoursText;
    LinearLayout adLayout;
    /**
     * Station whose details fill the bottom panel. It is set to null wherever the panel is hidden
     * by the close button, a map tap, an offline map tap or "slidedown". The navigation button,
     * the second-map button and the bottom offline map read it.
     */
    String activeStationId;
    /**
     * Callout over the offline map, created in initOfflineMapView. It stays null until the offline
     * map exists, and showStationMarker returns at once while it is null.
     */
    CalloutView stationPopup;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_main_map, container, false);
    }

    /**
     * Draws the icon at its intrinsic size into a new ARGB bitmap of that same size, then draws
     * the notch over it from the top-left corner at the notch's own intrinsic size. The first
     * drawable fixes the bitmap size, so any part of the notch outside it is cut off. For example,
     * a 40x50 icon and a 20x10 notch give a 40x50 bitmap with the notch over its top-left 20x10
     * pixels.
     */
    private Bitmap composeIcon(Drawable drawable, Drawable notch) {
        Canvas canvas = new Canvas();
        Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        canvas.setBitmap(bitmap);

        drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        drawable.draw(canvas);


        notch.setBounds(0, 0, notch.getIntrinsicWidth(), notch.getIntrinsicHeight());
        notch.draw(canvas);

        return bitmap;
    }

    /**
     * Builds a mapsforge paint from AndroidGraphicFactory. Only the accuracy circle of the offline
     * location overlay uses it.
     */
    private static Paint createPaint(int color, int strokeWidth, Style style) {
        Paint paint = AndroidGraphicFactory.INSTANCE.createPaint();
        paint.setColor(color);
        paint.setStrokeWidth(strokeWidth);
        paint.setStyle(style);
        return paint;
    }

    /**
     * Makes the selected station the route start and posts "setFrom.<id>". The handler re-shows
     * that station with its buttons hidden. requestRoute computes a route only when both ends are
     * set. Otherwise it resets a route that was on screen.
     */
    private View.OnClickListener fromClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            app.fromStationId = selectedStationId;
            EventBus.getDefault().post(new MessageEvent("setFrom."+app.fromStationId));
            requestRoute();
        }
    };

    /**
     * The chosen station becomes the route end. requestRoute computes a route only once app.fromStationId is
     * also set.
     */
    private View.OnClickListener toClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            app.toStationId = selectedStationId;
            EventBus.getDefault().post(new MessageEvent("setTo."+app.toStationId));
            requestRoute();
        }
    };

    /**
     * Set when refreshStationMarkers throws.
     */
    private boolean routeFailed = false;

    /**
     * Sets the offline prompt's top margin to 75 dp while a route is shown and to 0 otherwise,
     * converted with the screen density. For example, density 2.0 turns 75 dp into 150 px.
     */
    private void setOfflinePromptMargin(boolean routeShown) {
        ((FrameLayout.LayoutParams) offlinePromptLayout.getLayoutParams()).setMargins(0,
                (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, routeShown ? 75.0f : 0.0f, getResources().getDisplayMetrics()), 0, 0);
    }

    /**
     * Opens an info window on a Google marker and fills it from metroData. The marker's snippet
     * carries the station id, set in refreshStationMarkers. It then calls showStationDetails,
     * which also fills the bottom panel and brings it up. Only JSON errors are caught, and they
     * leave the window partly filled.
     */
    private void showMarkerInfo(final com.google.android.gms.maps.model.Marker marker, boolean smooth) {

        try {

            // Hides the previous window and the panel first, so only one info window is ever open.
            if(selectedInfoWindow != null){
                infoWindowManager.hide(selectedInfoWindow, false);

                slidingPanel.setPanelState(SlidingUpPanelLayout.PanelState.HIDDEN);
                activeStationId = null;
            }

            InfoWindow.MarkerSpecification options = new InfoWindow.MarkerSpecification(0, 50);
            selectedInfoWindow = new InfoWindow(marker, options, new InfoWindowFragment());
            infoWindowManager.show(selectedInfoWindow, smooth);

            // The station id comes from the marker snippet, not the title, because the title is
            // the localized name.
            selectedStationId = marker.getSnippet();
            JSONObject st = app.metroData.getJSONObject("metro").getJSONObject("stations").getJSONObject(selectedStationId);


            // The English subtitle is shown only when the UI is not in the native language and the
            // English name is not empty. "/|" is replaced before a lone "|", so "A|B/|C" becomes
            // "A B/C". Reversing the two replacements would give "A B/ C".
            if(app.isNativeLanguage() || st.getString("station_name_en").length()==0)
                ((InfoWindowFragment) selectedInfoWindow.getWindowFragment()).setSubtitle(null);
            else
                ((InfoWindowFragment) selectedInfoWindow.getWindowFragment()).setSubtitle(st.getString("station_name_en").replace("/|", "/").replace("|", " "));

            ((InfoWindowFragment) selectedInfoWindow.getWindowFragment()).setTitle(app.getLocalizedString(st, "station_name"));


            // When the station's "d" field is 1, the From and To buttons are hidden and "d_msg"
            // replaces the subtitle, so the station cannot be picked as a route end from here.
            if(st.getInt("d")==1){
                ((InfoWindowFragment) selectedInfoWindow.getWindowFragment()).hideButtons();
                ((InfoWindowFragment) selectedInfoWindow.getWindowFragment()).setSubtitle(app.getLocalizedString(st, "d_msg"));
            }
            else
                ((InfoWindowFragment) selectedInfoWindow.getWindowFragment()).showButtons();


            showStationDetails(st.getString("station_id"));

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Offline counterpart of showMarkerInfo, driven by a tapped StationMarker. It animates the
     * offline map to the station and places the callout so its bottom centre sits on the station's
     * pixel. It returns at once while the offline map, and so stationPopup, has not been built.
     */
    private void showStationMarker(final StationMarker marker) {

        if(stationPopup == null)
            return;
        try {

            stationPopup.fromButton.setText(R.string.from);
            stationPopup.toButton.setText(R.string.to);
            stationPopup.fromButton.setOnClickListener(fromClickListener);
            stationPopup.toButton.setOnClickListener(toClickListener);
            selectedStationId = marker.stationId;

            JSONObject st = app.metroData.getJSONObject("metro").getJSONObject("stations").getJSONObject(selectedStationId);



            if(app.isNativeLanguage() || st.getString("station_name_en").length()==0)
                stationPopup.setSubtitle(null);
            else
                stationPopup.setSubtitle(st.getString("station_name_en").replace("/|", "/").replace("|", " "));

            stationPopup.setTitle(app.getLocalizedString(st, "station_name"));


            double lat = st.getDouble("lat");
            double lon = st.getDouble("lon");
            // Only the station's position is animated; the zoom level is left unchanged.
            mapView.getModel().mapViewPosition.animateTo(new LatLong(lat, lon));


            if(st.getInt("d")==1){
                stationPopup.hideButtons();
                stationPopup.setSubtitle(app.getLocalizedString(st, "d_msg"));
            }
            else
                stationPopup.showButtons();

            stationPopup.position = new LatLong(lat, lon);
            // The pixel position is taken from the map's current position. While animateTo runs,
            // onChange recomputes the margins on every frame-buffer change, so the callout follows
            // the station.
            Point pixelPosition = mapView.getMapViewProjection().toPixels(stationPopup.position);

            int w = stationPopup.container.getWidth();
            int h = stationPopup.container.getHeight();

            // The left margin is x minus half the width and the top margin is y minus the height.
            // For example, x=500, y=800, w=600 and h=250 give margins of 200 and 550.
            stationPopup.layoutParams.setMargins((int) pixelPosition.x - w / 2, (int) pixelPosition.y - h, 0, 0);
            stationPopup.setLayoutParams(stationPopup.layoutParams);

            stationPopup.showCallout();

            showStationDetails(st.getString("station_id"));

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Fills the bottom panel for one station: name, line mark and name, closure message, opening
     * hours, transfers, a bottom map camera, distance and the scheme button. It ends by collapsing
     * the panel, which makes it visible. activeStationId is set before anything can throw, and a
     * JSON error stops filling at the step where it happens.
     */
    private void showStationDetails(String stationId) {
        try {
            activeStationId = stationId;

            final JSONObject st = app.metroData.getJSONObject("metro").getJSONObject("stations").getJSONObject(stationId);

            botStationName.setText(app.getLocalizedString(st, "station_name"));
            // The line mark and the line name both come from the station's line_id.
            app.setLineMark(st.getString("line_id"), botLineMark);

            JSONObject line = app.metroData.getJSONObject("metro").getJSONObject("lines").getJSONObject(st.getString("line_id"));
            botLineName.setText(app.getLocalizedString(line, "line_name"));

            // Unlike the info window, the panel shows both names as "<localized> / <English>".
            if (!app.isNativeLanguage() && st.getString("station_name_en").length() > 0) {
                String nameEn = st.getString("station_name_en").replace("/|", "/").replace("|", " ");
                botStationName.setText(botStationName.getText() + " / " + nameEn);
            }

            if (st.getInt("d") == 1) {
                msgText.setText(app.getLocalizedString(st, "d_msg"));
                msgText.setVisibility(View.VISIBLE);
            } else
                msgText.setVisibility(View.GONE);

            // Icons indexed by a line's line_icon value, in the same order as in
            // refreshStationMarkers. Indices past the end fall back to 0.
            ArrayList<Drawable> drawables = new ArrayList<>();
            drawables.add(getResources().getDrawable(R.drawable.metro_icon));
            drawables.add(getResources().getDrawable(R.drawable.icon_boat));
            drawables.add(getResources().getDrawable(R.drawable.icon_tram));
            drawables.add(getResources().getDrawable(R.drawable.icon_bus));
            drawables.add(getResources().getDrawable(R.drawable.icon_troll));
            drawables.add(getResources().getDrawable(R.drawable.icon_mono));
            drawables.add(getResources().getDrawable(R.drawable.icon_train));

            try {
                // station hours fall back to the line's hours
                String opens = st.getString("wo");
                String closes = st.getString("wc");

                if (opens.length() == 0)
                    opens = line.getString("line_wo");

                if (closes.length() == 0)
                    closes = line.getString("line_wc");

                // Both times are "HH:MM" strings. For example, "05:30" and "01:00" pass 5, 30, 1
                // and 0 to the open_hours format. If either time is empty after the fallback, the
                // hours row is hidden.
                if (opens.length() > 0 && closes.length() > 0) {
                    String[] openParts = opens.split(":");
                    String[] closeParts = closes.split(":");

                    openHoursText.setText(String.format(getString(R.string.open_hours),
                            Integer.parseInt(openParts[0]), Integer.parseInt(openParts[1]),
                            Integer.parseInt(closeParts[0]), Integer.parseInt(closeParts[1])));
                    openHoursText.setVisibility(View.VISIBLE);
                } else
                    openHoursText.setVisibility(View.GONE);

            } catch (Exception e) {
                e.printStackTrace();
                openHoursText.setVisibility(View.GONE);
            }

            if (st.has("cross")) {
                // Rows are removed first, so repeated calls do not pile up transfer rows.
                transfersList.removeAllViews();
                transfersLayout.setVisibility(View.VISIBLE);

                // Each entry of "cross" is a station id, looked up with its line to build one row.
                for (int i = 0; i < st.getJSONArray("cross").length(); i++) {
                    View crossView = ((LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.cross_station, null);

                    TextView crossStationName = (TextView) crossView.findViewById(R.id.transferStationName);
                    TextView crossLineMark = (TextView) crossView.findViewById(R.id.transferLineMark);
                    TextView crossLineName = (TextView) crossView.findViewById(R.id.transferLineName);
                    ImageView crossIcon = (ImageView) crossView.findViewById(R.id.transferIcon);

                    JSONObject crossSt = app.metroData.getJSONObject("metro").getJSONObject("stations").getJSONObject(st.getJSONArray("cross").getString(i));
                    JSONObject crossLine = app.metroData.getJSONObject("metro").getJSONObject("lines").getJSONObject(crossSt.getString("line_id"));

                    crossLineName.setText(app.getLocalizedString(crossLine, "line_name"));
                    app.setLineMark(crossSt.getString("line_id"), crossLineMark);
                    crossStationName.setText(app.getLocalizedString(crossSt, "station_name"));

                    if (!app.isNativeLanguage() && crossSt.getString("station_name_en").length() > 0) {
                        String nameEn = crossSt.getString("station_name_en").replace("/|", "/").replace("|", " ");
                        crossStationName.setText(crossStationName.getText() + " / " + nameEn);
                    }

                    // A line without line_icon leaves the row's icon as inflated.
                    if (crossLine.has("line_icon")) {
                        int li = crossLine.getInt("line_icon");
                        if (li >= drawables.size())
                            li = 0;
                        crossIcon.setImageDrawable(drawables.get(li));
                    }

                    transfersList.addView(crossView);
                }
            } else
                transfersLayout.setVisibility(View.GONE);

            double lat = st.getDouble("lat");
            double lon = st.getDouble("lon");

            // botMap is null until its getMapAsync finishes. That callback calls this method again
            // for activeStationId, so the camera is moved then.
            if (botMap != null)
                botMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(lat, lon), 17.0f));

            double dist;
            // The distance is in metres, from the last stored fix. A station at lat or lon 0 or no
            // fix gives 0, which hides the distance row.
            if (lat != 0 && lon != 0 && app.location != null) {
                Location stl = new Location("");
                stl.setLatitude(lat);
                stl.setLongitude(lon);
                dist = stl.distanceTo(app.location);
            } else
                dist = 0;

            if (dist > 0) {
                distText.setText(app.formatDistance(dist));
                distLayout.setVisibility(View.VISIBLE);
            } else
                distLayout.setVisibility(View.GONE);

            // The button is shown only for scheme == 1. The listener captures the final st and
            // passes the station id to SchemeActivity as "id".
            if (st.has("scheme") && st.getInt("scheme") == 1) {
                schemeButton.setVisibility(View.VISIBLE);
                schemeButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(getContext(), SchemeActivity.class);
                        try {
                            intent.putExtra("id", st.getString("station_id"));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        getActivity().startActivity(intent);
                    }
                });
            } else
                schemeButton.setVisibility(View.GONE);

            slidingPanel.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Centres the camera a little north of the tapped marker at the current whole-number zoom,
     * then opens its info window and wires the From and To buttons. Returning true tells the
     * Google map that the click is handled, so its own centring and info window do not happen.
     */
    @Override
    public boolean onMarkerClick(com.google.android.gms.maps.model.Marker marker) {

        int zoom = (int) map.getCameraPosition().zoom;


        // shift the camera so the marker sits below the info window
        double zoomSpan = 90.0 / Math.pow(2, (double) zoom);


        CameraUpdate cameraPos = CameraUpdateFactory.newLatLngZoom(new LatLng(marker.getPosition().latitude + zoomSpan , marker.getPosition().longitude), zoom);


        map.animateCamera(cameraPos);


        // showMarkerInfo runs before the buttons are touched, because it replaces
        // selectedInfoWindow with the new window.
        showMarkerInfo(marker, false);

        ((InfoWindowFragment) selectedInfoWindow.getWindowFragment()).fromButton.setText(R.string.from);
        ((InfoWindowFragment) selectedInfoWindow.getWindowFragment()).toButton.setText(R.string.to);

        ((InfoWindowFragment) selectedInfoWindow.getWindowFragment()).fromButton.setOnClickListener(fromClickListener);
        ((InfoWindowFragment) selectedInfoWindow.getWindowFragment()).toButton.setOnClickListener(toClickListener);

        return true;
    }

    /**
     * These four WindowShowListener callbacks do nothing.
     */
    @Override
    public void onWindowShowStarted(InfoWindow infoWindow) {

    }

    @Override
    public void onWindowShown(InfoWindow infoWindow) {

    }

    @Override
    public void onWindowHideStarted(InfoWindow infoWindow) {

    }

    @Override
    public void onWindowHidden(InfoWindow infoWindow) {

    }

    /**
     * Builds the bottom panel's offline map from offline.map, with no taps, no scale bar and no
     * zoom controls. It returns silently when the file is unusable, leaving botMapView null, and
     * the panel listener checks for that. Failures after the view has been added are only logged,
     * leaving an empty view.
     */
    void initBottomOfflineMap() {

        final File mapFile = new File(appContext.getFilesDir().getPath(), "offline.map");
        long mapFileLength = mapFile.length();

        // File.length returns 0 for a missing file, so only files from 1 byte up to
        // Integer.MAX_VALUE bytes are opened.
        if (mapFileLength < 1 || mapFileLength > Integer.MAX_VALUE)
            return;

        // The mapsforge graphic factory is created before any MapView or bitmap is made.
        AndroidGraphicFactory.createInstance(app);
        FrameLayout frame;
        frame = (FrameLayout) rootView.findViewById(R.id.botmaps);

        botMapView = new MapView(getContext());
        frame.addView(botMapView);
        botMapView.setZoomLevelMin((byte) 8);

        try {
            botMapView.setClickable(false);
            botMapView.getMapScaleBar().setVisible(false);
            botMapView.setBuiltInZoomControls(false);

            // Uses the same "mapcache" cache name as the main offline map.
            TileCache cache = AndroidUtil.createTileCache(appContext, "mapcache",
                    botMapView.getModel().displayModel.getTileSize(), 1f,
                    botMapView.getModel().frameBufferModel.getOverdrawFactor());

            MapFile offlineMapFile = new MapFile(mapFile);
            botOfflineLayer = new TileRendererLayer(cache, offlineMapFile,
                    botMapView.getModel().mapViewPosition, AndroidGraphicFactory.INSTANCE) {
                // Long presses and taps are consumed so they go no further.
                @Override
                public boolean onLongPress(LatLong tapLatLong, Point layerXY, Point tapXY) {
                    return true;
                }

                @Override
                public boolean onTap(LatLong tapLatLong, Point layerXY, Point tapXY){
                    super.onTap(tapLatLong, layerXY, tapXY);

                    return true;
                }

            };


            botOfflineLayer.setXmlRenderTheme(InternalRenderTheme.DEFAULT);


            botMapView.getLayerManager().getLayers().add(botOfflineLayer);

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Resets all three type buttons to the plain themed background with accent text, then fills
     * the one matching mapTypeIndex. It sets the Google map type or offline mode, then applies the
     * mode. For example, index 1 sets the hybrid type, clears offlineMode and highlights the
     * satellite button.
     */
    void updateMapTypeButtons() {
        if (mapTypeIndex >= 3)
            mapTypeIndex = 0;

        TypedValue outValue = new TypedValue();
        getContext().getTheme().resolveAttribute(android.R.attr.selectableItemBackground, outValue, true);

        int backGroundResource = outValue.resourceId;

        mapButton.setBackgroundResource(backGroundResource);
        mapButton.setTextColor(getResources().getColor(R.color.colorAccent));

        satelliteButton.setBackgroundResource(backGroundResource);
        satelliteButton.setTextColor(getResources().getColor(R.color.colorAccent));

        offlineButton.setBackgroundResource(backGroundResource);
        offlineButton.setTextColor(getResources().getColor(R.color.colorAccent));


        switch (mapTypeIndex) {

            case 0:
                // map is null until getMapAsync delivers it, so an early call changes only the
                // buttons and offlineMode.
                if (map != null)
                    map.setMapType(GoogleMap.MAP_TYPE_NORMAL);

                offlineMode = false;

                mapButton.setBackgroundColor(getResources().getColor(R.color.colorAccent));
                mapButton.setTextColor(getResources().getColor(R.color.white));

                break;
            case 1:
                if (map != null)
                    map.setMapType(GoogleMap.MAP_TYPE_HYBRID);

                offlineMode = false;
                satelliteButton.setBackgroundColor(getResources().getColor(R.color.colorAccent));
                satelliteButton.setTextColor(getResources().getColor(R.color.white));
                break;

            case 2:
                // The offline case leaves the Google map type as it was, because that map is
                // hidden.
                offlineMode = true;
                offlineButton.setBackgroundColor(getResources().getColor(R.color.colorAccent));
                offlineButton.setTextColor(getResources().getColor(R.color.white));
                break;

        }

        applyOfflineMode();

    }

    /**
     * Shows or hides the offline view only when the requested mode differs from the applied one,
     * then schedules a marker rebuild. It returns the requested mode. Switching on hides the
     * Google map even when initOfflineMapView could not build mapView for lack of a file. In that
     * case it posts "offline-show" instead.
     */
    boolean applyOfflineMode() {
        if (offlineMode != offlineModeApplied) {
            // Recorded first. onDownloadFinished resets this to false to force the next call to
            // rebuild once the file exists.
            offlineModeApplied = offlineMode;

            if (offlineMode) {

                if (mapView == null)
                    initOfflineMapView();

                infoWindowFragment.getView().setVisibility(View.GONE);

                if (mapView != null)
                    mapView.setVisibility(View.VISIBLE);

            } else {

                infoWindowFragment.getView().setVisibility(View.VISIBLE);

                if (mapView != null)
                    mapView.setVisibility(View.GONE);
            }

            // The callout's position belongs to the old view, so it is hidden on every switch.
            if (stationPopup != null)
                stationPopup.setVisibility(View.GONE);

            // Markers are rebuilt 700 ms later for the newly applied mode. The refresh is skipped
            // if getActivity() returns null by then.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (getActivity() != null)
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {

                                refreshStationMarkers();

                            }
                        });
                }
            }, 700);


        }

        return offlineMode;
    }

    /**
     * Created in initAdsAndPrompt only when the app has no offline map. requestRewardedAd and the
     * "offline-watch" handler use it.
     */
    public RewardedVideoAd rewardedAd;

    /**
     * When no offline map exists, initializes the ads SDK and sets up the rewarded ad. The ad unit
     * is app.rewardId when it is non-empty. Finishing the ad starts the map download. Then, unless
     * the prompt was dismissed or a map exists, it shows the prompt if an ad is already loaded and
     * starts loading one.
     */
    void initAdsAndPrompt() {

        offlinePromptHidden = app.prefs.getBoolean("offline_prompt_hidden", false);

        if(!app.hasOfflineMap()) {
            String adUnit = "YOUR_REWARDED_AD_UNIT_ID";
            if(app.rewardId != null && app.rewardId.length()>0)
                adUnit = app.rewardId;
            MobileAds.initialize(getContext(), adUnit);
            rewardedAd = MobileAds.getRewardedVideoAdInstance(getContext());

            rewardedAd.setRewardedVideoAdListener(new RewardedVideoAdListener() {
                @Override
                public void onRewardedVideoAdLoaded() {
                    Log.d(logTag, "onRewardedVideoAdLoaded: ");
                    // The loaded flag lives in app, so the prompt checks in this and other screens
                    // see it.
                    app.rewardedAdLoaded = true;
                    EventBus.getDefault().post(new MessageEvent("offline-loaded"));

                }

                @Override
                public void onRewardedVideoAdOpened() {
                    Log.d(logTag, "onRewardedVideoAdOpened: ");
                }

                @Override
                public void onRewardedVideoStarted() {
                    Log.d(logTag, "onRewardedVideoStarted: ");
                }

                @Override
                public void onRewardedVideoAdClosed() {
                    Log.d(logTag, "onRewardedVideoAdClosed: ");
                    // After an ad is closed, the next one is loaded at once, so "offline-watch"
                    // can show another.
                    requestRewardedAd();
                }

                @Override
                public void onRewardedVideoAdFailedToLoad(int errorCode) {

                    Log.d(logTag, "onRewardedVideoAdFailedToLoad: ");

                    // Each failure schedules one more load after 15 s, so retries go on at that
                    // pace for as long as loading fails.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            requestRewardedAd();
                        }
                    }, 15000);

                }

                @Override
                public void onRewarded(RewardItem rewardItem) {

                    Log.d(logTag, "onRewarded: ");

                    app.logOfflineEvent("download_map");

                    EventBus.getDefault().post(new MessageEvent("offline-start"));
                    // The progress bar replaces the reward button until onDownloadFinished swaps
                    // them back.
                    progressBar.setVisibility(View.VISIBLE);
                    rewardButton.setVisibility(View.GONE);

                    OfflineMapDownloader downloader = new OfflineMapDownloader();
                    String mapName = "offline.map";
                    // The file fetched depends on app.lang. For example, lang "en" requests en.map
                    // from the offline folder. It is saved as offline.map.
                    String mapUrl = "https://downloads.example/uploads/metro/offline/"+app.lang+".map";

                    // The parameter order matches OfflineMapDownloader: the URL first, then the
                    // file name.
                    downloader.execute(new String[]{mapUrl, mapName});


                }

                @Override
                public void onRewardedVideoAdLeftApplication() {
                    Log.d(logTag, "onRewardedVideoAdLeftApplication: ");
                }

                @Override
                public void onRewardedVideoCompleted() {
                    Log.d(logTag, "onRewardedVideoCompleted: ");
                }
            });
        }

        // The prompt only becomes visible once an ad is loaded. Otherwise the "offline-loaded"
        // message shows it later.
        if(!offlinePromptHidden && !app.hasOfflineMap()) {
            if (app.rewardedAdLoaded)
                offlinePromptLayout.setVisibility(View.VISIBLE);

            requestRewardedAd();
        }
        else
            offlinePromptLayout.setVisibility(View.GONE);

    }

    /**
     * Builds the clickable offline map, its station callout and the tile layer from offline.map.
     * Without a usable file it starts an ad load if none is ready, posts "offline-show" to bring
     * up the download prompt, and returns with mapView and stationPopup left null. Errors after
     * the view is added are only logged.
     */
    void initOfflineMapView() {

        final File mapFile = new File(appContext.getFilesDir().getPath(), "offline.map");
        long mapFileLength = mapFile.length();

        if (mapFileLength < 1 || mapFileLength > Integer.MAX_VALUE) {
            if(!app.rewardedAdLoaded)
                requestRewardedAd();

            EventBus.getDefault().post(new MessageEvent("offline-show"));
            return;

        }

        AndroidGraphicFactory.createInstance(app);
        FrameLayout frame;
        frame = (FrameLayout) rootView.findViewById(R.id.maps);

        mapView = new MapView(getContext());
        frame.addView(mapView);
        mapView.setZoomLevelMin((byte) 8);
        // Registers this fragment as a frame-buffer observer, so onChange runs on each redraw and
        // keeps the callout on its station.
        mapView.getModel().frameBufferModel.addObserver(this);

        try {
            mapView.setClickable(true);
            mapView.getMapScaleBar().setVisible(false);
            mapView.setBuiltInZoomControls(false);

            stationPopup = new CalloutView(appContext);

            // 300 by 125 dp in pixels. For example, density 3 gives 900 by 375 px.
            int width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 300.0f, getResources().getDisplayMetrics());
            int height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 125.0f, getResources().getDisplayMetrics());

            stationPopup.layoutParams = new FrameLayout.LayoutParams(width, height);
            frame.addView(stationPopup, stationPopup.layoutParams);
            // The callout starts hidden and is shown by showStationMarker.
            stationPopup.setVisibility(View.GONE);

            TileCache cache = AndroidUtil.createTileCache(appContext, "mapcache",
                    mapView.getModel().displayModel.getTileSize(), 1f,
                    mapView.getModel().frameBufferModel.getOverdrawFactor());

            MapFile offlineMapFile = new MapFile(mapFile);
            offlineTileLayer = new TileRendererLayer(cache, offlineMapFile,
                    mapView.getModel().mapViewPosition, AndroidGraphicFactory.INSTANCE) {
                @Override
                public boolean onLongPress(LatLong tapLatLong, Point layerXY, Point tapXY) {
                    return true;
                }

                // A tap that reaches the map layer itself clears the selection: it hides the
                // callout and the panel and drops activeStationId.
                @Override
                public boolean onTap(LatLong tapLatLong, Point layerXY, Point tapXY){
                    super.onTap(tapLatLong, layerXY, tapXY);

                    stationPopup.setVisibility(View.GONE);
                    slidingPanel.setPanelState(SlidingUpPanelLayout.PanelState.HIDDEN);
                    activeStationId = null;

                    return true;
                }

            };


            offlineTileLayer.setXmlRenderTheme(InternalRenderTheme.DEFAULT);


            mapView.getLayerManager().getLayers().add(offlineTileLayer);

        } catch (Exception e) {
            e.printStackTrace();
        }

        }


    /**
     * With both ends set, a RoutePlanner computes the route. With either end empty while a route
     * is selected, it posts "resetRoute", drops the selection and rebuilds the markers. It then
     * always posts "routeComplited", whose handler shows or hides the route UI according to
     * app.lastIndex. Both ids must be non-null; cancelling sets them to "".
     */
    public void requestRoute() {
        if(app.fromStationId.length()>0 && app.toStationId.length()>0)
            (new RoutePlanner(getContext(), app.fromStationId, app.toStationId)).computeRoute();
        else if(app.lastIndex >=0 ) {
            EventBus.getDefault().post(new MessageEvent("resetRoute"));
            app.lastIndex = -1;
            refreshStationMarkers();
        }

        EventBus.getDefault().post(new MessageEvent("routeComplited"));

    }


    /**
     * Rebuilds every station marker from the "jlines" array on the Google map, and on the offline
     * map when that mode is applied. It then fits the camera to the highlighted stations, unless a
     * fit is already animating. A highlighted station gets its line icon; any other station gets
     * the faded "_na" variant. Each icon carries a notch tinted with the line colour. Any
     * exception sets routeFailed and clears the animation flags.
     */
    public void refreshStationMarkers() {
        try {
            LatLngBounds.Builder builder = new LatLngBounds.Builder();
            LatLngBounds.Builder builderAll = new LatLngBounds.Builder();

            Drawable notch = getResources().getDrawable(R.drawable.metro_notch);
            Drawable metroNa = getResources().getDrawable(R.drawable.metro_na);
            Drawable boatNa = getResources().getDrawable(R.drawable.icon_boat_na);
            Drawable tramNa = getResources().getDrawable(R.drawable.icon_tram_na);
            Drawable busNa = getResources().getDrawable(R.drawable.icon_bus_na);
            Drawable trollNa = getResources().getDrawable(R.drawable.icon_troll_na);
            Drawable monoNa = getResources().getDrawable(R.drawable.icon_mono_na);
            Drawable trainNa = getResources().getDrawable(R.drawable.icon_train_na);

            Drawable metro = getResources().getDrawable(R.drawable.metro_icon);
            Drawable boat = getResources().getDrawable(R.drawable.icon_boat);
            Drawable tram = getResources().getDrawable(R.drawable.icon_tram);
            Drawable bus = getResources().getDrawable(R.drawable.icon_bus);
            Drawable troll = getResources().getDrawable(R.drawable.icon_troll);
            Drawable mono = getResources().getDrawable(R.drawable.icon_mono);
            Drawable train = getResources().getDrawable(R.drawable.icon_train);

            Drawable closed = getResources().getDrawable(R.drawable.metro_icon_closed);

            // drawables and drawablesNa share one index order, so a line_icon value selects
            // matching normal and faded icons.
            ArrayList<Drawable> drawables = new ArrayList<>();
            drawables.add(metro);
            drawables.add(boat);
            drawables.add(tram);
            drawables.add(bus);
            drawables.add(troll);
            drawables.add(mono);
            drawables.add(train);

            ArrayList<Drawable> drawablesNa = new ArrayList<>();
            drawablesNa.add(metroNa);
            drawablesNa.add(boatNa);
            drawablesNa.add(tramNa);
            drawablesNa.add(busNa);
            drawablesNa.add(trollNa);
            drawablesNa.add(monoNa);
            drawablesNa.add(trainNa);


            // Clearing the Google map removes its markers, and markers is emptied to match.
            map.clear();
            markers.clear();

            // offlineModeApplied is checked, not offlineMode, so markers follow the view actually
            // on screen. The old offline markers are taken off its layers before new ones are
            // built.
            if (offlineModeApplied) {

                Iterator iterator = offlineMarkers.keySet().iterator();
                while (iterator.hasNext()) {
                    String data = (String) iterator.next();
                    StationMarker stationMarker = offlineMarkers.get(data);
                    mapView.getLayerManager().getLayers().remove(stationMarker);
                }

                offlineMarkers.clear();
            }

            // Highlighted offline markers are collected apart and added after the others, so they
            // sit on top, just as zIndex 10 against 1 does on the Google map.
            LinkedList<Layer> highlightedMarkers = new LinkedList<Layer>();
            LinkedList<Layer> otherMarkers = new LinkedList<Layer>();


            for (int l = 0; l < app.metroData.getJSONArray("jlines").length(); l++) {

                JSONObject line = app.metroData.getJSONArray("jlines").getJSONObject(l);
                for (int i = 0; i < line.getJSONArray("stations").length(); i++) {

                    JSONObject st = line.getJSONArray("stations").getJSONObject(i);

                    // Stations with an empty name get no marker.
                    if (st.getString("station_name").length() == 0)
                        continue;

                    boolean highlighted = true;

                    // When a route is selected (lastIndex >= 0), only stations in that entry's
                    // routeSet are highlighted.
                    if (app.lastIndex >= 0) {
                        highlighted = app.routes.get(app.lastIndex).routeSet.contains(st.getString("station_id"));
                    }

                    double lat = st.getDouble("lat");
                    double lon = st.getDouble("lon");

                    int li = line.getInt("line_icon");
                    int d = st.getInt("d");

                    Drawable pic;

                    if (li >= drawables.size())
                        li = 0;

                    pic = highlighted ? drawables.get(li) : drawablesNa.get(li);

                    // When "d" is 1 the closed icon replaces the line icon, but only for
                    // highlighted stations; others keep the faded icon.
                    if (d == 1 && highlighted)
                        pic = closed;

                    // line_color is stored without "#". For example, "FF0000" parses to red.
                    int lc = Color.parseColor('#' + line.getString("line_color"));

                    float r = Color.red(lc) / 255f;
                    float g = Color.green(lc) / 255f;
                    float b = Color.blue(lc) / 255f;

                    // stations outside the route get a notch faded towards white
                    if (!highlighted)
                        r += (1f - r) * 0.8f;

                    if (!highlighted)
                        g += (1f - g) * 0.8f;

                    if (!highlighted)
                        b += (1f - b) * 0.8f;


                    // For example, red (1, 0, 0) outside the route becomes r=1, g=0.8, b=0.8,
                    // which is rgb(255, 204, 204).
                    int notchColor = Color.rgb((int) (r * 255), (int) (g * 255), (int) (b * 255));
                    // The notch is mutated so the tint does not reach other users of that drawable
                    // resource. It is drawn into the icon at once, so each station keeps its own
                    // tint.
                    notch.mutate().setColorFilter(notchColor, PorterDuff.Mode.SRC_IN);

                    Bitmap icon = composeIcon(pic, notch);

                    // Stations with lat or lon exactly 0 get no marker and stay out of both camera
                    // bounds.
                    if (lat != 0 && lon != 0) {
                        com.google.android.gms.maps.model.Marker marker = map.addMarker(new MarkerOptions()
                                .position(new LatLng(lat, lon))
                                .title(app.getLocalizedString(st, "station_name"))
                                .icon(BitmapDescriptorFactory.fromBitmap(icon))
                                .snippet(st.getString("station_id"))
                                .zIndex((highlighted ? 10.0f : 1.0f)));

                        markers.put(st.getString("station_id"), marker);
                        if (highlighted)
                            builder.include(new LatLng(lat, lon));

                        builderAll.include(new LatLng(lat, lon));

                        if (offlineModeApplied) {

                            org.mapsforge.core.graphics.Bitmap offBitmap =  AndroidGraphicFactory.convertToBitmap(new BitmapDrawable(getResources(), icon));
                            // The vertical offset of minus half the bitmap height puts the icon's
                            // bottom centre on the station, like the Google marker's default
                            // anchor.
                            StationMarker stationMarker = new StationMarker(new LatLong(lat, lon), offBitmap, 0, -offBitmap.getHeight() / 2) {

                                @Override
                                public boolean onTap(LatLong geoPoint, Point viewPosition, Point tapPoint) {
                                    // Only taps inside the icon open the callout. Returning false
                                    // lets the tap go on to other layers.
                                    if (contains(viewPosition, tapPoint)) {
                                        showStationMarker(this);
                                        return true;
                                    }
                                    return false;
                                }

                            };


                            stationMarker.stationId = st.getString("station_id");

                            if(highlighted)
                                highlightedMarkers.add(stationMarker);
                            else
                                otherMarkers.add(stationMarker);


                            // Keyed by station id so the next rebuild can remove these layers and
                            // "openonmap", "setFrom" and "setTo" can find them.
                            offlineMarkers.put(stationMarker.stationId, stationMarker);
                        }

                    }


                }
            }

            if (offlineModeApplied) {
                mapView.getLayerManager().getLayers().addAll(otherMarkers);
                mapView.getLayerManager().getLayers().addAll(highlightedMarkers);
            }

            // Markers are always rebuilt, but the camera fit is skipped while an earlier fit's
            // animation is still running.
            if (cameraAnimating)
                return;

            cameraAnimating = true;

            // builder holds only highlighted stations. With no route selected, highlighted is true
            // for every station, so the fit covers the whole network.
            LatLngBounds bounds = builder.build();
            // 35 dp of padding around the fitted stations.
            int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 35, getResources().getDisplayMetrics());

            LatLngBounds allStations = builderAll.build();

            // The offline view jumps to the centre of the highlighted box at the zoom that fits
            // it, and panning is limited to the box around all stations.
            if(offlineModeApplied){

                BoundingBox bb = new BoundingBox(bounds.southwest.latitude, bounds.southwest.longitude, bounds.northeast.latitude, bounds.northeast.longitude);
                Dimension mapSize = mapView.getModel().mapViewDimension.getDimension();

                byte zoomLevel = LatLongUtils.zoomForBounds(mapSize, bb, mapView.getModel().displayModel.getTileSize());
                mapView.getModel().mapViewPosition.setMapPosition(new MapPosition(bb.getCenterPoint(), zoomLevel));


                BoundingBox all = new BoundingBox(allStations.southwest.latitude, allStations.southwest.longitude, allStations.northeast.latitude, allStations.northeast.longitude);
                mapView.getModel().mapViewPosition.setMapLimit(all);

            }


            // The fit area is the root view's width and its height less four paddings. For
            // example, 1080x1920 px with a 105 px padding fits into 1080x1500.
            CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(bounds, rootView.getWidth(), rootView.getHeight()-4 * padding, padding);
            map.animateCamera(cu, new GoogleMap.CancelableCallback() {
                @Override
                public void onFinish() {

                    // When a route is selected, the finished fit is followed by a scroll of two
                    // paddings on the y axis.
                    if (app.lastIndex >= 0) {
                        CameraUpdate cu = CameraUpdateFactory.scrollBy(0.0f, -2 * padding);
                        map.animateCamera(cu);
                    }

                    // initialFitDone shortens the "openonmap" delay from 2.5 s to 0.5 s.
                    cameraAnimating = false;
                    initialFitDone = true;
                }

                @Override
                public void onCancel() {
                    cameraAnimating = false;
                    initialFitDone = true;
                }
            });

        } catch (Exception e) {
            e.printStackTrace();
            routeFailed = true;
            cameraAnimating = false;
            initialFitDone = true;
        }
    }

    /**
     * Rebuilds markers 10 ms later on the UI thread. Nothing happens if getActivity() returns null by then.
     */
    public void scheduleRefresh() {


        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (getActivity() != null)
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            refreshStationMarkers();

                        }
                    });
            }
        }, 10);


    }

    /**
     * Called when the tab is left. Stops the GPS updates that the "location" message started;
     * selecting the tab again posts "location" and restarts them.
     */
    public void deactivate() {
        locationManager.removeUpdates(this);
    }

    public void onSlideDownEvent() {

    }

    /**
     * True from the start of a camera fit until its callback runs or refreshStationMarkers fails.
     * While it is true, refreshStationMarkers skips the fit.
     */
    boolean cameraAnimating = false;

    /**
     * Offline station markers keyed by station id, filled only while offline mode is applied.
     */
    private HashMap<String, StationMarker> offlineMarkers = new HashMap<>();

    /**
     * Set once the first camera fit ends, whether it finished, was cancelled or failed.
     */
    boolean initialFitDone = false;

    /**
     * params: [0] the URL, [1] the file name inside the app's files directory. The result is
     * the file name, or null when the download failed.
     */
    class OfflineMapDownloader extends AsyncTask {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }


        /**
         * Receives a whole percentage as text, moves the progress bar and re-posts it as
         * "offlineprg.<percent>".
         */
        protected void onDownloadProgress(String... progress) {
            Log.d(logTag, progress[0]);
            progressBar.setProgress(Integer.parseInt(progress[0]));
            EventBus.getDefault().post(new MessageEvent("offlineprg." + progress[0]));

        }

        /**
         * Runs on the worker thread. It streams the response in 1024-byte chunks into "<name>.1"
         * and publishes the percentage after each chunk, then renames the file to its final name.
         * The response code is only logged. Any exception returns null, which onDownloadFinished
         * treats as failure.
         */
        protected String downloadMap(String... params) {
            try {

                URL url = new URL(params[0]);
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                connection.setRequestMethod("GET");
                connection.setDoOutput(false);
                connection.connect();

                int res = connection.getResponseCode();
                Log.d(logTag, "doInBackground: " + res);

                int fileLength = connection.getContentLength();

                FileOutputStream outfile = new FileOutputStream(new File(appContext.getFilesDir().getPath(), params[1] + ".1"));
                InputStream in = connection.getInputStream();
                byte[] buffer = new byte[1024];
                long total = 0;
                int count;


                while ((count = in.read(buffer)) > 0) {
                    total += count;
                    // total is a long, so total * 100 does not overflow on large files. For
                    // example, 512000 of 2048000 bytes gives 25.
                    publishProgress("" + (int) ((total * 100) / fileLength));
                    outfile.write(buffer, 0, count);
                }

                outfile.close();

                // the download goes to a temporary file that replaces the map only when complete
                File tempFile = new File(appContext.getFilesDir().getPath(), params[1] + ".1");
                File to = new File(appContext.getFilesDir().getPath(), params[1]);

                if (tempFile.exists()) {
                    tempFile.renameTo(to);
                }

                return params[1];

            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        /**
         * Restores the prompt UI and, unless the download failed, switches to offline mode with
         * the new file.
         */
        protected void onDownloadFinished(String result) {
            // These UI resets happen for success and failure alike.
            EventBus.getDefault().post(new MessageEvent("offline-stop"));
            offlinePromptLayout.setVisibility(View.GONE);
            progressBar.setVisibility(View.GONE);
            rewardButton.setVisibility(View.VISIBLE);
            if (result == null)
                return;

            // The applied mode is reset so that the click below makes applyOfflineMode run again.
            // Even if offline mode was already requested, initOfflineMapView then builds mapView
            // from the new file.
            offlineModeApplied = false;
            offlineButton.performClick();

        }

        /**
         * Runs off the main thread. onProgressUpdate and onPostExecute run on the main thread, so
         * the two methods they forward to can touch views.
         */
        @Override
        protected Object doInBackground(Object[] params) {
            return downloadMap((String[]) params);
        }

        @Override
        protected void onProgressUpdate(Object[] values) {
            onDownloadProgress((String) values[0]);
        }

        @Override
        protected void onPostExecute(Object o) {
            onDownloadFinished((String) o);
        }
    }

    /**
     * When a route is selected, saves it as a favourite under "<from>-<to>-<lastIndex>" unless
     * that key exists. It then always opens MainFav for result 111. Favourites are loaded from the
     * "favs" preference on first use, and unreadable JSON is replaced by an empty object.
     */
    private View.OnClickListener favClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (app.lastIndex >= 0) {
                if (app.favoritesJson == null) {
                    try {
                        app.favoritesJson = new JSONObject(app.prefs.getString("favs", "{}"));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    if (app.favoritesJson == null)
                        app.favoritesJson = new JSONObject();

                }

                // For example start "12", end "40", lastIndex 1 gives "12-40-1".
                String favoriteKey = String.format("%s-%s-%d", app.fromStationId, app.toStationId, app.lastIndex);

                if (!app.favoritesJson.has(favoriteKey)) {
                    try {
                        // The route's JSON is copied through a string, so "n", the save time in
                        // milliseconds, goes only into the stored copy.
                        JSONObject favoriteEntry = new JSONObject(app.routes.get(app.lastIndex).toJson().toString());
                        favoriteEntry.put("n", System.currentTimeMillis());

                        app.favoritesJson.put(favoriteKey, favoriteEntry);
                        app.prefsEditor.putString("favs", app.favoritesJson.toString());
                        // commit writes the preferences synchronously before MainFav is started.
                        app.prefsEditor.commit();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

            }

            Intent intent = new Intent(getContext(), MainFav.class);
            getActivity().startActivityForResult(intent, 111);

        }
    };

    /**
     * Looks up and wires every view, listener and ad, then applies the initial map type. rootView
     * and app are set first because everything below uses them. appContext is assigned before
     * updateMapTypeButtons, which may reach initOfflineMapView and read it. With no network, the
     * offline type is chosen at the end.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        rootView = getView();
        app = (MyApplication) getContext().getApplicationContext();

        slidingPanel = (SlidingUpPanelLayout) rootView.findViewById(R.id.sliding_layout);
        dragView = (LinearLayout) rootView.findViewById(R.id.dragView);

        slidingPanel.setPanelState(SlidingUpPanelLayout.PanelState.HIDDEN);

        // When the panel expands without a network connection, the bottom offline map is built
        // once and centred on activeStationId at zoom 17. With a network, or when the panel
        // collapses or hides, that map is hidden.
        slidingPanel.addPanelSlideListener(new SlidingUpPanelLayout.PanelSlideListener() {
            @Override
            public void onPanelSlide(View panel, float slideOffset) {
                Log.i(logTag, "onPanelSlide, offset " + slideOffset);

            }

            @Override
            public void onPanelStateChanged(View panel, SlidingUpPanelLayout.PanelState previousState, SlidingUpPanelLayout.PanelState newState) {
                Log.i(logTag, "onPanelStateChanged " + newState);

                if (newState == SlidingUpPanelLayout.PanelState.EXPANDED) {

                    if(!app.isNetworkAvailable(appContext)){

                        if(botMapView == null)
                            initBottomOfflineMap();

                        if(botMapView != null) {
                            try {

                                JSONObject st = app.metroData.getJSONObject("metro").getJSONObject("stations").getJSONObject(activeStationId);
                                double lat = st.getDouble("lat");
                                double lon = st.getDouble("lon");

                                botMapView.setCenter(new LatLong(lat, lon));
                                botMapView.setZoomLevel((byte) 17);
                                botMapView.setVisibility(View.VISIBLE);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }

                    }
                    else if(botMapView !=null)
                        botMapView.setVisibility(View.GONE);

                }
                if ((newState == SlidingUpPanelLayout.PanelState.COLLAPSED) || (newState == SlidingUpPanelLayout.PanelState.HIDDEN)) {
                    if(botMapView !=null)
                    botMapView.setVisibility(View.GONE);
                }

            }
        });


        ((SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.botmap)).getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {

                botMap = googleMap;
                if (activeStationId != null && activeStationId.length() > 0)
                    showStationDetails(activeStationId);

                botMap.getUiSettings().setZoomControlsEnabled(false);
            }
        });


        ((ImageButton) rootView.findViewById(R.id.botClose)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                slidingPanel.setPanelState(SlidingUpPanelLayout.PanelState.HIDDEN);
                activeStationId = null;
                if(stationPopup != null){
                    if (stationPopup != null)
                        stationPopup.setVisibility(View.GONE);

                    infoWindowManager.hide(selectedInfoWindow, false);

                    slidingPanel.setPanelState(SlidingUpPanelLayout.PanelState.HIDDEN);
                }
            }
        });

        botStationName = (TextView) rootView.findViewById(R.id.botStationName);
        botLineName = (TextView) rootView.findViewById(R.id.botLineName);
        botLineMark = (TextView) rootView.findViewById(R.id.botLineMark);

        msgText = (TextView) rootView.findViewById(R.id.msg);
        adLayout = (LinearLayout) rootView.findViewById(R.id.botGReklam);
        openHoursText = (TextView) rootView.findViewById(R.id.botOpenHours);


        // The line mark's background must be a GradientDrawable. It starts red until setLineMark
        // sets a station's line.
        GradientDrawable bm = (GradientDrawable) botLineMark.getBackground();
        bm.setColor(Color.RED);

        FrameLayout content = (FrameLayout) rootView.findViewById(R.id.content);


        Bundle extras = new Bundle();
        extras.putString("npa", "1");

        // When the "GDPR" preference equals 999, the request carries an extras bundle for
        // AdMobAdapter. Otherwise, including the default value 1, it is a plain request.
        AdRequest adRequest = app.prefs.getInt("GDPR", 1) == 999 ? new AdRequest.Builder().addNetworkExtrasBundle(AdMobAdapter.class, extras).build() : new AdRequest.Builder().build();

        AdView adView = new AdView(getActivity());
        adView.setAdSize(AdSize.SMART_BANNER);
        String adUnit = "YOUR_BANNER_AD_UNIT_ID";
        adView.setAdUnitId(app.bannerId != null && app.bannerId.length()>0 ? app.bannerId : adUnit);
        adLayout.addView(adView);
        adView.loadAd(adRequest);

        final Button mapBtn = (Button) rootView.findViewById(R.id.mapsclick);

        // Opens SecondMapActivity with the current station id, which may be null.
        mapBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getContext(), SecondMapActivity.class);
                intent.putExtra("active_station", activeStationId);
                getContext().startActivity(intent);
            }
        });




        schemeButton = (Button)rootView.findViewById(R.id.schemeButton);

        transfersLayout = (LinearLayout) rootView.findViewById(R.id.transfers);
        transfersList = (LinearLayout) rootView.findViewById(R.id.transferslist);

        distLayout = (LinearLayout) rootView.findViewById(R.id.dist);
        distText = (TextView) rootView.findViewById(R.id.distkm);

        Button navi = (Button) rootView.findViewById(R.id.naviButton);
        // For the open station, builds a directions URL for the Google Maps web with api=1,
        // walking mode and "lat,lon" as destination, and hands it to any app that can view it. The
        // empty path segment adds a slash after "dir".
        navi.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if(activeStationId != null) {
                    try {

                        JSONObject st = app.metroData.getJSONObject("metro").getJSONObject("stations").getJSONObject(activeStationId);
                        double lat = st.getDouble("lat");
                        double lon = st.getDouble("lon");

                        final Uri.Builder builder = new Uri.Builder();
                        builder.scheme("https")
                                .authority("www.google.com")
                                .appendPath("maps")
                                .appendPath("dir")
                                .appendPath("")
                                .appendQueryParameter("api", "1")
                                .appendQueryParameter("travelmode", "walking")
                                .appendQueryParameter("destination", lat + "," + lon);

                        String url = builder.build().toString();

                        Intent intent = new Intent(android.content.Intent.ACTION_VIEW);
                        intent.setData(Uri.parse(url));
                        startActivity(intent);

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        });


        cancelRouteButton = (ImageButton) rootView.findViewById(R.id.cancelRoute);
        cancelRouteButton.bringToFront();
        cancelRouteButton.setVisibility(View.GONE);
        // Posts "resetRoute", clears both ends and the selection, then posts "cancelRoute". That
        // handler rebuilds the markers with lastIndex at -1, so every station is highlighted
        // again.
        cancelRouteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                EventBus.getDefault().post(new MessageEvent("resetRoute"));
                app.fromStationId = "";
                app.toStationId = "";
                app.lastIndex = -1;
                EventBus.getDefault().post(new MessageEvent("cancelRoute"));
            }
        });


        progressBar = (ProgressBar) rootView.findViewById(R.id.progress);
        // The progress drawable is mutated before tinting it white, so the tint stays on this bar.
        Drawable drawable = progressBar.getProgressDrawable().mutate();
        drawable.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
        progressBar.setProgressDrawable(drawable);
        progressBar.setVisibility(View.GONE);


        // The prompt starts hidden; initAdsAndPrompt and the offline messages decide when it
        // shows.
        offlinePromptLayout = (LinearLayout) rootView.findViewById(R.id.offline_prompt);
        offlinePromptLayout.setVisibility(View.GONE);
        offlinePromptLayout.bringToFront();

        rewardButton = (Button) rootView.findViewById(R.id.reward);
        rewardButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EventBus.getDefault().post(new MessageEvent("offline-watch"));
            }
        });

        cancelOfflineButton = (Button) rootView.findViewById(R.id.cancelOffline);
        cancelOfflineButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EventBus.getDefault().post(new MessageEvent("offline-cancel"));
            }
        });

        // This call comes after the prompt and reward views are assigned, because it sets their
        // visibility.
        initAdsAndPrompt();


        slideDownView = (SlideDownView) rootView.findViewById(R.id.slide_down_view);
        slideDownView.bringToFront();
        slideDownView.init(content, this, true);


        // The Google map and the info window manager come from this child fragment. Flinging hides
        // an open window, marker clicks go to onMarkerClick, and a map tap hides the panel.
        infoWindowFragment = (MapInfoWindowFragment) getChildFragmentManager().findFragmentById(R.id.infoWindowMap);

        infoWindowManager = infoWindowFragment.infoWindowManager();
        infoWindowManager.setHideOnFling(true);
        infoWindowFragment.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                map = googleMap;
                map.getUiSettings().setZoomControlsEnabled(true);
                googleMap.setOnMarkerClickListener(MapFragment.this);
            }
        });

        infoWindowManager.setWindowShowListener(this);
        infoWindowManager.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
            @Override
            public void onMapClick(LatLng latLng) {
                slidingPanel.setPanelState(SlidingUpPanelLayout.PanelState.HIDDEN);
                activeStationId = null;
            }
        });


        appContext = getContext();

        locationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);



        shareButton = (ImageButton) rootView.findViewById(R.id.sharebutton);

        // The share button stays hidden until "routeComplited" arrives with a selected route.
        shareButton.setVisibility(View.GONE);

        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The shared link ends with "#map/<from>/<to>" after the app_prefix string. For
                // example, ends "12" and "40" give "#map/12/40".
                String urlpart = "https://metroguides.info" + getString(R.string.app_prefix) + "#map/";

                urlpart += app.fromStationId + "/";

                urlpart += app.toStationId;

                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.my_route) + "\n" + urlpart);
                sendIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name));


                startActivity(Intent.createChooser(sendIntent, getString(R.string.share)));

            }
        });


        ImageButton favButton = (ImageButton) rootView.findViewById(R.id.fav);
        favButton.setOnClickListener(favClickListener);

        ImageButton locButton = (ImageButton) rootView.findViewById(R.id.loc);

        // With the location permission granted, turns on the Google my-location layer and zooms to
        // the last fix at level 14. On the offline map, the first press also adds a position
        // marker with a blue accuracy circle and centres on the fix. Without the permission, the
        // press does nothing.
        locButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {


                if (ContextCompat.checkSelfPermission(appContext, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {


                } else {

                    map.setMyLocationEnabled(true);

                    if (app.location != null)
                        map.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(app.location.getLatitude(), app.location.getLongitude()), 14));

                    if (mapView != null) {

                        if (locationOverlay == null) {

                            Drawable icon;

                            if (android.os.Build.VERSION.SDK_INT >= 21)
                                icon = appContext.getDrawable(R.drawable.ic_maps_indicator_current_position);
                            else
                                icon = getResources().getDrawable(R.drawable.ic_maps_indicator_current_position);

                            // The marker and circle start without a position; setPosition fills
                            // them from a fix.
                            Marker positionMarker = new Marker(null, AndroidGraphicFactory.convertToBitmap(icon), 0,0);

                            // Translucent blue, alpha 48, for the area fill and a more opaque
                            // blue, alpha 160, 2 wide for the outline.
                            Paint areaFill = createPaint(AndroidGraphicFactory.INSTANCE.createColor(48, 0, 0, 255), 0, Style.FILL);
                            Paint areaStroke = createPaint(AndroidGraphicFactory.INSTANCE.createColor(160, 0, 0, 255), 2, Style.STROKE);


                            Circle positionCircle = new Circle(null, 0, areaFill, areaStroke);

                            locationOverlay = new MarkerCircleLayer(positionMarker, positionCircle);
                            mapView.getLayerManager().getLayers().add(locationOverlay);

                            followingLocation  = false;

                            if (app.location != null) {
                                locationOverlay.setPosition(app.location.getLatitude(), app.location.getLongitude(), app.location.getAccuracy());

                                mapView.setCenter(new LatLong(app.location.getLatitude(), app.location.getLongitude()));
                            }


                            followingLocation = false;

                        }
                    }

                }
            }
        });


        mapButton = (Button) rootView.findViewById(R.id.map);
        mapButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                mapTypeIndex = 0;
                updateMapTypeButtons();
            }
        });


        satelliteButton = (Button) rootView.findViewById(R.id.satellite);

        satelliteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                mapTypeIndex = 1;
                updateMapTypeButtons();

            }
        });


        offlineButton = (Button) rootView.findViewById(R.id.offline);

        offlineButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                mapTypeIndex = 2;
                updateMapTypeButtons();

            }
        });

        // The first call sets index 0. offlineMode and offlineModeApplied are both still false, so
        // applyOfflineMode changes nothing.
        updateMapTypeButtons();

        ImageButton layButton = (ImageButton) rootView.findViewById(R.id.lay);

        // Cycles the map type 0 → 1 → 2 → 0.
        layButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                mapTypeIndex++;
                if (mapTypeIndex >= 3)
                    mapTypeIndex = 0;
                updateMapTypeButtons();
            }
        });


        if(!app.isNetworkAvailable(appContext))
            offlineButton.performClick();


    }

    /**
     * Loads the next rewarded ad with the same ad unit rule as initAdsAndPrompt. rewardedAd must
     * already have been created there.
     */
    void requestRewardedAd(){

        AdRequest adRequest = new AdRequest.Builder().build();
        String adUnit = "YOUR_REWARDED_AD_UNIT_ID";
        if(app.rewardId != null && app.rewardId.length()>0)
            adUnit = app.rewardId;
        rewardedAd.loadAd(adUnit, adRequest);

    }

    /**
     * Without the location permission, asks once with request code 1, which
     * onRequestPermissionsResult matches. With it, requests GPS updates at most every 60 s or 300
     * m to this listener.
     */
    private void startLocationUpdates() {
        if (ContextCompat.checkSelfPermission(appContext, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            if (permissionRequested)
                return;

            permissionRequested = true;
            PermissionUtils.requestPermission(getActivity(), 1, Manifest.permission.ACCESS_FINE_LOCATION, true);
        } else {
            locationManager.requestLocationUpdates("gps", 60000L, 300.0f, this);
            // The last passive fix, if there is one, is used at once, before the first GPS update.
            Location lastKnown = locationManager.getLastKnownLocation("passive");
            if (lastKnown != null) onLocationChanged(lastKnown);
        }
    }

    private void showPermissionDialog() {
        // Shows the explanation dialog that follows a refused permission.
        PermissionUtils.PermissionInfoDialog.newInstance(true).show(getChildFragmentManager(), "dialog");
    }


    @Override
    public void onStart() {
        super.onStart();



        // Messages are received only between onStart and onStop, so a message posted while the
        // fragment is stopped is not handled here.
        EventBus.getDefault().register(this);

    }

    @Override
    public void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The GPS updates may have been started while another tab was shown.
        if (locationManager != null) locationManager.removeUpdates(this);
    }

    /**
     * Called by the offline map's frame buffer on each redraw. It moves the callout, by the same
     * rule as showStationMarker, so it stays on its station while the map pans or zooms.
     * boundingBox is cleared each time.
     */
    @Override
    public synchronized void onChange() {
        boundingBox = null;

        if(stationPopup.position != null) {
            Point pixelPosition = mapView.getMapViewProjection().toPixels(stationPopup.position);

            int w = stationPopup.container.getWidth();
            int h = stationPopup.container.getHeight();

            stationPopup.layoutParams.setMargins((int) pixelPosition.x - w / 2, (int) pixelPosition.y - h, 0, 0);
            stationPopup.setLayoutParams(stationPopup.layoutParams);
        }

    }

    @Override
    public void onLocationChanged(Location location) {
        // The fix is stored in app, where showStationDetails reads it for distances and the
        // location button for its camera.
        app.location = location;

        if (locationOverlay != null) {
            locationOverlay.setPosition(location.getLatitude(), location.getLongitude(), location.getAccuracy());


            // The offline overlay follows the fix, and the offline map is recentred on it while
            // followingLocation is false.
            if (mapView != null && !followingLocation){

                mapView.setCenter(new LatLong(location.getLatitude(), location.getLongitude()));
                followingLocation = false;
            }
        }
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {

    }

    @Override
    public void onProviderEnabled(String provider) {

    }

    @Override
    public void onProviderDisabled(String provider) {

    }

    /**
     * Runs on the main thread. A message is either a plain name or "name.arg", split on dots into
     * messageBlocks. Each if is checked on its own, so handlers run one after another. The "0"
     * tests in "openonmap", "setFrom" and "setTo" return from the whole method.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(MessageEvent event) {



        final String[] messageBlocks = event.message.split("\\.");

        if(event.message.equals("datachanged")){
            slideDownView.resetPages();
        }

        // With a route selected, closes the station window and panel, rebuilds markers 500 ms
        // later, expands the route pages and shows the share and cancel buttons above the lowered
        // prompt. With none, it collapses the pages and hides those buttons.
        if (event.message.equals("routeComplited")) {

            if (app.lastIndex >= 0) {


                if (selectedInfoWindow != null) {

                    infoWindowManager.hide(selectedInfoWindow, false);
                    slidingPanel.setPanelState(SlidingUpPanelLayout.PanelState.HIDDEN);
                    activeStationId = null;

                }

                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (getActivity() != null)
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {

                                    refreshStationMarkers();

                                }
                            });
                    }
                }, 500);


                slideDownView.resetAndExpand();
                shareButton.setVisibility(View.VISIBLE);
                cancelRouteButton.setVisibility(View.VISIBLE);

                setOfflinePromptMargin(true);

            } else {
                slideDownView.collapse();
                shareButton.setVisibility(View.GONE);
                cancelRouteButton.setVisibility(View.GONE);
                setOfflinePromptMargin(false);
            }

        }

        // Shows the prompt for a freshly loaded ad unless it was dismissed or a map is already
        // present.
        if (event.message.equals("offline-loaded") && ! offlinePromptHidden &&!app.hasOfflineMap() && app.rewardedAdLoaded)
            offlinePromptLayout.setVisibility(View.VISIBLE);

        if (event.message.equals("showMapOffline"))
            offlineButton.performClick();

        // Clears the dismissal so that a later "offline-loaded" can show the prompt even if no ad
        // is ready yet.
        if (event.message.equals("offline-show")){
            if (app.rewardedAdLoaded)
                offlinePromptLayout.setVisibility(View.VISIBLE);
            offlinePromptHidden = false;
        }

        if (event.message.equals("offline-cancel")){
            offlinePromptLayout.setVisibility(View.GONE);
            offlinePromptHidden = true;
        }

        // Logs the event. The video is shown only if an ad has finished loading; otherwise nothing
        // more happens.
        if (event.message.equals("offline-watch")) {
            app.logOfflineEvent("watch_video");

            if (rewardedAd.isLoaded())
                rewardedAd.show();

        }

        // Both cancel messages rebuild the markers for the current app.lastIndex.
        if (event.message.equals("cancelRoute"))
            refreshStationMarkers();


        if (event.message.equals("softCancelRoute"))
            refreshStationMarkers();

        if (event.message.equals("resetRoute"))
            slideDownView.resetSelection();




        if (event.message.equals("closeHandle"))
            slideDownView.expand();

        if (event.message.equals("slidedown")) {
            slidingPanel.setPanelState(SlidingUpPanelLayout.PanelState.HIDDEN);
            activeStationId = null;
        }


        // Starts location updates, and if the permission was refused before, shows the explanation
        // dialog once and clears the flag.
        if (event.message.equals("location")) {

            startLocationUpdates();

            if (pendingLocationRequest) {
                showPermissionDialog();
                pendingLocationRequest = false;
            }
        }

        // For example, "routePage.2" moves the route pages to page 2 and rebuilds the markers.
        if (messageBlocks[0].equals("routePage")) {
            int page = Integer.parseInt(messageBlocks[1]);
            slideDownView.setCurrentPage(page, false);
            refreshStationMarkers();
        }

        if (messageBlocks[0].equals("openonmap")) {

            // "openonmap.0" is ignored. Errors in parsing or scheduling are swallowed.
            try {
                if (messageBlocks[1].equals("0"))
                    return;

                final String stationId = messageBlocks[1];

                // The delay gives refreshStationMarkers time to fill markers and offlineMarkers:
                // 2.5 s before the first camera fit has finished, 0.5 s after it. An id without a
                // marker, such as an unknown id, is ignored.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (getActivity() != null)
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {

                                    final com.google.android.gms.maps.model.Marker mark = (com.google.android.gms.maps.model.Marker) markers.get(stationId);
                                    if (mark == null)
                                        return;

                                    // The window opens without buttons, then the offline callout
                                    // is shown when it exists, and the Google camera zooms to 17
                                    // on the station.
                                    showMarkerInfo(mark, false);
                                    ((InfoWindowFragment) selectedInfoWindow.getWindowFragment()).hideButtons();

                                    StationMarker stationMarker = offlineMarkers.get(stationId);
                                    showStationMarker(stationMarker);


                                    if (map != null)
                                        map.moveCamera(CameraUpdateFactory.newLatLngZoom(mark.getPosition(), 17));


                                }
                            });
                    }
                }, initialFitDone ? 500 : 2500);

            } catch (Exception e) {

            }

        }

        // Shows the chosen start station in the panel, the info window and the offline callout,
        // with route buttons hidden. An exception at any step, for example a missing marker or
        // callout, ends the handler quietly, and the earlier steps stay in effect.
        if (messageBlocks[0].equals("setFrom")) {

            try {
                if (messageBlocks[1].equals("0"))
                    return;

                JSONObject st = app.metroData.getJSONObject("metro").getJSONObject("stations").getJSONObject(messageBlocks[1]);
                showStationDetails(st.getString("station_id"));


                showMarkerInfo((com.google.android.gms.maps.model.Marker) markers.get(messageBlocks[1]), false);
                ((InfoWindowFragment) selectedInfoWindow.getWindowFragment()).hideButtons();

                StationMarker stationMarker = offlineMarkers.get(messageBlocks[1]);
                showStationMarker(stationMarker);
                stationPopup.hideButtons();


            } catch (Exception e) {

            }

        }

        // Same as "setFrom", for the chosen end station.
        if (messageBlocks[0].equals("setTo")) {

            try {
                if (messageBlocks[1].equals("0"))
                    return;

                JSONObject st = app.metroData.getJSONObject("metro").getJSONObject("stations").getJSONObject(messageBlocks[1]);
                showStationDetails(st.getString("station_id"));


                showMarkerInfo((com.google.android.gms.maps.model.Marker) markers.get(messageBlocks[1]), false);
                ((InfoWindowFragment) selectedInfoWindow.getWindowFragment()).hideButtons();

                StationMarker stationMarker = offlineMarkers.get(messageBlocks[1]);
                showStationMarker(stationMarker);
                stationPopup.hideButtons();


            } catch (Exception e) {

            }

        }

        // "locationPermission.1" starts updates. Any other value marks the request as pending for
        // the next "location" message.
        if (messageBlocks[0].equals("locationPermission")) {
            if (messageBlocks[1].equals("1")) {
                startLocationUpdates();
            } else {
                pendingLocationRequest = true;
            }
        }

    }

    /**
     * Request code 1 is the one startLocationUpdates uses. A grant starts updates, and a refusal
     * leaves the dialog pending for the next "location" message.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if (PermissionUtils.isPermissionGranted(permissions, grantResults, Manifest.permission.ACCESS_FINE_LOCATION)) {


                    startLocationUpdates();

                } else {
                    pendingLocationRequest = true;
                }
            }

        }
    }
}
