/*
 * Runs route planning through the scheme tab's controls: search inputs with suggestion popups, the
 * station callout's from and to buttons, the swap and clear controls and the sliding route panel.
 * Helpers open the tabs in touch mode, type into an input and pick a suggestion by station id; the
 * tests then check both the widgets and the shared state in MyApplication, namely fromStationId,
 * toStationId, routes and lastIndex. Scheme drawing is checked by rendering views into bitmaps and
 * reading pixels, which needs native graphics mode. planSheungWanToJordan sets the common starting
 * point: stations 1 to 12, two routes, the first one selected.
 */
package com.dordafen.metro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.ListView;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.dordafen.metro.hongkong.R;
import com.qozix.tileview.TileView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowChoreographer;

/** Route planning as a user runs it: the search bar, the callout, the route panel and the scheme. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RouteTest extends AppTestBase {
	private MainFragment main;

	/** Opens the app on the scheme; the window is in touch mode, as after a user's tap. */
	private void open() {
		InstrumentationRegistry.getInstrumentation().setInTouchMode(true);
		startOnTabs();
		main = tab(0);
	}

	private static void tap(View v, float x, float y) {
		// Fixed down and event times of 0 and 50 make a tap; idle() runs what it posted.
		v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, x, y, 0));
		idle();
	}

	private TextView text(int id) {
		return activity.findViewById(id);
	}

	/** Taps the input, types the query and returns the suggestion list. */
	private ListView type(int input, String query) {
		tap(text(input), 10, 10);
		text(input).setText(query);
		idle();
		// setText starts the filtering; the suggestions are read from the latest ListPopupWindow
		// the app showed.
		return shadowOf(RuntimeEnvironment.getApplication()).getLatestListPopupWindow().getListView();
	}

	/** Picks the station from the input's suggestions for the query. */
	private void pick(int input, String query, String id) {
		ListView list = type(input, query);
		// Items are JSON station objects, matched by their station_id.
		for (int i = 0; i < list.getCount(); i++)
			if (((JSONObject) list.getItemAtPosition(i)).optString("station_id").equals(id))
				list.performItemClick(list.getChildAt(i), i, i);
		// Gives the pick time to set the end, plan a route if both ends are set and open the
		// panel.
		idleFor(1000);
	}

	/** Sheung Wan (1) to Jordan (12) through the search bar. */
	private void planSheungWanToJordan() {
		open();
		pick(R.id.from, "sheung", "1");
		pick(R.id.to, "jord", "12");
	}

	private View panel(int id) {
		// Views are looked up inside the scheme's slide_down_view, since the map tab's panel uses
		// the same ids.
		return main.getView().findViewById(R.id.slide_down_view).findViewById(id);
	}

	private static JSONObject station(String id) throws Exception {
		return MyApplication.metroData.getJSONObject("metro").getJSONObject("stations").getJSONObject(id);
	}

	private String firstStation() {
		// The first station of the route currently selected by lastIndex.
		return MyApplication.routes.get(MyApplication.lastIndex).rawRoute.get(0);
	}

	@Test
	public void searchBarListsFiltersAndPicksEnds() {
		open();
		// An empty query lists all 29 stations and "mong" narrows them to two.
		assertEquals(29, type(R.id.from, "").getCount());
		ListView found = type(R.id.from, "mong");
		assertEquals(2, found.getCount());
		pick(R.id.from, "mong", "17");
		assertEquals("17", MyApplication.fromStationId);
		assertEquals("旺角", text(R.id.from).getText().toString());
		assertEquals("KTL", text(R.id.fromLineMark).getText().toString());
		assertEquals(View.VISIBLE, text(R.id.fromLineMark).getVisibility());
		// With only one end set no route is selected.
		assertEquals(-1, MyApplication.lastIndex);
		// The Chinese name matches both Mong Kok entries; picking id 14 shows TWL where 17 showed
		// KTL.
		pick(R.id.to, "旺角", "14");
		assertEquals("14", MyApplication.toStationId);
		assertEquals("TWL", text(R.id.toLineMark).getText().toString());
		pick(R.id.to, "sheung", "1");
		assertEquals("1", MyApplication.toStationId);
		// Once both ends are set a route is planned, and it ends at station 1.
		assertEquals("1", MyApplication.routes.get(0).rawRoute.get(MyApplication.routes.get(0).rawRoute.size() - 1));
		assertFalse(text(R.id.to).isFocused());
	}

	@Test
	public void goKeyPlansTheRouteAgain() {
		planSheungWanToJordan();
		Route before = MyApplication.routes.get(0);
		tap(text(R.id.to), 10, 10);
		// The Go key plans again: a new Route object, lastIndex back to 0 and focus cleared.
		text(R.id.to).onEditorAction(EditorInfo.IME_ACTION_GO);
		idleFor(500);
		assertFalse(text(R.id.to).isFocused());
		assertNotSame(before, MyApplication.routes.get(0));
		assertEquals(0, MyApplication.lastIndex);
		assertEquals("1", firstStation());
	}

	@Test
	public void clearIconResetsThatEnd() {
		planSheungWanToJordan();
		TextView to = text(R.id.to);
		tap(to, 10, 10);
		// The first tap focuses the input; the second, 2 px from its right edge, lands on the
		// clear icon.
		tap(to, to.getRight() - 2, 10);
		idleFor(500);
		assertEquals("", MyApplication.toStationId);
		assertEquals("", to.getText().toString());
		assertEquals(View.GONE, main.toMarker.getVisibility());
		assertEquals(-1, MyApplication.lastIndex);
		assertEquals(0, main.getView().findViewById(R.id.slide_down_view).getHeight());
		assertEquals("1", MyApplication.fromStationId);
		assertEquals("上環", text(R.id.from).getText().toString());
		assertEquals(View.VISIBLE, main.fromMarker.getVisibility());
	}

	@Test
	public void swapExchangesEndsAndPlansAfterHalfASecond() {
		planSheungWanToJordan();
		// held frames: Robolectric's running animations would otherwise move the clock past the 400 ms
		ShadowChoreographer.setPaused(true);
		activity.findViewById(R.id.swap).performClick();
		// After 400 ms the ends are already swapped but the old route still starts at 1; after 200
		// ms more, past the half second, the new route starts at 12.
		idleFor(400);
		assertEquals("12", MyApplication.fromStationId);
		assertEquals("1", MyApplication.toStationId);
		assertEquals("佐敦", text(R.id.from).getText().toString());
		assertEquals("上環", text(R.id.to).getText().toString());
		assertEquals("1", firstStation());
		idleFor(200);
		assertEquals("12", firstStation());
	}

	/** Taps the station's spot on the scheme. */
	private void tapStation(String id) throws Exception {
		TileView tiles = main.tileView;
		float scale = tiles.getScale();
		// The station's plan coordinates x_p and y_p are scaled and the scroll subtracted to get
		// the point in the view.
		tap(tiles, station(id).getInt("x_p") * scale - tiles.getScrollX(), station(id).getInt("y_p") * scale - tiles.getScrollY());
		idleFor(1000);
	}

	@Test
	public void calloutFromAndToPlanTheRoute() throws Exception {
		open();
		tapStation("1");
		main.stationPopup.fromButton.performClick();
		idleFor(1000);
		assertEquals("1", MyApplication.fromStationId);
		assertEquals("上環", text(R.id.from).getText().toString());
		assertEquals("ISL", text(R.id.fromLineMark).getText().toString());
		tapStation("12");
		main.stationPopup.toButton.performClick();
		idleFor(1000);
		assertEquals("12", MyApplication.toStationId);
		assertEquals("佐敦", text(R.id.to).getText().toString());
		assertEquals(2, MyApplication.routes.size());
		assertEquals("1", firstStation());
	}

	@Test
	public void markersPulseOnTheStations() throws Exception {
		planSheungWanToJordan();
		assertEquals(View.VISIBLE, main.fromMarker.getVisibility());
		assertEquals(View.VISIBLE, main.toMarker.getVisibility());
		// The markers are centred on the stations' unscaled plan coordinates, in the scheme
		// layout's own space.
		assertEquals(station("1").getInt("x_p"), main.fromMarker.getLeft() + main.fromMarker.getWidth() / 2);
		assertEquals(station("1").getInt("y_p"), main.fromMarker.getTop() + main.fromMarker.getHeight() / 2);
		assertEquals(station("12").getInt("x_p"), main.toMarker.getLeft() + main.toMarker.getWidth() / 2);
		assertEquals(station("12").getInt("y_p"), main.toMarker.getTop() + main.toMarker.getHeight() / 2);
	}

	private static int pixel(View v, int w, int h, int x, int y) {
		Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		v.draw(new Canvas(b));
		// The alpha byte is masked off so colours compare as plain RGB.
		return b.getPixel(x, y) & 0xffffff;
	}

	/** The text, title, walking time and line name of the rows under the view, one per line. */
	private static String rows(View parent) {
		StringBuilder s = new StringBuilder();
		for (int i = 0; i < ((android.view.ViewGroup) parent).getChildCount(); i++) {
			RouteView r = (RouteView) ((android.view.ViewGroup) parent).getChildAt(i);
			// Fields are joined with '|'; a null field is appended as the text "null".
			s.append(r.title).append('|').append(r.detail).append('|').append(r.walkingTime).append('|').append(r.secondaryText).append('\n');
		}
		return s.toString();
	}

	@Test
	public void routePanelShowsTheRoutes() {
		planSheungWanToJordan();
		float dp = activity.getResources().getDisplayMetrics().density;
		// The panel opens to 75 dp, rounded to pixels: at density 2 that is 150 px.
		assertEquals(Math.round(75 * dp), panel(R.id.slide_down_view).getHeight());
		View diagram = panel(R.id.pager).findViewById(R.id.diagram);
		// The diagram is sampled at a third and two thirds of its width, at mid height.
		assertEquals(0x0075C2, pixel(diagram, diagram.getWidth(), diagram.getHeight(), diagram.getWidth() / 3, diagram.getHeight() / 2));
		assertEquals(0xE2231A, pixel(diagram, diagram.getWidth(), diagram.getHeight(), diagram.getWidth() * 2 / 3, diagram.getHeight() / 2));
		assertEquals("5.1 km", ((TextView) panel(R.id.vDist)).getText().toString());
		assertEquals("00:10", ((TextView) panel(R.id.vTime)).getText().toString());
		assertEquals("12.60 HKD", ((TextView) panel(R.id.vPrice)).getText().toString());
		assertEquals("Departure||null|\n上環|Sheung Wan|null|\nDestination||null|\n佐敦|Jordan|null|\n", rows(panel(R.id.shortRoute)));
		assertEquals("上環|Sheung Wan|null|\n中環|Central|null|\n金鐘|Admiralty|null|\nTransfer →||2 min|Tsuen Wan Line\n"
				+ "金鐘|Admiralty|null|\n尖沙咀|Tsim Sha Tsui|null|\n佐敦|Jordan|null|\n", rows(panel(R.id.route)));
		assertEquals("00:10", ((TextView) panel(R.id.time)).getText().toString());
		// There is a second route, so b1 shows and b2 does not; b0, for the route on show, is
		// disabled.
		assertEquals(View.VISIBLE, panel(R.id.b1).getVisibility());
		assertEquals(View.GONE, panel(R.id.b2).getVisibility());
		assertFalse(panel(R.id.b0).isEnabled());
	}

	@Test
	public void routePanelShowsTowardRowOntoLohasPark() {
		open();
		pick(R.id.from, "quarry", "24");
		pick(R.id.to, "lohas", "29");
		assertEquals("Toward LOHAS Park||null|\n鰂魚涌|Quarry Bay|null|\n油塘|Yau Tong|null|\n調景嶺|Tiu Keng Leng|null|\n"
				+ "將軍澳|Tseung Kwan O|null|\n康城|LOHAS Park|null|\n", rows(panel(R.id.route)));
		assertEquals("00:11", ((TextView) panel(R.id.vTime)).getText().toString());
	}

	@Test
	public void optionButtonSwitchesRouteOnPanelAndScheme() {
		planSheungWanToJordan();
		View scheme = main.rootLayout.getChildAt(0);
		// Pixels are read from the scheme drawn at full size, metroWidth by metroHeight, so plan
		// coordinates are used unscaled.
		int w = MyApplication.metroWidth, h = MyApplication.metroHeight;
		// Admiralty on the Island Line is on route 1 in full colour, Central on the Tsuen Wan Line is faded
		assertEquals(0x0075C2, pixel(scheme, w, h, 859, 1400));
		assertEquals(0xF9D3D1, pixel(scheme, w, h, 609, 1340));
		assertEquals(0xCCE3F2, pixel(scheme, w, h, 1109, 1400));
		TileView tiles = main.tileView;
		// The scheme is scrolled so that plan x 675, within 2, sits at the view's horizontal
		// centre.
		assertEquals(675, (tiles.getScrollX() + tiles.getWidth() / 2f) / tiles.getScale(), 2);
		assertTrue(panel(R.id.b1).isEnabled());
		// b1 selects route 1: lastIndex, both pagers and the scheme's full and faded colours all
		// switch.
		panel(R.id.b1).performClick();
		idleFor(1000);
		assertEquals(1, MyApplication.lastIndex);
		assertEquals(1, ((MyPager) panel(R.id.pager)).getCurrentItem());
		assertEquals(1, ((MyPager) panel(R.id.bigpager)).getCurrentItem());
		assertEquals(0xCCE3F2, pixel(scheme, w, h, 859, 1400));
		assertEquals(0xE2231A, pixel(scheme, w, h, 609, 1340));
	}

	private void assertCancelled() {
		idleFor(1000);
		// Concatenating the two values checks that both are empty in one assert.
		assertEquals("", MyApplication.fromStationId + MyApplication.toStationId);
		assertEquals("", text(R.id.from).getText().toString() + text(R.id.to).getText());
		assertEquals(View.GONE, main.fromMarker.getVisibility());
		assertEquals(View.GONE, main.toMarker.getVisibility());
		assertEquals(-1, MyApplication.lastIndex);
		assertEquals(0, panel(R.id.slide_down_view).getHeight());
		assertEquals(View.GONE, main.cancelRouteButton.getVisibility());
	}

	@Test
	public void cancelOnPanelOrSchemeClearsTheRoute() {
		planSheungWanToJordan();
		// Cancels from the panel first, then plans again and cancels with the scheme's button.
		panel(R.id.cancel).performClick();
		assertCancelled();
		pick(R.id.from, "sheung", "1");
		pick(R.id.to, "jord", "12");
		assertEquals(View.VISIBLE, main.cancelRouteButton.getVisibility());
		main.cancelRouteButton.performClick();
		assertCancelled();
	}

	@Test
	public void shareSendsTheRouteAsDeepLink() {
		planSheungWanToJordan();
		assertEquals(View.VISIBLE, main.shareButton.getVisibility());
		main.shareButton.performClick();
		// Share starts a chooser; the actual send intent is its EXTRA_INTENT.
		Intent send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		String text = send.getStringExtra(Intent.EXTRA_TEXT);
		// The link runs from "https:" to the end of the text, and its fragment carries the from
		// and to station ids.
		String link = text.substring(text.indexOf("https:"));
		assertEquals("metroguides.info", Uri.parse(link).getHost());
		assertEquals("#scheme/1/12", link.replace("https://metroguides.info" + activity.getString(R.string.app_prefix), ""));
	}

	@Test
	public void panelMapButtonSwitchesTabs() {
		planSheungWanToJordan();
		DeactivatedViewPager tabs = tabBar().getView().findViewById(R.id.pager);
		// The panel's map button goes to tab 1, and the map tab's own panel button comes back to
		// tab 0.
		panel(R.id.showMap).performClick();
		idleFor(500);
		assertEquals(1, tabs.getCurrentItem());
		MapFragment map = tab(1);
		map.getView().findViewById(R.id.slide_down_view).findViewById(R.id.showMap).performClick();
		idleFor(500);
		assertEquals(0, tabs.getCurrentItem());
	}

	@Test
	public void fareOpensTheStoreLink() {
		planSheungWanToJordan();
		panel(R.id.pricebtn).performClick();
		// The price button starts a VIEW intent with a market link.
		Intent store = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertEquals("market://details?id=com.example.currencyconverter", store.getDataString());
	}
}
