/*
 * Drives MainFragment's scheme tab as a user would: synthetic MotionEvents drag and pinch its
 * TileView and tap stations, clicks and permission results follow, and the tests check scroll,
 * scale, drawn pixels, shown texts and started intents. The helpers build gestures from x,y pairs,
 * run drawn frames so the sliding panel settles, walk the view tree for the MetroMapView and for
 * visible text, and read pixels from a bitmap of the scheme. Native graphics mode gives real
 * pixels to read. open() must run first in every test, since the other helpers use scheme and
 * tiles.
 */
package com.dordafen.metro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.MotionEvent.PointerCoords;
import android.view.MotionEvent.PointerProperties;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dordafen.metro.hongkong.R;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.qozix.tileview.TileView;
import com.sothree.slidinguppanel.SlidingUpPanelLayout.PanelState;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/** The scheme tab: MainFragment with MetroMapView on the TileView replacement, used as a user does. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SchemeTabTest extends AppTestBase {
	/**
	 * The fine location permission, both granted and requested below.
	 */
	private static final String FINE = Manifest.permission.ACCESS_FINE_LOCATION;
	private MainFragment scheme;
	private TileView tiles;

	/**
	 * Sets scheme and tiles, which every other helper reads.
	 */
	private void open() {
		startOnTabs();
		scheme = tab(0);
		tiles = scheme.tileView;
	}

	private static JSONObject station(String id) throws Exception {
		// getJSONObject gives the live nested object, so a put() on it changes the data the app
		// shows.
		return MyApplication.metroData.getJSONObject("metro").getJSONObject("stations").getJSONObject(id);
	}

	private void touch(int action, long down, long time, float... xy) {
		// xy holds one x,y pair per pointer, so four floats make two pointers with ids 0 and 1.
		int n = xy.length / 2;
		PointerProperties[] props = new PointerProperties[n];
		PointerCoords[] coords = new PointerCoords[n];
		for (int i = 0; i < n; i++) {
			props[i] = new PointerProperties();
			props[i].id = i;
			props[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
			coords[i] = new PointerCoords();
			coords[i].x = xy[2 * i];
			coords[i].y = xy[2 * i + 1];
		}
		// The event goes straight to the TileView, bypassing the activity's window.
		tiles.dispatchTouchEvent(MotionEvent.obtain(down, time, action, n, props, coords, 0, 0, 1, 1, 0, 0, 0, 0));
	}

	/** A finger moves by (dx, dy) from the view's centre, slowly (no fling). */
	private void drag(float dx, float dy) {
		float x = tiles.getWidth() / 2f, y = tiles.getHeight() / 2f;
		long t = SystemClock.uptimeMillis();
		touch(MotionEvent.ACTION_DOWN, t, t, x, y);
		// Moves come every 200 ms and reach the full offset at step 4, then repeat it at 1000 ms;
		// with the up at 1050 ms the finger is still, so no fling follows. For dx 100 the x
		// offsets are 25, 50, 75, 100, 100.
		for (int i = 1; i <= 5; i++) touch(MotionEvent.ACTION_MOVE, t, t + 200 * i, x + dx * Math.min(i, 4) / 4, y + dy * Math.min(i, 4) / 4);
		touch(MotionEvent.ACTION_UP, t, t + 1050, x + dx, y + dy);
		settle();
	}

	/** Two fingers about the view's centre go from one horizontal span to another. */
	private void pinch(float from, float to) {
		float x = tiles.getWidth() / 2f, y = tiles.getHeight() / 2f;
		long t = SystemClock.uptimeMillis();
		touch(MotionEvent.ACTION_DOWN, t, t, x - from / 2, y);
		// The pointer index 1 is packed into the action bits, and the event carries both pointers.
		touch(MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, t, t + 10, x - from / 2, y, x + from / 2, y);
		for (int i = 1; i <= 10; i++) {
			// The span goes evenly over ten moves: pinch(1000, 190) gives 919, 838, and so on down
			// to 190.
			float span = from + (to - from) * i / 10;
			touch(MotionEvent.ACTION_MOVE, t, t + 10 + 20 * i, x - span / 2, y, x + span / 2, y);
		}
		// The second finger lifts first, then the first finger alone.
		touch(MotionEvent.ACTION_POINTER_UP | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, t, t + 300, x - to / 2, y, x + to / 2, y);
		touch(MotionEvent.ACTION_UP, t, t + 310, x - to / 2, y);
		idleFor(500);
	}

	/** Pans the station's point to the middle of the view and taps it. */
	private void tapStation(String id) throws Exception {
		JSONObject s = station(id);
		float scale = tiles.getScale();
		// The view's centre in content coordinates is scroll plus half the size; dragging by its
		// distance from the scaled point leaves the point at the centre, since a drag lowers the
		// scroll by the same amount.
		drag(tiles.getScrollX() + tiles.getWidth() / 2f - s.getInt("x_p") * scale,
				tiles.getScrollY() + tiles.getHeight() / 2f - s.getInt("y_p") * scale);
		// Computed again after the drag, because the scroll may not have reached the centre; a
		// down and up 50 ms apart at the point is a tap.
		float x = s.getInt("x_p") * scale - tiles.getScrollX(), y = s.getInt("y_p") * scale - tiles.getScrollY();
		long t = SystemClock.uptimeMillis();
		touch(MotionEvent.ACTION_DOWN, t, t, x, y);
		touch(MotionEvent.ACTION_UP, t, t + 50, x, y);
		settle();
	}

	/** Runs the screen's frames for a second, drawing them (the station panel slides as it is drawn). */
	private void settle() {
		// Sixty frames 16 ms apart make about a second.
		drawFrames(activity.getWindow().getDecorView(), 60, 16);
	}

	/** The texts the view shows, one a line. */
	private static String shown(View v) {
		// Hidden views and empty TextViews add nothing; the rest come in tree order, depth first.
		if (!v.isShown()) return "";
		if (v instanceof TextView) return ((TextView) v).length() > 0 ? ((TextView) v).getText() + "\n" : "";
		StringBuilder b = new StringBuilder();
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) b.append(shown(((ViewGroup) v).getChildAt(i)));
		return b.toString();
	}

	/**
	 * Depth-first search that returns the first MetroMapView, or null if there is none.
	 */
	private static MetroMapView mapView(View v) {
		if (v instanceof MetroMapView) return (MetroMapView) v;
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			MetroMapView found = mapView(((ViewGroup) v).getChildAt(i));
			if (found != null) return found;
		}
		return null;
	}

	private Bitmap drawScheme() {
		MetroMapView view = mapView(tiles);
		// The bitmap has the scheme view's own size and draw ignores the parent's scale and the
		// scroll, so the tests' boxes are in scheme coordinates.
		Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		return bitmap;
	}

	/** Whether some pixel in the box has the colour (rgb). */
	private static boolean has(Bitmap b, int rgb, int left, int top, int right, int bottom) {
		// The box excludes right and bottom, and the mask drops alpha so only rgb is compared.
		for (int x = left; x < right; x++)
			for (int y = top; y < bottom; y++)
				if ((b.getPixel(x, y) & 0xffffff) == rgb) return true;
		return false;
	}

	private Intent nextStarted() {
		// Each call takes the next started intent, so successive calls give the intents in the
		// order they were started.
		return shadowOf(activity).getNextStartedActivity();
	}

	@Test
	public void schemeIsDrawnFromTheDataAtItsSize() {
		open();
		MetroMapView view = mapView(tiles);
		assertEquals(2400, view.getWidth());
		assertEquals(1600, view.getHeight());
		Bitmap b = drawScheme();
		assertTrue("Island Line Sheung Wan - Central", has(b, 0x0075C2, 470, 1398, 480, 1402));
		assertTrue("Tsuen Wan Line Jordan - Yau Ma Tei", has(b, 0xE2231A, 998, 770, 1002, 780));
		assertTrue("legend sample", has(b, 0x0075C2, 1750, 195, 1775, 205));
		assertTrue("legend text", has(b, 0x000000, 1777, 185, 1900, 205));
		assertTrue("line mark ISL", has(b, 0x0075C2, 260, 1385, 310, 1410));
		assertTrue("native label", has(b, 0x000000, 322, 1424, 378, 1454));
		assertTrue("English label", has(b, 0x777777, 295, 1460, 405, 1478));
		// The grey label box belongs to the compact form, which the pinch test brings up below a
		// scale of 0.3.
		assertFalse("no box while not compact", has(b, 0xcccccc, 295, 1476, 405, 1496));
	}

	@Test
	public void dragPansTheScheme() {
		open();
		int x = tiles.getScrollX(), y = tiles.getScrollY();
		drag(100, 60);
		// The content follows the finger exactly: the scroll drops by the drag's distance, with no
		// fling added.
		assertEquals(x - 100, tiles.getScrollX());
		assertEquals(y - 60, tiles.getScrollY());
	}

	@Test
	public void pinchZoomsAndBelowPointThreeDrawsTheCompactForm() {
		open();
		// Narrowing the span from 1000 to 190 pixels must bring the scale under 0.3.
		pinch(1000, 190);
		assertTrue(tiles.getScale() < 0.3f);
		// The scale is applied to the MetroMapView's parent as scaleX, equal to the TileView's
		// scale.
		assertEquals(tiles.getScale(), ((View) mapView(tiles).getParent()).getScaleX(), 0);
		Bitmap b = drawScheme();
		// In the compact form the English label's text gives way to a grey box.
		assertTrue("label box", has(b, 0xcccccc, 295, 1476, 405, 1496));
		assertFalse("no label text", has(b, 0x777777, 295, 1460, 405, 1476));
		// Widening back to 400 pixels must bring the scale to 0.3 or more, where the text returns.
		pinch(190, 400);
		assertTrue(tiles.getScale() >= 0.3f);
		assertFalse("text again", has(drawScheme(), 0xcccccc, 295, 1476, 405, 1496));
	}

	@Test
	public void tapOnHotSpotOpensTheCalloutAndThePanel() throws Exception {
		open();
		tapStation("2");
		assertTrue(scheme.stationPopup.isShown());
		// The callout lists the native name, the English name and its two buttons; for station 7
		// it shows its message instead.
		assertEquals("中環\nCentral\nFrom\nTo\n", shown(scheme.stationPopup));
		// A tap also opens the station panel, collapsed.
		assertEquals(PanelState.COLLAPSED, scheme.slidingLayout.getPanelState());
		tapStation("7");
		assertEquals("炮台山\nClosed for maintenance works; trains pass without stopping.\n", shown(scheme.stationPopup));
	}

	private void lastKnown(double lat, double lon) {
		Location here = new Location(LocationManager.PASSIVE_PROVIDER);
		here.setLatitude(lat);
		here.setLongitude(lon);
		LocationManager manager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
		// The shadow makes the passive provider report this point as its last known location.
		shadowOf(manager).setLastKnownLocation(LocationManager.PASSIVE_PROVIDER, here);
	}

	@Test
	public void stationPanelShowsTheStation() throws Exception {
		open();
		// With the permission and a location given before the tap, the panel can show the distance
		// to the station.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(FINE);
		lastKnown(22.2800, 114.1600);
		scheme.rootView.findViewById(R.id.loc).performClick();
		tapStation("2");
		assertEquals("中環 / Central", scheme.botStationName.getText().toString());
		assertEquals("ISL", scheme.botLineMark.getText().toString());
		assertEquals("Island Line", scheme.botLineName.getText().toString());
		assertFalse(scheme.msgText.isShown());
		assertEquals("Open 6:00 – 1:00", scheme.botOpenHours.getText().toString());
		// Each transfer adds three lines: line mark, station name, line name.
		assertEquals("TWL\n中環 / Central\nTsuen Wan Line\nTCL\n香港 / Hong Kong\nTung Chung Line\n", shown(scheme.transfersList));
		assertEquals("287 m", scheme.distKm.getText().toString());
		assertTrue(scheme.distLayout.isShown());

		// Adding opening hours to station 7's live data changes what its panel shows.
		station("7").put("wo", "7:05").put("wc", "23:50");
		tapStation("7");
		assertEquals("Closed for maintenance works; trains pass without stopping.", scheme.msgText.getText().toString());
		assertTrue(scheme.msgText.isShown());
		assertEquals("Open 7:05 – 23:50", scheme.botOpenHours.getText().toString());
		// Station 7 has no transfers, so their layout is hidden.
		assertFalse(scheme.transfersLayout.isShown());
	}

	@Test
	public void stationPanelButtonsOpenWalkPlanBigMapAndMiniMap() throws Exception {
		open();
		tapStation("2");
		scheme.rootView.findViewById(R.id.naviButton).performClick();
		Intent walk = nextStarted();
		assertEquals(Intent.ACTION_VIEW, walk.getAction());
		// The destination is the station's latitude and longitude with the comma encoded as %2C.
		assertEquals("https://www.google.com/maps/dir/?api=1&travelmode=walking&destination=22.2819%2C114.1581", walk.getDataString());
		scheme.schemeButton.performClick();
		Intent plan = nextStarted();
		assertEquals(SchemeActivity.class.getName(), plan.getComponent().getClassName());
		assertEquals("2", plan.getStringExtra("id"));
		scheme.rootView.findViewById(R.id.mapsclick).performClick();
		Intent big = nextStarted();
		assertEquals(SecondMapActivity.class.getName(), big.getComponent().getClassName());
		assertEquals("2", big.getStringExtra("active_station"));
		final GoogleMap[] mini = new GoogleMap[1];
		((SupportMapFragment) scheme.getChildFragmentManager().findFragmentById(R.id.botmap)).getMapAsync(new OnMapReadyCallback() {
			@Override
			public void onMapReady(GoogleMap map) {
				mini[0] = map;
			}
		});
		// mini[0] is read at once, so the test relies on the callback running inside getMapAsync.
		assertEquals(new LatLng(22.2819, 114.1581), mini[0].getCameraPosition().target);

		tapStation("1");
		assertFalse(scheme.schemeButton.isShown());
	}

	@Test
	public void panelClosesByItsButtonAndByATouchOnTheScheme() throws Exception {
		open();
		tapStation("2");
		scheme.rootView.findViewById(R.id.botClose).performClick();
		settle();
		assertEquals(PanelState.HIDDEN, scheme.slidingLayout.getPanelState());
		// Closing also removes the callout from its parent.
		assertNull(scheme.stationPopup.getParent());
		tapStation("2");
		assertEquals(PanelState.COLLAPSED, scheme.slidingLayout.getPanelState());
		drag(60, 60);
		// Any drag on the scheme hides the panel.
		assertEquals(PanelState.HIDDEN, scheme.slidingLayout.getPanelState());
	}

	@Test
	public void locateAsksForThePermissionThenOpensTheNearestStation() {
		open();
		scheme.rootView.findViewById(R.id.loc).performClick();
		// The location request uses request code 1.
		assertEquals(1, shadowOf(activity).getLastRequestedPermission().requestCode);
		assertEquals(FINE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
		activity.onRequestPermissionsResult(1, new String[]{FINE}, new int[]{PackageManager.PERMISSION_DENIED});
		idle();
		// After a denial no callout has been made, so the field is still null.
		assertNull(scheme.stationPopup);

		lastKnown(22.2830, 114.1925);
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(FINE);
		// The same result delivered again as granted, with a last known location set, opens the
		// nearest station's callout.
		activity.onRequestPermissionsResult(1, new String[]{FINE}, new int[]{PackageManager.PERMISSION_GRANTED});
		settle();
		assertEquals("天后\nTin Hau\nFrom\nTo\n", shown(scheme.stationPopup));
		// The view's horizontal centre ends on scheme x 1600 times the scale, within a pixel.
		assertEquals(1600 * tiles.getScale(), tiles.getScrollX() + tiles.getWidth() / 2f, 1);
	}

	@Test
	public void reloadMapRebuildsTheSchemeFromTheData() throws Exception {
		open();
		// Black replaces the first line's colour in the live data; the long click on tab 2's
		// settings button reloads the data, and the original colour coming back shows the edit was
		// not kept.
		MyApplication.metroData.getJSONArray("jlines").getJSONObject(0).put("line_color", "000000");
		selectTab(2).getView().findViewById(R.id.settings_button).performLongClick();
		idle();
		assertTrue(has(drawScheme(), 0x0075C2, 470, 1398, 480, 1402));
	}
}
