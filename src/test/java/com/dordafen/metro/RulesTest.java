/*
 * Checks MyApplication's helper rules (language-dependent lookup and subtitles, distance text,
 * per-key update timing, conversion to JSONArray) and that a Route built by RoutePlanner keeps
 * every field through toJsonString and fromJsonString, all inside the Robolectric application.
 */
package com.dordafen.metro;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules of MyApplication and Route that the jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
	/**
	 * The Robolectric application cast to MyApplication; the tests call its helpers directly.
	 */
	private final MyApplication app = (MyApplication) RuntimeEnvironment.getApplication();

	@Test
	public void localizedLookupFollowsUiLanguage() throws Exception {
		// A name comes either as a base key with an _en twin or as one object keyed by language;
		// the subtitle assertion below shows the _en text is not returned raw.
		JSONObject station = new JSONObject("{'station_name':'中環','station_name_en':'Central/|Hong|Kong',"
				+ "'line_name':{'en':'Island Line','zh':'港島綫'},'d_msg':{'en':'Closed'},'x':'X','x_en':'X'}");
		// With the default language the base key gives the native text, while the object form
		// gives its en entry.
		assertEquals("中環", app.getLocalizedString(station, "station_name"));
		assertEquals("Island Line", app.getLocalizedString(station, "line_name"));
		assertFalse(app.isNativeLanguage());
		assertEquals("Central/Hong Kong", app.getSubtitle(station, "station_name"));
		// x and x_en are equal, so no subtitle is given: one that repeats the name is empty.
		assertEquals("", app.getSubtitle(station, "x"));
		// commit() writes at once, so the next calls already see "zh".
		MyApplication.prefsEditor.putString("lang", "zh").commit();
		assertEquals("港島綫", app.getLocalizedString(station, "line_name"));
		// d_msg has no zh entry, so the lookup falls back to en.
		assertEquals("Closed", app.getLocalizedString(station, "d_msg"));
		assertTrue(app.isNativeLanguage());
		assertEquals("", app.getSubtitle(station, "station_name"));
	}

	@Test
	public void formatDistanceInMetresBelowAKilometre() {
		// Below 1000 the value is rounded to whole metres (850.4 gives 850 m); from exactly 1000
		// it is kilometres with one decimal, so 12345 gives 12.3 km.
		assertEquals("850 m", app.formatDistance(850.4));
		assertEquals("1.0 km", app.formatDistance(1000));
		assertEquals("12.3 km", app.formatDistance(12345));
	}

	@Test
	public void isUpdateDueOncePerIntervalAndKey() {
		long day = 24 * 3600 * 1000L;
		// The first call for a key is due and records the time, and a second one within the
		// interval is not; keys are separate, and an interval of 0 is always due.
		assertTrue(app.isUpdateDue("a", day));
		assertFalse(app.isUpdateDue("a", day));
		assertTrue(app.isUpdateDue("b", day));
		assertTrue(app.isUpdateDue("a", 0));
		// Moving the stored "update_a" time two days back makes "a" due again.
		MyApplication.prefsEditor.putLong("update_a", System.currentTimeMillis() - 2 * day).commit();
		assertTrue(app.isUpdateDue("a", day));
	}

	@Test
	public void toJsonArrayTakesArraysAndObjectValuesInOrder() throws Exception {
		JSONArray array = new JSONArray("[1,2]");
		assertSame(array, app.toJsonArray(array));
		// An array comes back as the same object; an object gives its values in the order written
		// (b, c, a), not sorted by key.
		assertEquals("[\"z\",{\"k\":1},\"a\"]", app.toJsonArray(new JSONObject("{'b':'z','c':{'k':1},'a':'a'}")).toString());
		try {
			app.toJsonArray("text");
			fail();
		} catch (JSONException expected) {
		}
	}

	/** The planner sets no key; an absent key comes back as "". */
	private static Object[] fields(Route r) {
		// The order matters because the arrays are compared element by element; from, to and route
		// are compared through toString.
		return new Object[]{r.from.toString(), r.to.toString(), r.rawRoute, r.path, r.route.toString(), r.rawRouteLabels,
				r.routeSet, r.diagramCount, r.diagramColor, r.diagramTotal, r.key == null ? "" : r.key, r.count, r.price, r.routeTime, r.time,
				r.transfers, r.distanceKm};
	}

	@Test
	public void plannedRouteSurvivesJsonRoundTrip() throws Exception {
		// computeRoute leaves its results in the static MyApplication.routes, and the first one is
		// checked.
		new RoutePlanner(app, "1", "20").computeRoute();
		Route planned = MyApplication.routes.get(0);
		// A route with transfers, more than two stops and a price makes the round trip cover
		// non-empty fields.
		assertTrue(planned.transfers > 0 && planned.path.size() > 2 && planned.price.length() > 0);
		Route restored = new Route();
		restored.fromJsonString(planned.toJsonString());
		assertArrayEquals(fields(planned), fields(restored));
	}
}
