/*
 * Builds single-flight JSON records, binds them through FlightAdapter the way a RecyclerView
 * would, and reads the bound row's TextViews to check the status wording and colour, the arrival
 * fields and the search filter. flight() assembles a record, row() makes a fresh adapter for it
 * and binds position 1, and Row looks the views up by id. The filter test instead keeps one
 * adapter across several applyFilter calls, so each count reflects only the latest query.
 */
package com.dordafen.metro;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.graphics.Color;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.dordafen.metro.hongkong.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** FlightAdapter's rules: status texts and colours, delays, the row's fields and the search filter. */
@RunWith(RobolectricTestRunner.class)
public class FlightAdapterTest {
	/**
	 * RED is the colour expected for cancelled, not-operational and delayed flights, PLAIN for
	 * every other status; both are compared with getCurrentTextColor, so they must be exact ARGB
	 * ints.
	 */
	static final int RED = Color.RED, PLAIN = Color.parseColor("#2f3a57");
	final Context context = RuntimeEnvironment.getApplication();

	/**
	 * Every record is airline CX, flight 7, so rows read "CX 7"; airport names are the code plus "
	 * City" (HKG gives "HKG City"), which lets the filter test search names as well as codes.
	 */
	static JSONObject flight(String status, int delay, String from, String to, String... codeshares) throws Exception {
		JSONObject time = new JSONObject("{\"ScheduledTime\": {\"@attributes\": {\"Time\": \"6:05 PM\", \"Time24\": \"18:05\"}}}");
		// Arrival is a copy parsed from the departure time's text, so a test can change the
		// arrival time without also changing the departure.
		return new JSONObject().put("StatusCode", status).put("DelayAmount", delay).put("AirlineCode", "CX").put("FlightNumber", "7")
				.put("Departure_Airport", from).put("Departure_Airport_name", from + " City")
				.put("Arrival_Airport", to).put("Arrival_Airport_name", to + " City").put("codeshare", new JSONArray(codeshares))
				.put("Departure", time).put("Arrival", new JSONObject(time.toString()));
	}

	/** The flight's row as the list binds it. */
	Row row(JSONObject flight, boolean arrivals) {
		// Flights start at position 1: the filter test shows the item count is always the number
		// of matching flights plus one.
		FlightAdapter adapter = new FlightAdapter(context, new JSONArray().put(flight), arrivals);
		RecyclerView.ViewHolder holder = adapter.createViewHolder(new FrameLayout(context), adapter.getItemViewType(1));
		// bindViewHolder goes through RecyclerView.Adapter's public binding path rather than
		// calling onBindViewHolder directly.
		adapter.bindViewHolder(holder, 1);
		return new Row(holder);
	}

	static class Row {
		final RecyclerView.ViewHolder holder;
		Row(RecyclerView.ViewHolder holder) { this.holder = holder; }
		TextView text(int id) { return holder.itemView.findViewById(id); }
		String status() { return text(R.id.status).getText().toString(); }
		int colour() { return text(R.id.status).getCurrentTextColor(); }
	}

	/**
	 * Every status is checked on a departure row from HKG to LHR; the assertion message is status
	 * plus delay, such as "S12", so a failing table entry can be identified. The flight number
	 * must take the same colour as the status.
	 */
	void assertStatus(String status, int delay, String text, int colour) throws Exception {
		Row row = row(flight(status, delay, "HKG", "LHR"), false);
		assertEquals(status + delay, text, row.status());
		assertEquals(status + delay, colour, row.colour());
		assertEquals(colour, row.text(R.id.flight).getCurrentTextColor());
	}

	@Test
	public void statusCodesGiveTextAndColour() throws Exception {
		// Codes are case-sensitive: "a" reads Landed, "d" Departed and "c" Check-in, while their
		// capitals mean other things; "X" has no entry of its own and falls back to Scheduled.
		String[][] codes = {{"C", "Cancelled"}, {"N", "Not operational"}, {"L", "Landed"}, {"a", "Landed"}, {"R", "Redirected"},
				{"D", "Diverted"}, {"d", "Departed"}, {"A", "En route"}, {"S", "Scheduled"}, {"U", "Unknown"}, {"c", "Check-in"},
				{"b", "Boarding"}, {"X", "Scheduled"}};
		// With no delay, only the C and N codes are red.
		for (String[] code : codes)
			assertStatus(code[0], 0, code[1], code[0].matches("[CN]") ? RED : PLAIN);
	}

	@Test
	public void delaysOverFiveMinutesShowInRed() throws Exception {
		// A delay over five minutes replaces Scheduled or En route with "Delayed n min", keeps
		// Landed with its minutes, and turns the text red; exactly 5 minutes stays plain, and a
		// cancelled flight keeps its text whatever the delay.
		assertStatus("S", 12, "Delayed 12 min", RED);
		assertStatus("A", 25, "Delayed 25 min", RED);
		assertStatus("a", 7, "Landed 7 min", RED);
		assertStatus("S", 5, "Scheduled", PLAIN);
		assertStatus("C", 30, "Cancelled", RED);
	}

	@Test
	public void arrivalRowsReadTheArrivalAndShowDashesForMissingTerminalAndGate() throws Exception {
		// Forcing the 12-hour clock makes the row show the "Time" attribute ("9:40 AM") instead of
		// "Time24".
		Settings.System.putString(context.getContentResolver(), Settings.System.TIME_12_24, "12");
		JSONObject arrival = flight("S", 0, "NRT", "HKG");
		// The arrival time differs from the departure's, so the expected value proves arrival rows
		// read the Arrival block; the gate is present but empty.
		arrival.getJSONObject("Arrival").put("ScheduledTime", new JSONObject("{\"@attributes\": {\"Time\": \"9:40 AM\", \"Time24\": \"09:40\"}}"))
				.put("Gate", new JSONObject("{\"@attributes\": {\"Value\": \"\"}}"));
		// A terminal is set only on the departure, so the arrival row showing "-" proves it reads
		// the arrival's terminal.
		arrival.getJSONObject("Departure").put("Terminal", new JSONObject("{\"@attributes\": {\"Value\": \"2\"}}"));
		Row row = row(arrival, true);
		assertEquals("9:40 AM", row.text(R.id.time).getText().toString());
		// Arrival rows name the city the flight comes from.
		assertEquals("NRT City", row.text(R.id.city).getText().toString());
		assertEquals("CX 7", row.text(R.id.flight).getText().toString());
		assertEquals("-", row.text(R.id.term).getText().toString());
		assertEquals("-", row.text(R.id.gate).getText().toString());
	}

	@Test
	public void filterMatchesAirportCodesNamesAndCodeshares() throws Exception {
		JSONArray flights = new JSONArray().put(flight("S", 0, "HKG", "LHR", "BA5001")).put(flight("S", 0, "NRT", "HKG"))
				.put(flight("S", 0, "HKG", "SIN", "SQ5002", "UA7"));
		FlightAdapter adapter = new FlightAdapter(context, flights, false);
		// Each pair is a query and its expected number of matches. Lowercase queries match
		// uppercase data, "" and "hkg" match all three (HKG is the origin or destination of each),
		// "sin city" matches an airport name, "ua7" a second codeshare and "ba50" part of BA5001.
		String[][] cases = {{"", "3"}, {"lhr", "1"}, {"nrt", "1"}, {"hkg", "3"}, {"sin city", "1"}, {"ua7", "1"}, {"ba50", "1"}, {"xyz", "0"}};
		for (String[] c : cases) {
			adapter.applyFilter(c[0]);
			assertEquals(c[0], Integer.parseInt(c[1]) + 1, adapter.getItemCount());
		}
		// The "sq" filter is still active when the list is replaced: both copies of the third
		// flight match SQ5002, so the count is 2 + 1 = 3, which shows setFlights reapplies the
		// filter and counts duplicates.
		adapter.applyFilter("sq");
		adapter.setFlights(new JSONArray().put(flights.get(2)).put(flights.get(2)), false);
		assertEquals(3, adapter.getItemCount());
	}
}
