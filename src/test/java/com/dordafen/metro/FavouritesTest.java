/*
 * Drives the intro, favourites, saved route and shared link flows from MainIntroActivity.
 * startOnLink marks the intro as seen so links open on the tabs. Because Robolectric starts no
 * second activity, openFavourites builds the favourites screen by hand and backFromFavourites
 * hands its result back. assertRouteShown checks both MyApplication's static route state and the
 * scheme tab's views.
 */
package com.dordafen.metro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.dordafen.metro.hongkong.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

/** Intro, favourites, saved state and deep links, from the launcher activity. */
public class FavouritesTest extends AppTestBase {
	private static final String SITE = "https://metroguides.info/hongkong";
	private static final long DAY = 24L * 60 * 60 * 1000;
	/**
	 * These keep the favourites activity and its opening intent between openFavourites and
	 * backFromFavourites.
	 */
	private ActivityController<MainFav> favs;
	private Intent favsRequest;

	@Test
	public void introFlipsTilesAndSwipeLandsOnTabsForGood() {
		start(null);
		DeactivatedViewPager pager = activity.findViewById(R.id.container);
		assertEquals(0, pager.getCurrentItem());
		View intro = activity.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.container + ":0").getView();
		for (int i = 0; i < 15; i++)
			assertTrue(((ImageView) intro.findViewById(id("img" + i))).getDrawable() != null);
		idleFor(1600);
		// After 1.6 s of looper time some tile has turned, so the flip animation is running.
		assertTrue(tileTurn(intro) != 0);
		// A swipe at mid-height moves the pager to page 1 and marks the intro as seen.
		swipe(pager, pager.getHeight() / 2);
		assertEquals(1, pager.getCurrentItem());
		assertTrue(MainIntroActivity.introSeen);
		float turn = tileTurn(intro);
		idleFor(3000);
		// The summed turn must stay the same over 3 s more, because the tiles stop flipping once
		// the intro is left.
		assertEquals(turn, tileTurn(intro), 0);
		restart();
		assertEquals(1, ((ViewPager) activity.findViewById(R.id.container)).getCurrentItem());
	}

	@Test
	public void introComesBackAfter60Days() {
		// An intro stamp 59 days old keeps the app on the tabs, while 61 days brings the intro
		// back.
		MyApplication.prefsEditor.putLong("update_intro", System.currentTimeMillis() - 59 * DAY).commit();
		assertEquals(1, ((ViewPager) start(null).findViewById(R.id.container)).getCurrentItem());
		MyApplication.prefsEditor.putLong("update_intro", System.currentTimeMillis() - 61 * DAY).commit();
		restart();
		assertEquals(0, ((ViewPager) activity.findViewById(R.id.container)).getCurrentItem());
	}

	@Test
	public void favouriteIsListedSwipedAndRestored() {
		// The link fragment names a tab and two station ids, here route 1 to 12 on the scheme tab.
		startOnLink("#scheme/1/12");
		MainFav list = openFavourites(((MainFragment) tab(0)).getView().findViewById(R.id.fav));
		// Opening favourites from the route saves it under the key 1-12-0 in the favs preference.
		assertTrue(MyApplication.prefs.getString("favs", "").contains("\"1-12-0\""));
		list.onBackPressed();
		backFromFavourites();
		// A second link arrives by newIntent, as to a running app. Opening favourites again saves
		// route 1 to 4 as well, giving two rows.
		controller.newIntent(link("#scheme/1/4"));
		idleFor(1000);
		RecyclerView rows = openFavourites(((MainFragment) tab(0)).getView().findViewById(R.id.fav)).findViewById(R.id.list);
		assertEquals(2, rows.getChildCount());
		assertEquals("上環 → 佐敦", ends(rows, 0));
		assertEquals("上環 → 灣仔", ends(rows, 1));
		// Swiping row 1 away removes its route from the preference.
		swipe(rows, rows.getChildAt(1).getTop() + 5);
		assertEquals(1, rows.getChildCount());
		assertFalse(MyApplication.prefs.getString("favs", "").contains("\"1-4-0\""));
		// Tapping the remaining row returns it as the result, and route 1 to 12 is shown again.
		rows.getChildAt(0).performClick();
		backFromFavourites();
		assertRouteShown("1", "12");
	}

	@Test
	public void mapFavButtonSavesShownRoute() {
		startOnLink("#map/1/12");
		openFavourites(((MapFragment) tab(1)).getView().findViewById(R.id.fav));
		assertTrue(MyApplication.favoritesJson.has("1-12-0"));
		assertTrue(MyApplication.prefs.getString("favs", "").contains("\"1-12-0\""));
	}

	@Test
	public void routePanelToggleAddsAndRemovesFavourite() {
		startOnLink("#scheme/1/12");
		View toggle = ((MainFragment) tab(0)).getView().findViewById(R.id.showFav);
		toggle.performClick();
		assertTrue(MyApplication.prefs.getString("favs", "").contains("\"1-12-0\""));
		// The toggle's tint differs between the saved and unsaved states; both colors are compared
		// as ints.
		assertEquals(-3155748, toggle.getBackgroundTintList().getDefaultColor());
		toggle.performClick();
		assertFalse(MyApplication.prefs.getString("favs", "").contains("\"1-12-0\""));
		assertEquals(-13682089, toggle.getBackgroundTintList().getDefaultColor());
	}

	@Test
	public void leavingSavesRouteAndNextStartShowsIt() {
		startOnLink("#scheme/1/12");
		((MainFragment) tab(0)).getView().findViewById(R.id.b1).performClick();
		idleFor(1000);
		controller.pause().stop().destroy();
		((MyApplication) RuntimeEnvironment.getApplication()).onCreate();
		startOnTabs();
		idleFor(1000);
		assertRouteShown("1", "12");
		assertEquals(1, MyApplication.lastIndex);
	}

	@Test
	public void mapLinkOnCreateShowsRouteOnMapTab() {
		startOnLink("#map/1/12");
		assertEquals(1, ((ViewPager) tabBar().getView().findViewById(R.id.pager)).getCurrentItem());
		assertRouteShown("1", "12");
	}

	@Test
	public void sharedSchemeLinkReopensRouteByNewIntent() {
		startOnLink("#scheme/1/4");
		MainFragment scheme = tab(0);
		scheme.shareButton.performClick();
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		String text = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
		String url = text.substring(text.indexOf("https://"));
		assertEquals(SITE + "#scheme/1/4", url);
		Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(url)).addCategory(Intent.CATEGORY_BROWSABLE);
		assertEquals(MainIntroActivity.class.getName(), activity.getPackageManager().resolveActivity(view, 0).activityInfo.name);
		// Cancelling the route and moving to the map tab means only the link can bring back tab 0
		// and route 1 to 4.
		scheme.cancelRouteButton.performClick();
		selectTab(1);
		controller.newIntent(view);
		idleFor(1000);
		assertEquals(0, ((ViewPager) tabBar().getView().findViewById(R.id.pager)).getCurrentItem());
		assertRouteShown("1", "4");
	}

	private Intent link(String fragment) {
		return new Intent(Intent.ACTION_VIEW, Uri.parse(SITE + fragment));
	}

	private void startOnLink(String fragment) {
		// This marks the intro as seen so the link opens on the tabs, and the extra second lets
		// the route load.
		MyApplication.prefsEditor.putLong("update_intro", System.currentTimeMillis()).commit();
		start(link(fragment));
		idleFor(1000);
	}

	/** Closes the app and starts it again from the launcher. */
	private void restart() {
		controller.pause().stop().destroy();
		start(null);
	}

	private MainFav openFavourites(View favButton) {
		favButton.performClick();
		// Robolectric only records the start, so the request code and target are checked. MainFav
		// is then built from the same intent while the main activity is paused and stopped, as
		// when covered.
		ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(111, started.requestCode);
		assertEquals(MainFav.class.getName(), started.intent.getComponent().getClassName());
		favsRequest = started.intent;
		controller.pause().stop();
		favs = Robolectric.buildActivity(MainFav.class, favsRequest).setup();
		idle();
		return favs.get();
	}

	/** MainFav has finished: the app comes back to the front and receives its result. */
	private void backFromFavourites() {
		// MainFav must have finished itself. Its result is delivered between restart and resume,
		// the order the system uses.
		ShadowActivity fav = shadowOf(favs.get());
		assertTrue(favs.get().isFinishing());
		controller.restart();
		shadowOf(activity).receiveResult(favsRequest, fav.getResultCode(), fav.getResultIntent());
		controller.resume();
		favs.pause().stop().destroy();
		idleFor(1000);
	}

	private void assertRouteShown(String from, String to) {
		assertEquals(from, MyApplication.fromStationId);
		assertEquals(to, MyApplication.toStationId);
		assertEquals(from, MyApplication.fromStationJson.optString("station_id"));
		assertEquals(to, MyApplication.toStationJson.optString("station_id"));
		Route shown = MyApplication.routes.get(MyApplication.lastIndex);
		assertTrue(shown.routeSet.contains(from) && shown.routeSet.contains(to));
		MainFragment scheme = tab(0);
		assertEquals(View.VISIBLE, scheme.fromMarker.getVisibility());
		assertEquals(View.VISIBLE, scheme.toMarker.getVisibility());
		assertEquals(View.VISIBLE, scheme.shareButton.getVisibility());
		// A nonzero height means the route panel has been laid out.
		assertTrue(scheme.getView().findViewById(R.id.slide_down_view).getHeight() > 0);
	}

	private String ends(RecyclerView rows, int i) {
		return ((TextView) rows.getChildAt(i).findViewById(R.id.fav_ends)).getText().toString();
	}

	private int id(String name) {
		// Ids are resolved by name at run time, giving 0 when none exists.
		return activity.getResources().getIdentifier(name, "id", activity.getPackageName());
	}

	private float tileTurn(View intro) {
		float turn = 0;
		// This sums the absolute Y rotations of limg0 to limg14, which is 0 only when every tile
		// lies flat.
		for (int i = 0; i < 15; i++) turn += Math.abs(intro.findViewById(id("limg" + i)).getRotationY());
		return turn;
	}

	/** A finger drags right to left across the view; the screen then draws its frames. */
	private void swipe(View view, float y) {
		long t = SystemClock.uptimeMillis();
		int w = view.getWidth();
		// The swipe is a DOWN at 90% of the width, eight moves 10 ms apart stepping 10% left to
		// 10%, and an UP at 90 ms. 60 frames 16 ms apart then let the pager or row settle.
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, w * 0.9f, y, 0));
		for (int i = 1; i <= 8; i++)
			view.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, w * (0.9f - 0.1f * i), y, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 90, MotionEvent.ACTION_UP, w * 0.1f, y, 0));
		drawFrames(view, 60, 16);
		idleFor(1000);
	}
}
