/*
 * Robolectric tests of the airport tab, run against stub schedule servers. open starts the
 * servers, opens the app on its tabs, selects tab 4 and waits for rows. waitFor bridges Volley's
 * background fetches and Robolectric's paused main looper. The last test checks
 * CompressedJsonRequest's parsing directly, without the app.
 */
package com.dordafen.metro;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.BitmapDrawable;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.dordafen.metro.hongkong.R;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;
import java.util.function.BooleanSupplier;
import java.util.zip.GZIPOutputStream;

/** The Airport tab against the stub schedule server (stubs/flights.json: 16 departures, 14 arrivals from HKG). */
public class AirportTest extends AppTestBase {
	/**
	 * open sets this and every view helper reads it, so open must run first in each test.
	 */
	DepartureFragment airport;

	DepartureFragment open() throws Exception {
		stubserver.StubServers.start();
		// Forcing the 24-hour setting fixes the HH:mm form that clock and row times are compared
		// against.
		Settings.System.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.System.TIME_12_24, "24");
		startOnTabs();
		airport = selectTab(4);
		waitFor(() -> rows() > 0);
		return airport;
	}

	/** Idles the main looper while Volley's threads fetch, until the condition holds. */
	static void waitFor(BooleanSupplier condition) throws InterruptedException {
		// This allows at most 400 rounds of 50 ms looper time plus 25 ms real sleep, about 20 s
		// simulated and 10 s of wall time, before failing.
		for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
			idleFor(50);
			Thread.sleep(25);
		}
		assertTrue("timed out", condition.getAsBoolean());
		// The extra idle lets callbacks posted by the last response finish before the views are
		// read.
		idleFor(100);
	}

	<T extends View> T view(int id) {
		return airport.getView().findViewById(id);
	}

	RecyclerView list() {
		return view(R.id.list);
	}

	/** Flight rows shown (the banner row aside). */
	int rows() {
		// Adapter position 0 is the banner, so flight rows start at position 1.
		return list().getAdapter().getItemCount() - 1;
	}

	/** The row at the position, scrolled into view. */
	View row(int position) {
		// Off-screen positions have no bound holder, so scrolling and idling come before the
		// lookup.
		list().scrollToPosition(position);
		idleFor(50);
		return list().findViewHolderForAdapterPosition(position).itemView;
	}

	String text(int position, int id) {
		return ((TextView) row(position).findViewById(id)).getText().toString();
	}

	@Test
	public void tabShowsAirportBlinkingClockAndDepartures() throws Exception {
		open();
		assertEquals("Hong Kong International Airport", ((TextView) view(R.id.AirportName)).getText().toString());
		assertEquals("HKG, Hong Kong, China", ((TextView) view(R.id.AirportCode)).getText().toString());
		SimpleDateFormat local = new SimpleDateFormat("HH:mm");
		local.setTimeZone(TimeZone.getTimeZone("Asia/Hong_Kong"));
		String time = local.format(new Date());
		String first = ((TextView) view(R.id.Date)).getText().toString();
		// Two readings 500 ms apart must between them contain the local time both with its colon
		// and with a space in its place. That is how the blinking is checked.
		idleFor(500);
		String second = ((TextView) view(R.id.Date)).getText().toString();
		assertTrue(first + " / " + second, (first + second).contains(time) && (first + second).contains(time.replace(':', ' ')));
		assertEquals(12, rows());
		assertEquals("CX 100", text(1, R.id.flight));
	}

	@Test
	public void arrivalsTabSwitchesToArrivals() throws Exception {
		open();
		// Robolectric's TabHost keeps no tab views to tap: select the tab as its tab view does
		((TabHost) view(R.id.tabHost)).setCurrentTab(1);
		// Waiting for an arrivals flight in row 1 keeps the check from passing on departure rows
		// still shown before the switch.
		waitFor(() -> rows() > 0 && text(1, R.id.flight).equals("SQ 212"));
		assertEquals("Tokyo Narita", text(1, R.id.city));
		assertEquals(12, rows());
	}

	@Test
	public void refreshButtonPullAndTimerReload() throws Exception {
		open();
		// Reloads are detected by reference: the fragment must hold a different results array.
		JSONArray shown = airport.results;
		view(R.id.refresh).performClick();
		waitFor(() -> airport.results != shown);

		View swipe = view(R.id.swipeRefreshLayout);
		long t = android.os.SystemClock.uptimeMillis();
		// A DOWN at y 5, moves every 20 px to 400, then an UP 500 ms later make a downward drag of
		// about 400 px.
		swipe.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 5, 0));
		for (int y = 20; y <= 400; y += 20)
			swipe.dispatchTouchEvent(MotionEvent.obtain(t, t + y, MotionEvent.ACTION_MOVE, 100, y, 0));
		swipe.dispatchTouchEvent(MotionEvent.obtain(t, t + 500, MotionEvent.ACTION_UP, 100, 400, 0));
		// the spinner's settling animation ends when drawn, which Robolectric does not do
		Method end = View.class.getDeclaredMethod("onAnimationEnd");
		end.setAccessible(true);
		ViewGroup pull = (ViewGroup) swipe;
		// onAnimationEnd is protected on View, hence the reflection. The child chosen is whichever
		// of the first two is not the list.
		end.invoke(pull.getChildAt(pull.getChildAt(0) == list() ? 1 : 0));
		// a pull loads the next page in place of the list
		waitFor(() -> rows() == 4 && text(1, R.id.flight).equals("CX 184"));

		JSONArray pulled = airport.results;
		// Three simulated minutes with the tab shown must bring a timed reload.
		idleFor(180000);
		waitFor(() -> airport.results != pulled);
		JSONArray timed = airport.results;
		// After switching to tab 0, the same wait must bring none, so timed reloads happen only
		// while the airport tab is selected.
		selectTab(0);
		idleFor(180000);
		Thread.sleep(500);
		idle();
		assertSame(timed, airport.results);
	}

	@Test
	public void scrollingToTheEndAppendsTheNextPage() throws Exception {
		open();
		// Reaching the last of the 12 rows makes the list append the remaining 4 departures.
		list().scrollToPosition(12);
		waitFor(() -> rows() == 16);
		assertEquals("BA 205", text(16, R.id.flight));
	}

	@Test
	public void aReloadPressedWhileThePageIsAppendedKeepsTheRows() throws Exception {
		open();
		// Scrolling past the end starts the append. A refresh pressed while it loads must still
		// end with all 16 rows.
		list().scrollBy(0, 10000);
		view(R.id.refresh).performClick();
		waitFor(() -> rows() != 12);
		assertEquals(16, rows());
	}

	@Test
	public void searchFiltersAndClearIconEmptiesIt() throws Exception {
		open();
		list().scrollToPosition(12);
		waitFor(() -> rows() == 16);
		EditText search = view(R.id.Search);
		search.requestFocus();
		// Lower-case queries filter the 16 loaded rows: two hits for the code, one for the city,
		// one for the flight number.
		search.setText("lhr");
		assertEquals(2, rows());
		search.setText("singapore");
		assertEquals(1, rows());
		search.setText("sq5002");
		assertEquals(1, rows());
		// An UP touch 2 px inside the right edge lands on the field's clear icon, which empties
		// the field and restores all 16 rows.
		float x = search.getRight() - 2;
		search.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, 10, 0));
		idleFor(300);
		assertEquals("", search.getText().toString());
		assertEquals(16, rows());
	}

	@Test
	public void rowsShowTimeTerminalGateStatusAndBannerOpensStore() throws Exception {
		open();
		assertEquals("06:00", text(1, R.id.time));
		assertEquals("London Heathrow", text(1, R.id.city));
		assertEquals("2", text(1, R.id.term));
		assertEquals("10", text(1, R.id.gate));
		assertEquals("Scheduled", text(1, R.id.status));
		assertEquals("Delayed 12 min", text(3, R.id.status));
		assertEquals(0xffff0000, ((TextView) row(3).findViewById(R.id.status)).getCurrentTextColor());
		assertEquals("-", text(4, R.id.term));
		ImageView logo = row(1).findViewById(R.id.airline_image);
		// The airline logo loads asynchronously, so the test waits until it is a BitmapDrawable
		// before checking its 64 px width.
		waitFor(() -> logo.getDrawable() instanceof BitmapDrawable);
		assertEquals(64, ((BitmapDrawable) logo.getDrawable()).getBitmap().getWidth());
		// Tapping row 0, the banner, must start an activity whose data is a store link.
		row(0).performClick();
		assertEquals("market://details?id=com.example.airports", shadowOf(activity).getNextStartedActivity().getDataString());
	}

	@Test
	public void compressedJsonRequestReadsGzipAndPlainBodies() throws Exception {
		// Method 0 is Volley's GET. The listeners are null because parseNetworkResponse is called
		// directly and nothing is delivered.
		CompressedJsonRequest request = new CompressedJsonRequest(0, "http://schedule.example/", null, null);
		ByteArrayOutputStream zipped = new ByteArrayOutputStream();
		try (GZIPOutputStream gzip = new GZIPOutputStream(zipped)) {
			gzip.write("{\"x\": [1]}".getBytes("UTF-8"));
		}
		assertEquals(1, request.parseNetworkResponse(new NetworkResponse(zipped.toByteArray())).result.getJSONArray("x").length());
		assertEquals(2, request.parseNetworkResponse(new NetworkResponse("{\"x\": [1, 2]}".getBytes("UTF-8"))).result.getJSONArray("x").length());
		Response<?> notJson = request.parseNetworkResponse(new NetworkResponse("<html>".getBytes("UTF-8")));
		assertTrue(notJson.error instanceof ParseError);
		// An empty body counts as success with a null result, not as a ParseError.
		Response<?> empty = request.parseNetworkResponse(new NetworkResponse(new byte[0]));
		assertTrue(empty.isSuccess());
		assertNull(empty.result);
	}
}
