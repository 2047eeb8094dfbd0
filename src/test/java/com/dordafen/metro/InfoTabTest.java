/*
 * Runs the Info tab (tab 2) from the launcher through AppTestBase, clicking its buttons and
 * checking the intents, dialogs, popups, preferences and drawn pixels that result. openInfo must
 * run first because it stores the tab's view in info, which click reads; click and answer idle the
 * main looper after each click so the posted work finishes before anything is asserted. Where a
 * button starts another activity, the test builds that activity from the captured intent and
 * checks its content. The tests that read pixels run in native graphics mode so views really draw.
 */
package com.dordafen.metro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.dordafen.metro.hongkong.R;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.qozix.tileview.TileView;
import com.qozix.tileview.hotspots.HotSpot;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

/** The Info tab's jobs, from the launcher as a user runs them. */
public class InfoTabTest extends AppTestBase {

	/**
	 * Root view of the Info tab, set by openInfo and read by click.
	 */
	private View info;

	private void openInfo() {
		startOnTabs();
		selectTab(2);
		info = tab(2).getView();
	}

	private void click(int id) {
		info.findViewById(id).performClick();
		idle();
	}

	/**
	 * The shadow hands each started intent back only once, so consecutive calls walk through the
	 * started activities in order and give null when none are left.
	 */
	private Intent started() {
		return shadowOf(activity).getNextStartedActivity();
	}

	/**
	 * Cast to the support-library AlertDialog; a dialog of any other type would fail here with a
	 * ClassCastException.
	 */
	private static AlertDialog dialog() {
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	/**
	 * which is one of the DialogInterface.BUTTON_ constants.
	 */
	private static void answer(int which) {
		dialog().getButton(which).performClick();
		idle();
	}

	/**
	 * Depth-first concatenation of visible TextViews, each followed by "|", so a list of English
	 * and 中文 gives "English|中文|". Only a TextView's own visibility is checked; the children of a
	 * hidden ViewGroup are still walked.
	 */
	private static String texts(View v) {
		if (v instanceof TextView) return v.getVisibility() == View.VISIBLE ? ((TextView) v).getText() + "|" : "";
		StringBuilder b = new StringBuilder();
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) b.append(texts(((ViewGroup) v).getChildAt(i)));
		return b.toString();
	}

	/**
	 * Presses at (x, y), moves dx to the side in ten 10 ms steps and lifts at 110 ms; with dx of 0
	 * it acts as a tap on that point. The one-second idle lets the resulting page change or tap
	 * finish.
	 */
	private static void swipe(View v, float x, float y, float dx) {
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		for (int i = 1; i <= 10; i++)
			v.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, x + dx * i / 10, y, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 110, MotionEvent.ACTION_UP, x + dx, y, 0));
		idleFor(1000);
	}

	/** Draws the view as its parent does (scroll applied) and reads one pixel. */
	private static int pixel(View v, int x, int y) {
		// The parent draws the child at its position and with the parent's scroll applied, which
		// v.draw alone would not; the requested point is then offset by v's left and top. The
		// parent must already be laid out with a non-zero size, or createBitmap throws.
		View parent = (View) v.getParent();
		Bitmap shot = Bitmap.createBitmap(parent.getWidth(), parent.getHeight(), Bitmap.Config.ARGB_8888);
		parent.draw(new Canvas(shot));
		return shot.getPixel(v.getLeft() + x, v.getTop() + y);
	}

	@Test
	public void infoButtonsShowTheirTextsAsHtmlWithTitles() throws Exception {
		openInfo();
		// The three arrays line up by index: the fare button shows key text3 titled "Fares",
		// ticketing text2, and lines text1.
		int[] buttons = {R.id.fare_button, R.id.ticketing_button, R.id.lines_button};
		String[] keys = {"text3", "text2", "text1"};
		String[] titles = {"Fares", "Ticketing", "Lines"};
		for (int i = 0; i < 3; i++) {
			click(buttons[i]);
			MainInfoText text = Robolectric.buildActivity(MainInfoText.class, started()).setup().get();
			assertEquals(titles[i], text.getTitle().toString());
			String markup = MyApplication.metroData.getJSONObject("metro_texts").getJSONObject(keys[i]).getString("en");
			String html = shadowOf((WebView) text.findViewById(R.id.web)).getLastLoadDataWithBaseURL().data;
			// The WebView gets exactly MainInfoText.toHtml of the English markup, and the
			// conversion must produce bold spans and leave no "[s:" tag behind.
			assertEquals(text.toHtml(markup), html);
			assertTrue(html.contains("<span style='font-weight:bold;'>") && !html.contains("[s:"));
		}
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void galleryPagesThroughImagesWithUnderline() throws Exception {
		stubserver.StubServers.start();
		openInfo();
		ViewPager gallery = info.findViewById(R.id.galleryPager);
		View underline = info.findViewById(R.id.indicators);
		assertEquals(MyApplication.metroData.optJSONArray("img_info").length(), gallery.getAdapter().getCount());
		// The first entry of imageInfo has pos 1, so the images were put in pos order rather than
		// data order.
		assertEquals(1, MainInfoFragment.imageInfo.optJSONObject(0).optInt("pos"));
		// The underline is read in thirds, one per picture; before any swipe only the first third
		// is drawn.
		int third = underline.getWidth() / 3;
		assertNotEquals(0, pixel(underline, third / 2, 1));
		// Dragging 250 px to the left from x 300 moves to page 1, which clears the first third of
		// the underline and draws the second.
		swipe(gallery, 300, 50, -250);
		assertEquals(1, gallery.getCurrentItem());
		assertEquals(0, pixel(underline, third / 2, 1));
		assertNotEquals(0, pixel(underline, third + third / 2, 1));
		// Images load asynchronously, so the test waits until three pages hold decoded bitmaps
		// before checking one's width.
		AirportTest.waitFor(() -> gallery.getChildCount() == 3 && IntStream.range(0, 3).allMatch(i ->
				((ImageView) gallery.getChildAt(i).findViewById(R.id.img)).getDrawable() instanceof BitmapDrawable));
		assertEquals(666, ((BitmapDrawable) ((ImageView) gallery.getChildAt(2).findViewById(R.id.img)).getDrawable()).getBitmap().getWidth());
		// from the unsorted data, the pages show the pictures in pos order
		assertEquals("[hongkong_1.jpg, hongkong_2.jpg, hongkong_3.jpg]", pictures.stream().map(Uri::getLastPathSegment).collect(Collectors.toList()).toString());
	}

	@Test
	public void contactOpensEmailChooserWithDeviceReport() {
		openInfo();
		click(R.id.contact_button);
		Intent chooser = started();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SENDTO, mail.getAction());
		assertEquals("mailto", mail.getData().getScheme());
		String report = mail.getStringExtra(Intent.EXTRA_TEXT);
		assertTrue(report.contains("APP Package Name: " + activity.getPackageName()));
		assertTrue(report.contains("APP Version Name: 1.0") && report.contains("APP Version Code: 1"));
	}

	@Test
	public void rateShowsDialogThatOpensStoreOnYes() {
		openInfo();
		click(R.id.rate_button);
		assertTrue(dialog().isShowing());
		answer(DialogInterface.BUTTON_POSITIVE);
		assertEquals("market://details?id=" + activity.getPackageName(), started().getDataString());
	}

	@Test
	public void privacyPolicyPopupShowsPageAndGoesBack() {
		openInfo();
		click(R.id.policy_button);
		// The looper is advanced 1.1 s past the click before the latest popup window is looked up.
		idleFor(1100);
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertTrue(popup.isShowing());
		View page = popup.getContentView();
		assertEquals("https://metroguide.example/privacypolicy?appdsg", shadowOf((WebView) page.findViewById(R.id.web)).getLastLoadedUrl());
		// The page's back button is expected to dismiss the whole popup, not just navigate inside
		// the WebView.
		page.findViewById(R.id.back).performClick();
		assertFalse(popup.isShowing());
	}

	@Test
	@Config(qualifiers = "de-rDE")
	public void consentAskedInEuropeStoredAndCarriedByAds() {
		startOnTabs();
		assertTrue(dialog().isShowing());
		answer(DialogInterface.BUTTON_NEGATIVE);
		assertEquals(999, MyApplication.prefs.getInt("GDPR", 0));
		// The first activity is torn down and a new one started; with the answer stored, no new
		// consent prompt may be showing.
		controller.pause().stop().destroy();
		openInfo();
		assertFalse(dialog().isShowing());
		AdView ad = (AdView) ((ViewGroup) tab(0).getView().findViewById(R.id.botGReklam)).getChildAt(0);
		// The saved answer reaches the ads: the banner on tab 0 carries npa "1" in its AdMob
		// extras.
		assertEquals("1", ad.getLastAdRequest().getNetworkExtrasBundle(AdMobAdapter.class).getString("npa"));
		assertEquals(View.VISIBLE, info.findViewById(R.id.gdpr).getVisibility());
		// In Europe the Info tab offers the consent section again, and a positive answer there
		// replaces the stored value with 1.
		click(R.id.gdpr_button);
		answer(DialogInterface.BUTTON_POSITIVE);
		assertEquals(1, MyApplication.prefs.getInt("GDPR", 0));
	}

	@Test
	public void consentNotAskedOutsideEuropeAndGdprSectionHidden() {
		openInfo();
		assertNull(ShadowDialog.getLatestDialog());
		assertFalse(MyApplication.prefs.getBoolean("GDPREU", true));
		assertEquals(View.GONE, info.findViewById(R.id.gdpr).getVisibility());
	}

	@Test
	public void languageChoiceRestartsAppInChinese() throws Exception {
		openInfo();
		click(R.id.settings_button);
		// The language list offers two entries; choosing index 1 stores "zh", finishes the
		// activity and starts a relaunch intent, which the test then runs itself.
		assertEquals("English|中文|", texts(dialog().getListView()));
		shadowOf(dialog().getListView()).performItemClick(1);
		idle();
		assertEquals("zh", MyApplication.prefs.getString("lang", ""));
		assertTrue(activity.isFinishing());
		Intent relaunch = started();
		controller.pause().stop().destroy();
		start(relaunch);
		assertTrue(texts(tabBar().getView().findViewById(R.id.navigation)).contains("資訊"));
		// a station tapped on the scheme shows its line in Chinese and no English name
		MainFragment scheme = tab(0);
		TileView map = scheme.tileView;
		// Finds a hotspot whose centre is on screen: its map bounds times the scale, minus the
		// scroll, give view coordinates, and off-screen spots are skipped. Element 2 of the spot's
		// int[] tag is the station id. The first visible station is tapped and checked, and the
		// test then returns; the loop only throws if no station is in view.
		for (HotSpot spot : map.getHotSpotManager().hotSpots) {
			Rect r = spot.getBounds();
			float x = r.exactCenterX() * map.getScale() - map.getScrollX(), y = r.exactCenterY() * map.getScale() - map.getScrollY();
			if (x < 0 || y < 0 || x >= map.getWidth() || y >= map.getHeight()) continue;
			swipe(map, x, y, 0);
			JSONObject metro = MyApplication.metroData.getJSONObject("metro");
			JSONObject station = metro.getJSONObject("stations").getJSONObject("" + ((int[]) spot.getTag())[2]);
			assertEquals(metro.getJSONObject("lines").getJSONObject(station.getString("line_id")).getJSONObject("line_name").getString("zh"),
					scheme.botLineName.getText().toString());
			// The station name is compared with the plain station_name field, not a per-language
			// one, so the tab keeps no separate English name.
			assertEquals(station.getString("station_name"), scheme.botStationName.getText().toString());
			return;
		}
		throw new AssertionError("no station in view");
	}

	@Test
	public void longPressOnSettingsReloadsDataAndScheme() {
		openInfo();
		JSONObject before = MyApplication.metroData;
		// The hotspot list is cleared by hand so the long press has to rebuild it; afterwards
		// metroData must be a new object, the list must be back to its old size, and no dialog may
		// appear.
		List<HotSpot> spots = ((MainFragment) tab(0)).tileView.getHotSpotManager().hotSpots;
		int count = spots.size();
		spots.clear();
		info.findViewById(R.id.settings_button).performLongClick();
		idle();
		assertNotSame(before, MyApplication.metroData);
		assertEquals(count, spots.size());
		assertNull(ShadowDialog.getLatestDialog());
	}

	@Test
	public void downloadOfflineMapAsksThenShowsMapPromptAndAd() {
		// The next rewarded-ad load is made to fill, so the Map tab's ad is loaded before the
		// download is asked for. Accepting switches the pager to the Map tab, shows the offline
		// prompt and leaves the ad no longer loaded.
		RewardedVideoAd.setFillNextLoad(true);
		openInfo();
		MapFragment map = tab(1);
		assertTrue(map.rewardedAd.isLoaded());
		click(R.id.downloadofflinemap_button);
		answer(DialogInterface.BUTTON_POSITIVE);
		idleFor(500);
		assertEquals(1, ((ViewPager) tabBar().getView().findViewById(R.id.pager)).getCurrentItem());
		assertEquals(View.VISIBLE, map.offlinePromptLayout.getVisibility());
		assertFalse(map.rewardedAd.isLoaded());
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void discoverMoreShowsWorldMapMarkersAndStoreLinks() throws Exception {
		openInfo();
		click(R.id.discovermore_button);
		DiscovermoreActivity discover = Robolectric.buildActivity(DiscovermoreActivity.class, started()).setup().get();
		TileView map = discover.tileView;
		// Fifty rounds of 20 ms sleep plus idle let the tile threads decode tiles and post them
		// back to the main thread before a pixel is read.
		for (int i = 0; i < 50; i++) {
			Thread.sleep(20);
			idle();
		}
		// the tile under the centre, from assets (level 0.25 at this scale: column 2, row 1)
		int tile = BitmapFactory.decodeStream(discover.getAssets().open("tiles/worldmap/250/2_1.png")).getPixel(0, 0);
		assertEquals(tile, pixel(map, map.getWidth() / 2, map.getHeight() / 2));
		JSONArray entries = MyApplication.metroData.getJSONArray("map");
		// Only entries with positive x and y get a marker, and the marker count must match.
		int placed = 0;
		for (int i = 0; i < entries.length(); i++)
			if (entries.getJSONObject(i).getInt("x") > 0 && entries.getJSONObject(i).getInt("y") > 0) placed++;
		ViewGroup markers = map.getMarkerLayout();
		assertEquals(placed, markers.getChildCount());
		// Child 3 of the marker layout is the New York entry in the data's order; tapping its
		// centre, offset by the scroll, opens a callout as the first child of the TileView's last
		// child.
		View newYork = markers.getChildAt(3);
		swipe(map, newYork.getLeft() + newYork.getWidth() / 2f - map.getScrollX(), newYork.getTop() + newYork.getHeight() / 2f - map.getScrollY(), 0);
		CalloutView callout = (CalloutView) ((ViewGroup) map.getChildAt(map.getChildCount() - 1)).getChildAt(0);
		assertTrue(texts(callout).startsWith("New York|New York Subway guide|"));
		// no store app: the web listing
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		ComponentName browser = new ComponentName("web", "Browser");
		shadowOf(discover.getPackageManager()).addActivityIfNotPresent(browser);
		IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
		web.addDataScheme("https");
		web.addCategory(Intent.CATEGORY_DEFAULT);
		shadowOf(discover.getPackageManager()).addIntentFilterForActivity(browser, web);
		callout.viaButton.performClick();
		assertEquals("https://play.google.com/store/apps/details?id=com.dordafen.metro.newyork", shadowOf(discover).getNextStartedActivity().getDataString());
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(false);
		callout.viaButton.performClick();
		assertEquals("market://details?id=com.dordafen.metro.newyork", shadowOf(discover).getNextStartedActivity().getDataString());
	}
}
