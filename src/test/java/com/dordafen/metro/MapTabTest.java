/*
 * Runs MapFragment, tab 1, through AppTestBase: the GoogleMap is taken from the
 * infoWindowFragment's getMapAsync callback, and frames() draws the window so view animations
 * advance. Online tests cover markers and camera fit, the info window and sliding panel, route
 * highlighting, map-type buttons, location permission and fixes. Offline tests first write
 * offline.map with MapFileWriter from the loaded metro data, then find the mapsforge MapView the
 * fragment adds and call settle() so its own threads finish moving and drawing before anything is
 * measured.
 */
package com.dordafen.metro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.SystemClock;
import android.support.design.widget.BottomNavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.dordafen.metro.hongkong.R;
import com.dordafen.metro.overlays.StationMarker;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.sothree.slidinguppanel.SlidingUpPanelLayout.PanelState;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.mapsforge.core.model.LatLong;
import org.mapsforge.core.model.Point;
import org.mapsforge.map.android.view.MapView;
import org.mapsforge.map.layer.Layer;
import org.mapsforge.map.model.IMapViewPosition;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import stubserver.MapFileWriter;
import stubserver.StubServers;

/** The Map tab: MapFragment on the Maps stand-in, its info windows, map types, location and offline map. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MapTabTest extends AppTestBase {
	private static final String FINE = Manifest.permission.ACCESS_FINE_LOCATION;
	/**
	 * Set by open() and read by nearly every helper; map stays null until the getMapAsync callback
	 * has run.
	 */
	private MapFragment mf;
	private GoogleMap map;

	/**
	 * The rewarded-ad fill flag is static, so a test that sets it would otherwise make the next
	 * test's ad load too.
	 */
	@After
	public void noFill() {
		RewardedVideoAd.setFillNextLoad(false);
	}

	private void open() {
		startOnTabs();
		mf = selectTab(1);
		mf.infoWindowFragment.getMapAsync(m -> map = m);
		frames(3);
	}

	private static JSONObject station(String id) throws Exception {
		return MyApplication.metroData.getJSONObject("metro").getJSONObject("stations").getJSONObject(id);
	}

	/**
	 * The file the fragment looks for; tests that go offline with a map call storeMap before
	 * open().
	 */
	private static File mapFile() {
		return new File(RuntimeEnvironment.getApplication().getFilesDir(), "offline.map");
	}

	/** The offline map, as the download stores it. */
	private static void storeMap() throws Exception {
		try (FileOutputStream out = new FileOutputStream(mapFile())) {
			// The same writer output is the expected file length when the download is tested.
			out.write(new MapFileWriter(MyApplication.metroData).write());
		}
	}

	/** The screen draws n frames, 100 ms apart, which moves view animations on. */
	private void frames(int n) {
		drawFrames(activity.getWindow().getDecorView(), n, 100);
	}

	/**
	 * Markers carry their station id as the snippet; every match is clicked, and the result is
	 * null if no info window opens.
	 */
	private InfoWindowFragment tapMarker(String id) {
		for (Marker m : map.getMarkers())
			if (id.equals(m.getSnippet())) map.performMarkerClick(m);
		frames(5);
		return infoWindow();
	}

	private InfoWindowFragment infoWindow() {
		for (Fragment f : mf.infoWindowFragment.getChildFragmentManager().getFragments())
			if (f instanceof InfoWindowFragment) return (InfoWindowFragment) f;
		return null;
	}

	private void click(int id) {
		mf.getView().findViewById(id).performClick();
		frames(8);
	}

	/** The camera shows the box of these stations, filling a third of the view or more. */
	private void assertFits(Iterable<String> ids) throws Exception {
		// Each bound starts at its opposite extreme, so the first station sets all four.
		double s = 90, w = 180, n = -90, e = -180;
		for (String id : ids) {
			JSONObject st = station(id);
			s = Math.min(s, st.getDouble("lat")); n = Math.max(n, st.getDouble("lat"));
			w = Math.min(w, st.getDouble("lon")); e = Math.max(e, st.getDouble("lon"));
		}
		CameraPosition c = map.getCameraPosition();
		// Degrees per pixel at this zoom: 360 / (256 · density · 2^zoom); at zoom 11 and density 1
		// that is 360 / 524288, about 0.000687°.
		double perPx = 360 / (256 * mf.getResources().getDisplayMetrics().density * Math.pow(2, c.zoom));
		double halfW = mf.getView().getWidth() / 2.0 * perPx;
		// Latitude extent is scaled by the cosine of the centre's latitude, an approximation of
		// the Mercator stretch.
		double halfH = mf.getView().getHeight() / 2.0 * perPx * Math.cos(Math.toRadians(c.target.latitude));
		assertTrue(w >= c.target.longitude - halfW && e <= c.target.longitude + halfW);
		assertTrue(s >= c.target.latitude - halfH && n <= c.target.latitude + halfH);
		// halfW · 2/3 is a third of the full width, so the box must span at least a third of the
		// view in either direction.
		assertTrue(e - w > halfW * 2 / 3 || n - s > halfH * 2 / 3);
	}

	/**
	 * Returns null until the offline MapView has been added to R.id.maps, which the download test
	 * polls on.
	 */
	private MapView offlineMap(View root) {
		ViewGroup frame = root.findViewById(R.id.maps);
		for (int i = 0; i < frame.getChildCount(); i++)
			if (frame.getChildAt(i) instanceof MapView) return (MapView) frame.getChildAt(i);
		return null;
	}

	private <T> List<T> layers(MapView mv, Class<T> type) {
		List<T> found = new ArrayList<>();
		for (Layer l : mv.getLayerManager().getLayers())
			if (type.isInstance(l)) found.add(type.cast(l));
		return found;
	}

	private void tap(View v, float x, float y) {
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
		frames(5);
	}

	/** Taps the offline map, once drawn, on the station's icon. */
	private void tapOffline(MapView mv, String id) throws Exception {
		// The map is settled first so the projection matches what is drawn; the tap lands on the
		// icon, which is offset vertically from its point.
		settle(mv);
		for (StationMarker sm : layers(mv, StationMarker.class))
			if (sm.stationId.equals(id)) {
				Point p = mv.getMapViewProjection().toPixels(sm.getLatLong());
				tap(mv, (float) p.x, (float) p.y + sm.getVerticalOffset());
			}
	}

	/** Whether the icon shows its line's colour, faded towards white by fade. */
	private static boolean notched(Marker m, float fade) throws Exception {
		JSONObject line = MyApplication.metroData.getJSONObject("metro").getJSONObject("lines").getJSONObject(station(m.getSnippet()).getString("line_id"));
		// line_color is parsed as bare hex, so it must not start with '#'.
		int lc = Integer.parseInt(line.getString("line_color"), 16);
		Bitmap b = m.getIconBitmap();
		for (int x = 0; x < b.getWidth(); x++)
			for (int y = 0; y < b.getHeight(); y++) {
				// A pixel that is not fully opaque starts with near at 9, so it can never match.
				// Each of the three low bytes is then compared with c + (255 − c) · fade and must
				// be within 2: for line colour 00FF00 and fade 0.8 the expected red and blue are
				// 204 and green 255. One pixel with all three channels matching is enough.
				int p = b.getPixel(x, y), near = p >>> 24 == 255 ? 0 : 9;
				for (int sh = 0; sh < 24; sh += 8) {
					int c = lc >> sh & 255;
					near += Math.abs((p >> sh & 255) - (c + (255 - c) * fade)) < 2 ? 0 : 1;
				}
				if (near == 0) return true;
			}
		return false;
	}

	/** The texts the view shows. */
	private static String shown(View v) {
		// isShown needs the view and all its ancestors visible, so a hidden popup yields "".
		if (!v.isShown()) return "";
		if (v instanceof TextView) return ((TextView) v).getText() + "\n";
		StringBuilder b = new StringBuilder();
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) b.append(shown(((ViewGroup) v).getChildAt(i)));
		return b.toString();
	}

	/** Lets the offline map's own threads move and draw it, with the screen's frames in between. */
	private void settle(MapView mv) throws Exception {
		IMapViewPosition at = mv.getModel().mapViewPosition;
		// Runs at least three and at most fifty rounds of 100 ms, continuing while an animation
		// runs or the frame buffer still shows an older position than the model.
		for (int i = 0; i < 50 && (i < 3 || at.animationInProgress()
				|| !at.getMapPosition().equals(mv.getModel().frameBufferModel.getMapPosition())); i++) {
			Thread.sleep(100);
			frames(1);
		}
		frames(1); // the popup moved by the last frame's onChange is laid out
	}

	/**
	 * Drags from (150, 80) by dx in four moves over 400 ms; the final move repeats the end point
	 * 400 ms later, so the release comes after a pause there.
	 */
	private void drag(View v, float dx) {
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 150, 80, 0));
		for (int i = 1; i <= 4; i++)
			v.dispatchTouchEvent(MotionEvent.obtain(t, t + 100 * i, MotionEvent.ACTION_MOVE, 150 + dx * i / 4, 80, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 800, MotionEvent.ACTION_MOVE, 150 + dx, 80, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 900, MotionEvent.ACTION_UP, 150 + dx, 80, 0));
	}

	/** The popup's bottom centre is on the station, at x on the map. */
	private static void assertOver(MapView mv, CalloutView popup, int x) {
		Point at = mv.getMapViewProjection().toPixels(popup.position);
		// The station's projected x must be within one pixel of x; the popup's left is that point
		// minus half the container width, and its top that point minus the container height.
		assertEquals(x, at.x, 1);
		assertEquals((int) at.x - popup.container.getWidth() / 2, popup.getLeft());
		assertEquals((int) at.y - popup.container.getHeight(), popup.getTop());
	}

	private void fix(double lat, double lon) {
		// Accuracy of 30 m plus the current wall time and elapsed realtime give the simulated GPS
		// fix a fresh timestamp.
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(lat);
		l.setLongitude(lon);
		l.setAccuracy(30);
		l.setTime(System.currentTimeMillis());
		l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		LocationManager lm = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).simulateLocation(l);
		idle();
	}

	private static void assertAt(LatLong at, double lat, double lon) {
		assertEquals(lat, at.latitude, 1e-6);
		assertEquals(lon, at.longitude, 1e-6);
	}

	private boolean selected(int buttonId) {
		Button b = mf.getView().findViewById(buttonId);
		// A selected map-type button has a plain accent-colour background with white text.
		return b.getBackground() instanceof ColorDrawable
				&& ((ColorDrawable) b.getBackground()).getColor() == mf.getResources().getColor(R.color.colorAccent)
				&& b.getCurrentTextColor() == mf.getResources().getColor(R.color.white);
	}

	@Test
	public void mapTabPutsAMarkerPerStationAndFitsTheCameraToThem() throws Exception {
		open();
		List<String> ids = new ArrayList<>();
		JSONArray lines = MyApplication.metroData.getJSONArray("jlines");
		// Expected markers come from the "jlines" stations whose lat and lon are both non-zero.
		for (int l = 0; l < lines.length(); l++)
			for (int i = 0; i < lines.getJSONObject(l).getJSONArray("stations").length(); i++) {
				JSONObject st = lines.getJSONObject(l).getJSONArray("stations").getJSONObject(i);
				if (st.getDouble("lat") != 0 && st.getDouble("lon") != 0) ids.add(st.getString("station_id"));
			}
		assertEquals(ids.size(), map.getMarkers().size());
		assertFits(new ArrayList<>(ids));
		for (Marker m : map.getMarkers()) {
			// remove returns false for an id already taken, so this also catches two markers for
			// one station; with no route every marker has z-index 10.
			assertTrue(ids.remove(m.getSnippet()));
			assertEquals(10f, m.getZIndex(), 0);
		}
	}

	@Test
	public void markerTapShowsInfoWindowAndPanel_mapClickHidesThePanel() throws Exception {
		open();
		InfoWindowFragment w = tapMarker("4");
		// The window titles in Chinese with the English name below, and the panel joins both as
		// "zh / en".
		assertEquals("灣仔", w.titleView.getText().toString());
		assertEquals("Wan Chai", w.subtitleView.getText().toString());
		assertTrue(w.fromButton.isShown() && w.toButton.isShown());
		View window = (View) w.getView().getParent();
		assertTrue(window.getHeight() > 0 && window.getTop() >= 0 && window.getBottom() <= mf.infoWindowFragment.getView().getHeight());
		Rect seen = new Rect();
		// The buttons must be fully on screen: their visible rect is as tall as the layout itself.
		assertTrue(w.buttonsLayout.getGlobalVisibleRect(seen) && seen.height() == w.buttonsLayout.getHeight() && seen.height() > 0);
		assertEquals(PanelState.COLLAPSED, mf.slidingPanel.getPanelState());
		assertEquals("灣仔 / Wan Chai", mf.botStationName.getText().toString());
		AdView banner = (AdView) mf.adLayout.getChildAt(0);
		// The panel's banner is requested but not yet drawn at any height.
		assertNotNull(banner.getLastAdRequest());
		assertEquals(0, banner.getHeight());

		w = tapMarker("7");
		// A station with a d_msg shows that message instead of its name and hides the From/To
		// buttons.
		assertEquals(station("7").getJSONObject("d_msg").getString("en"), w.subtitleView.getText().toString());
		assertFalse(w.buttonsLayout.isShown());

		map.performMapClick(new LatLng(22.3, 114.17));
		frames(8);
		assertEquals(PanelState.HIDDEN, mf.slidingPanel.getPanelState());
		assertNull(infoWindow());
		// a station without a marker opens nothing
		org.greenrobot.eventbus.EventBus.getDefault().post(new MessageEvent("openonmap.99"));
		idleFor(3000);
		assertNull(infoWindow());
	}

	@Test
	public void fromAndToInTheInfoWindowRouteAndHighlightTheRoute_itsPanelSwitchesTheTab() throws Exception {
		open();
		// From station 1 to station 5 gives a route through 3 and not 11; it is stored in
		// MyApplication.routes at lastIndex.
		tapMarker("1").fromButton.performClick();
		tapMarker("5").toButton.performClick();
		frames(10);
		assertTrue(MyApplication.lastIndex >= 0);
		Set<String> route = MyApplication.routes.get(MyApplication.lastIndex).routeSet;
		assertTrue(route.contains("1") && route.contains("3") && route.contains("5") && !route.contains("11"));
		for (Marker m : map.getMarkers()) {
			boolean on = route.contains(m.getSnippet());
			// Route stations get z-index 10 and their full line colour; all others drop to 1 and
			// are faded 80% towards white.
			assertEquals(on ? 10f : 1f, m.getZIndex(), 0);
			assertTrue(notched(m, on ? 0 : 0.8f));
		}
		assertFits(route);
		// The route panel's showMap button switches to the scheme tab, page 0.
		mf.slideDownView.findViewById(R.id.showMap).performClick();
		idleFor(400);
		assertEquals(R.id.navigation_scheme, ((BottomNavigationView) tabBar().getView().findViewById(R.id.navigation)).getSelectedItemId());
		assertEquals(0, ((ViewPager) tabBar().getView().findViewById(R.id.pager)).getCurrentItem());
	}

	@Test
	public void mapTypeButtonsAndLayersSwitchNormalHybridAndOffline() {
		open();
		assertTrue(selected(R.id.map));
		// Satellite shows the hybrid type; the layer button then cycles to offline, hiding the
		// online map, and from offline back to normal.
		click(R.id.satellite);
		assertEquals(GoogleMap.MAP_TYPE_HYBRID, map.getMapType());
		assertTrue(selected(R.id.satellite) && !selected(R.id.map));
		click(R.id.lay);
		assertTrue(selected(R.id.offline) && !selected(R.id.satellite));
		assertEquals(View.GONE, mf.infoWindowFragment.getView().getVisibility());
		click(R.id.lay);
		assertEquals(GoogleMap.MAP_TYPE_NORMAL, map.getMapType());
		assertTrue(selected(R.id.map));
		assertEquals(View.VISIBLE, mf.infoWindowFragment.getView().getVisibility());
	}

	@Test
	public void openingTheTabAsksForLocationOnce_aDenialShowsTheInfoNextTime() {
		open();
		Object asked = shadowOf(activity).getLastRequestedPermission();
		// The first open asks for fine location with request code 1; a denial right away shows no
		// explanation dialog.
		assertEquals(1, shadowOf(activity).getLastRequestedPermission().requestCode);
		assertEquals(FINE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
		activity.onRequestPermissionsResult(1, new String[]{FINE}, new int[]{PackageManager.PERMISSION_DENIED});
		idle();
		assertNull(mf.getChildFragmentManager().findFragmentByTag("dialog"));
		selectTab(0);
		selectTab(1);
		// Coming back to the tab does not request again (the same request object is still the last
		// one) but shows the PermissionInfoDialog tagged "dialog".
		assertTrue(asked == shadowOf(activity).getLastRequestedPermission());
		PermissionUtils.PermissionInfoDialog info = (PermissionUtils.PermissionInfoDialog) mf.getChildFragmentManager().findFragmentByTag("dialog");
		((AlertDialog) info.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
	}

	@Test
	public void locationFeedsTheAppAndTheLocateButtonGoesThere_offlineWithItsMarker() throws Exception {
		storeMap();
		open();
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(FINE);
		// The permission is granted on the shadow and the result delivered by hand, so the
		// fragment starts listening before the fix is sent.
		activity.onRequestPermissionsResult(1, new String[]{FINE}, new int[]{PackageManager.PERMISSION_GRANTED});
		idle();
		fix(22.2776, 114.1731);
		MyApplication app = (MyApplication) RuntimeEnvironment.getApplication();
		assertEquals(22.2776, app.location.getLatitude(), 1e-9);
		click(R.id.offline);
		click(R.id.loc);
		assertTrue(map.isMyLocationEnabled());
		// The locate button turns on my-location and centres the online camera on the fix at zoom
		// 14; offline, it adds one MarkerCircleLayer and centres the MapView there.
		assertEquals(new LatLng(22.2776, 114.1731), map.getCameraPosition().target);
		assertEquals(14f, map.getCameraPosition().zoom, 0);
		MapView mv = offlineMap(mf.getView());
		assertEquals(1, layers(mv, MarkerCircleLayer.class).size());
		assertAt(mv.getModel().mapViewPosition.getCenter(), 22.2776, 114.1731);
		// Over a minute passes before the second fix, which moves the offline centre to the new
		// point.
		idleFor(61000);
		fix(22.2819, 114.1581);
		assertAt(mv.getModel().mapViewPosition.getCenter(), 22.2819, 114.1581);
		// back on the tab with no passive fix: the known location stays
		shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.PASSIVE_PROVIDER, null);
		selectTab(0);
		selectTab(1);
		assertEquals(22.2819, app.location.getLatitude(), 1e-9);
	}

	@Test
	public void gpsUpdatesStartedBehindTheSchemeTabEndWithTheApp() {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(FINE);
		startOnTabs();
		mf = tab(1);
		LocationManager lm = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
		// With permission granted before start, MapFragment registers for GPS updates while the
		// scheme tab is selected, and destroying the activity removes it.
		assertTrue(shadowOf(lm).getLocationUpdateListeners(LocationManager.GPS_PROVIDER).contains(mf));
		controller.pause().stop().destroy();
		controller = null;
		assertFalse(shadowOf(lm).getLocationUpdateListeners(LocationManager.GPS_PROVIDER).contains(mf));
	}

	@Test
	public void offlineMapShowsStationMarkersWithAPopupThatFollowsTheMap() throws Exception {
		storeMap();
		open();
		click(R.id.offline);
		MapView mv = offlineMap(mf.getView());
		assertTrue(mv.isShown());
		// The offline map has one StationMarker per online marker.
		assertEquals(map.getMarkers().size(), layers(mv, StationMarker.class).size());
		tapOffline(mv, "22");
		settle(mv);
		CalloutView popup = mf.stationPopup;
		// Tapping station 22 opens the popup titled in Chinese then English, with its bottom
		// centre on the station at x 160.
		assertTrue(shown(popup).startsWith("九龍\nKowloon\n"));
		assertOver(mv, popup, 160);
		// Dragging 60 px left moves the map, and the popup follows to x 100 while the panel stays
		// collapsed.
		drag(mv, -60);
		settle(mv);
		assertOver(mv, popup, 100);
		assertEquals(PanelState.COLLAPSED, mf.slidingPanel.getPanelState());
		// A tap in the corner, away from any station, hides both popup and panel.
		tap(mv, 5, 5);
		settle(mv);
		assertFalse(popup.isShown());
		assertEquals(PanelState.HIDDEN, mf.slidingPanel.getPanelState());
	}

	@Test
	public void withoutNetworkTheTabGoesOffline_thePanelsMapAndTheBigMapToo() throws Exception {
		storeMap();
		// With no active network the tab opens in offline mode by itself, using the stored map
		// file.
		shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		open();
		frames(8);
		MapView mv = offlineMap(mf.getView());
		assertTrue(mv.isShown() && selected(R.id.offline));
		tapOffline(mv, "22");
		settle(mv);
		click(R.id.panel_handle);
		assertEquals(PanelState.EXPANDED, mf.slidingPanel.getPanelState());
		MapView mini = (MapView) ((ViewGroup) mf.getView().findViewById(R.id.botmaps)).getChildAt(0);
		assertTrue(mini.isShown());
		// The expanded panel's mini map centres on station 22's coordinates.
		assertAt(mini.getModel().mapViewPosition.getCenter(), 22.3045, 114.1614);
		click(R.id.mapsclick);
		Intent big = shadowOf(activity).getNextStartedActivity();
		// The big map is started with the active station id and opens on it at zoom 17.
		assertEquals("22", big.getStringExtra("active_station"));
		ActivityController<SecondMapActivity> second = Robolectric.buildActivity(SecondMapActivity.class, big).setup();
		MapView bigMap = offlineMap(second.get().getWindow().getDecorView());
		assertTrue(bigMap.isShown());
		assertAt(bigMap.getModel().mapViewPosition.getCenter(), 22.3045, 114.1614);
		assertEquals(17, bigMap.getModel().mapViewPosition.getZoomLevel());
		second.pause().stop().destroy();
	}

	@Test
	public void offlinePromptAsksForTheAd_itsRewardDownloadsTheMapAndGoesOffline() throws Exception {
		StubServers.start();
		open();
		click(R.id.offline);
		// Without a filled ad, choosing offline with no map file shows no prompt, even after 16 s.
		idleFor(16000);
		View prompt = mf.getView().findViewById(R.id.offline_prompt);
		assertFalse(prompt.isShown());
		RewardedVideoAd.setFillNextLoad(true);
		// After the fill flag is set, leaving and re-entering offline mode shows the prompt, and
		// its offline and cancel labels each fit on one line.
		click(R.id.map);
		click(R.id.offline);
		assertTrue(prompt.isShown());
		for (int id : new int[] {R.id.offline, R.id.cancelOffline})
			assertEquals(1, ((TextView) mf.getView().findViewById(id)).getLineCount());
		click(R.id.reward);
		// Completing the reward starts the download; the loop waits up to 100 rounds of sleep plus
		// looper time for the offline MapView to appear.
		assertTrue(mf.rewardedAd.completeReward("map", 1));
		MainFragment scheme = tab(0);
		for (int i = 0; i < 100 && offlineMap(mf.getView()) == null; i++) {
			Thread.sleep(100);
			idleFor(100);
		}
		// Both the Map tab's and the scheme tab's progress bars reach 100, the prompt closes, the
		// stored file has the writer's full length, and no ".1" file is left beside it.
		assertEquals(100, mf.progressBar.getProgress());
		assertEquals(100, scheme.progressBar.getProgress());
		assertFalse(prompt.isShown());
		assertEquals(new MapFileWriter(MyApplication.metroData).write().length, mapFile().length());
		assertFalse(new File(mapFile().getPath() + ".1").exists());
		frames(8);
		MapView mv = offlineMap(mf.getView());
		assertTrue(mv.isShown() && selected(R.id.offline));
		assertEquals(map.getMarkers().size(), layers(mv, StationMarker.class).size());
	}

	@Test
	public void bottomNavigationSwitchesTheFiveTabs() {
		startOnTabs();
		Class<?>[] types = {MainFragment.class, MapFragment.class, MainInfoFragment.class, RadarFragment.class, DepartureFragment.class};
		BottomNavigationView nav = tabBar().getView().findViewById(R.id.navigation);
		ViewPager pager = tabBar().getView().findViewById(R.id.pager);
		// Tabs are selected from last to first, so each selection leaves a different tab, and
		// pager and navigation must agree on each.
		for (int i = 4; i >= 0; i--) {
			assertTrue(types[i].isInstance(selectTab(i)));
			assertEquals(i, pager.getCurrentItem());
			assertEquals(nav.getMenu().getItem(i).getItemId(), nav.getSelectedItemId());
		}
	}
}
