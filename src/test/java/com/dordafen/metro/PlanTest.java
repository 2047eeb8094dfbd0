/*
 * Drives the station panel's buttons on the scheme tab and checks the two screens they open: the
 * tiled station plan and the full-size station map. Every test goes through panelButton, which
 * opens the tabs, taps Central's hot spot on the scheme and clicks one panel button, then builds
 * the started activity from the intent it captured. The plan test starts the stub servers first so
 * that tile levels load over the network, and it checks rendering by drawing the TileView into a
 * bitmap and polling one pixel. The map tests check where the online map's camera sits and, with
 * no active network, where the offline map built from the shipped metro data sits.
 */
package com.dordafen.metro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.dordafen.metro.hongkong.R;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.qozix.tileview.TileView;

import org.json.JSONObject;
import org.junit.Test;
import org.mapsforge.map.android.view.MapView;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import stubserver.MapFileWriter;
import stubserver.StubServers;

/** The station plan and the big station map, opened from the scheme tab's station panel. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PlanTest extends AppTestBase {

	@Test
	@Config(qualifiers = "land")
	public void planShowsServerTilesPansZoomsAndCloses() throws Exception {
		// The plan's tiles are fetched from the stub server, so it must be running before the plan
		// activity is built.
		StubServers.start();
		Intent intent = panelButton(R.id.schemeButton);
		assertEquals(SchemeActivity.class.getName(), intent.getComponent().getClassName());
		// setup() takes the activity through create, start, resume and visible, so the TileView is
		// laid out and its size and scale are known when they are read below.
		Activity plan = Robolectric.buildActivity(SchemeActivity.class, intent).setup().get();
		assertEquals("中環", plan.getTitle().toString());
		TileView tiles = plan.findViewById(R.id.tileview_id);
		// fits the 2000 x 1500 plan (height-bound here); the 0.25 level's tiles come from the server
		assertEquals(tiles.getHeight() / 1500f, tiles.getScale(), 1e-4);
		waitForColour(tiles, Color.rgb(230, 205, 212));
		// The centre and the starting scale are taken before the double tap, so the new scale can
		// be checked against twice the old one.
		float cx = tiles.getWidth() / 2f, cy = tiles.getHeight() / 2f, scale = tiles.getScale();
		tap(tiles, cx, cy);
		tap(tiles, cx, cy);
		// Waits for the zoom animation to finish before the scale is read.
		idleFor(1000);
		// a double tap doubles the scale; the 0.5 level's tiles are fetched
		assertEquals(2 * scale, tiles.getScale(), 0.001);
		waitForColour(tiles, Color.rgb(230, 180, 225));
		int x = tiles.getScrollX();
		// All events of the drag share the down time t, and their event times step by 100 ms, so
		// the view sees a steady swipe of 20 px per step.
		long t = SystemClock.uptimeMillis();
		touch(tiles, MotionEvent.ACTION_DOWN, cx, cy, t, t);
		for (int i = 1; i <= 4; i++) touch(tiles, MotionEvent.ACTION_MOVE, cx + 20 * i, cy, t, t + 100 * i);
		// The finger ends 80 px right of where it started; the check allows 20 px of slack by
		// asking only for a drop of at least 60 in scroll x.
		touch(tiles, MotionEvent.ACTION_UP, cx + 80, cy, t, t + 500);
		idleFor(500);
		assertTrue(tiles.getScrollX() <= x - 60);
		// Up in the action bar must finish the plan.
		shadowOf(plan).clickMenuItem(android.R.id.home);
		assertTrue(plan.isFinishing());
	}

	@Test
	public void bigMapCentresOnStationAndUpReturnsEmptyFav() {
		Intent intent = panelButton(R.id.mapsclick);
		assertEquals(SecondMapActivity.class.getName(), intent.getComponent().getClassName());
		Activity map = Robolectric.buildActivity(SecondMapActivity.class, intent).setup().get();
		// A one-element array lets the lambda store the camera position; the assertions read it
		// straight after, so they expect the callback to have run by then.
		CameraPosition[] camera = new CameraPosition[1];
		((SupportMapFragment) ((android.support.v4.app.FragmentActivity) map).getSupportFragmentManager()
				.findFragmentById(R.id.botmap)).getMapAsync(m -> camera[0] = m.getCameraPosition());
		// The map must centre on Central, the station tapped in panelButton, at zoom 17.
		assertEquals(22.2819, camera[0].target.latitude, 1e-6);
		assertEquals(114.1581, camera[0].target.longitude, 1e-6);
		assertEquals(17f, camera[0].zoom, 0f);
		shadowOf(map).clickMenuItem(android.R.id.home);
		// Up returns RESULT_OK with an empty "fav" extra before finishing.
		assertEquals(Activity.RESULT_OK, shadowOf(map).getResultCode());
		assertEquals("", shadowOf(map).getResultIntent().getStringExtra("fav"));
		assertTrue(map.isFinishing());
	}

	@Test
	public void bigMapWithoutNetworkShowsOfflineMapAtStation() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		// The map file is built from the app's own metro.json asset, read from the source tree, so
		// the offline map holds the same stations.
		JSONObject metro = new JSONObject(new String(Files.readAllBytes(Paths.get("src/main/assets/metro.json")), StandardCharsets.UTF_8));
		// The file is written as offline.map in the app's files directory before the activity is
		// built.
		Files.write(new File(app.getFilesDir(), "offline.map").toPath(), new MapFileWriter(metro).write());
		// With no active network the activity shows the offline map instead of the online one.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		ActivityController<SecondMapActivity> second = Robolectric.buildActivity(SecondMapActivity.class, panelButton(R.id.mapsclick)).setup();
		// The offline MapView is the first child of the maps container.
		MapView offline = (MapView) ((android.view.ViewGroup) second.get().findViewById(R.id.maps)).getChildAt(0);
		assertEquals(View.VISIBLE, offline.getVisibility());
		assertEquals(22.2819, offline.getModel().mapViewPosition.getCenter().latitude, 1e-6);
		assertEquals(114.1581, offline.getModel().mapViewPosition.getCenter().longitude, 1e-6);
		assertEquals(17, offline.getModel().mapViewPosition.getZoomLevel());
		// leaving closes the map file with its layer
		second.pause().stop().destroy();
		assertEquals(0, offline.getLayerManager().getLayers().size());
	}

	/** Taps Central's hot spot on the scheme tab, then the panel's button; the intent it starts. */
	private Intent panelButton(int button) {
		startOnTabs();
		MainFragment scheme = tab(0);
		TileView tiles = scheme.getView().findViewById(R.id.tileview_id);
		// Turns the hot spot's plan coordinates (600, 1400) into view coordinates: at scale 0.5
		// with scroll (100, 200) the tap lands at (200, 500).
		float x = 600 * tiles.getScale() - tiles.getScrollX(), y = 1400 * tiles.getScale() - tiles.getScrollY();
		tap(tiles, x, y);
		// Lets the station panel open before its button is clicked.
		idleFor(500);
		scheme.getView().findViewById(button).performClick();
		// Robolectric records the intent instead of starting the activity, so the tests build the
		// activity from it themselves.
		return shadowOf(activity).getNextStartedActivity();
	}

	private static void tap(View v, float x, float y) {
		long t = SystemClock.uptimeMillis();
		touch(v, MotionEvent.ACTION_DOWN, x, y, t, t);
		// A down and an up 50 ms apart at one point make a tap; the idle afterwards lets posted
		// work run before the next event.
		touch(v, MotionEvent.ACTION_UP, x, y, t, t + 50);
		idleFor(100);
	}

	private static void touch(View v, int action, float x, float y, long down, long at) {
		// Each event comes from the MotionEvent pool and is recycled once dispatched, so no event
		// is kept.
		MotionEvent e = MotionEvent.obtain(down, at, action, x, y, 0);
		v.dispatchTouchEvent(e);
		e.recycle();
	}

	/** Polls until the plan's centre shows the colour of a tile from the stub server. */
	private static void waitForColour(TileView tiles, int colour) throws InterruptedException {
		int shown = 0;
		for (int i = 0; i < 100; i++) {
			// Each attempt redraws the whole view; translating by minus the scroll puts the
			// visible area at the bitmap's origin.
			Bitmap b = Bitmap.createBitmap(tiles.getWidth(), tiles.getHeight(), Bitmap.Config.ARGB_8888);
			Canvas c = new Canvas(b);
			c.translate(-tiles.getScrollX(), -tiles.getScrollY());
			tiles.draw(c);
			// Samples 10 px right of and below the view's centre.
			shown = b.getPixel(tiles.getWidth() / 2 + 10, tiles.getHeight() / 2 + 10);
			// The summed channel differences must stay under 12: shown (228, 204, 215) against
			// (230, 205, 212) gives 2 + 1 + 3 = 6 and counts as a match.
			if (Math.abs(Color.red(shown) - Color.red(colour)) + Math.abs(Color.green(shown) - Color.green(colour))
					+ Math.abs(Color.blue(shown) - Color.blue(colour)) < 12) return;
			// The sleep gives background tile loads time to finish and idle() runs what they
			// posted; 100 tries wait about 10 s before failing with the last pixel in hex.
			Thread.sleep(100);
			idle();
		}
		throw new AssertionError("shown " + Integer.toHexString(shown));
	}
}
