/*
 * Runs RoutePlanner directly on the shipped data and reads what computeRoute leaves in
 * MyApplication: the routes list, each with path, time, transfers, rows and price, and lastIndex.
 * plan turns every route into a "path time transfers" string, where -1 in a path marks a transfer.
 * transferRows, towardRows and fare all read the first route left by the latest plan call, so each
 * must run right after the plan it describes.
 */
package com.dordafen.metro;

import static org.junit.Assert.assertEquals;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** RoutePlanner's rules on the shipped data: transfers, alternatives, fares, no route. */
@RunWith(RobolectricTestRunner.class)
public class RoutePlannerTest {

	/** Plans and describes each route as "path time transfers", e.g. "[1, 2, -1, 9] 630 1". */
	private static List<String> plan(String from, String to) {
		// computeRoute returns nothing here; its results are read from the static
		// MyApplication.routes.
		new RoutePlanner(RuntimeEnvironment.getApplication(), from, to).computeRoute();
		List<String> routes = new ArrayList<>();
		for (Route r : MyApplication.routes)
			routes.add(r.path + " " + r.routeTime + " " + r.transfers);
		return routes;
	}

	/** The transfer rows of the first route, as "time line". */
	private static List<String> transferRows() {
		List<String> rows = new ArrayList<>();
		// Only transfer rows carry transfer_time; each is reported with the line it leads to.
		for (JSONObject row : MyApplication.routes.get(0).route)
			if (row.has("transfer_time")) rows.add(row.optString("transfer_time") + " " + row.optString("line_name"));
		return rows;
	}

	@Test
	public void transfersAndTheirTime() {
		// A ride along one line has no -1 in its path, no transfers and no transfer rows.
		assertEquals("[[1, 2, 3, 4] 360 0]", plan("1", "4").toString());
		assertEquals(0, transferRows().size());
		assertEquals("[1, 2, 3, -1, 10, 11, 12] 630 1", plan("1", "12").get(0));
		assertEquals("[2 min Tsuen Wan Line]", transferRows().toString());
		// From 22 to 1 the one transfer takes 7 min and leads onto the Island Line.
		assertEquals("[[22, 21, -1, 2, 1] 780 1]", plan("22", "1").toString());
		assertEquals("[7 min Island Line]", transferRows().toString());
		// trains pass the closed Fortress Hill
		assertEquals("[[8, 7, 6, 5, 4, 3, 2, 1] 780 0]", plan("8", "1").toString());
	}

	/** The "toward" rows of the first route. */
	private static List<String> towardRows() {
		List<String> rows = new ArrayList<>();
		for (JSONObject row : MyApplication.routes.get(0).route)
			if (row.optString("station_name").startsWith("Toward")) rows.add(row.optString("station_name"));
		return rows;
	}

	@Test
	public void throughRunningOntoTheBranchIsNoTransferAndShowsToward() {
		// Tseung Kwan O (27) runs on to its branch platform (28, nocross) at no cost
		assertEquals("[[24, 25, 26, 27, 28, 29] 690 0]", plan("24", "29").toString());
		assertEquals("[Toward LOHAS Park]", towardRows().toString());
		assertEquals("[[29, 28, 27, 26, 25, 24] 690 0]", plan("29", "24").toString());
		assertEquals("[Toward North Point]", towardRows().toString());
		// after a real transfer the toward row follows the transfer row
		assertEquals("[[1, 2, 3, 4, 5, 6, 7, 8, -1, 23, 24, 25, 26, 27, 28, 29] 1770 1]", plan("1", "29").toString());
		assertEquals("[3 min Tseung Kwan O Line]", transferRows().toString());
		assertEquals("[Toward LOHAS Park]", towardRows().toString());
		// A trip that stays short of the branch gets no toward row.
		plan("24", "27");
		assertEquals(0, towardRows().size());
	}

	@Test
	public void alternativesInOrderOfTime() {
		// The two 1-to-12 routes come sorted by time, 630 before 750, and lastIndex 0 selects the
		// first.
		assertEquals("[[1, 2, 3, -1, 10, 11, 12] 630 1, [1, 2, -1, 9, 10, 11, 12] 750 1]", plan("1", "12").toString());
		assertEquals(0, MyApplication.lastIndex);
		// Routes with equal times, 1140 and 1140, are both kept, ahead of the two at 1260.
		assertEquals("[[20, 19, 18, 17, -1, 14, 13, 12, 11, 10, -1, 3, 2, 1] 1140 2, [20, 19, 18, -1, 15, 14, 13, 12, 11, 10, -1, 3, 2, 1] 1140 2, "
				+ "[20, 19, 18, 17, -1, 14, 13, 12, 11, 10, 9, -1, 2, 1] 1260 2, [20, 19, 18, -1, 15, 14, 13, 12, 11, 10, 9, -1, 2, 1] 1260 2]",
				plan("20", "1").toString());
	}

	private static String fare(String from, String to) {
		plan(from, to);
		return MyApplication.routes.get(0).price;
	}

	@Test
	public void faresByZoneAndDistance() {
		// Fares are printed with two decimals and the currency after them.
		assertEquals("5.20 HKD", fare("1", "2"));
		assertEquals("6.10 HKD", fare("1", "4"));
		assertEquals("8.60 HKD", fare("8", "1"));
		assertEquals("7.30 HKD", fare("11", "20"));
		assertEquals("10.90 HKD", fare("21", "22"));
		assertEquals("12.60 HKD", fare("1", "12"));
		assertEquals("14.20 HKD", fare("1", "20"));
	}

	@Test
	public void noRouteForUnknownStationOrSameInterchange() {
		plan("1", "12");
		// Planning 1 to 12 first shows that an unknown station 99 still leaves an empty list and
		// lastIndex -1, not the earlier routes.
		assertEquals("[]", plan("1", "99").toString());
		assertEquals(-1, MyApplication.lastIndex);
		// Stations 2 and 9 give no route either.
		assertEquals("[]", plan("2", "9").toString());
		assertEquals(-1, MyApplication.lastIndex);
	}
}
