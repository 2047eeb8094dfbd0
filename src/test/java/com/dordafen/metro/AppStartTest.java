/*
 * Checks the launch path end to end. The package manager must resolve the launcher intent to
 * exactly one activity, MainIntroActivity, under MyApplication. The started activity must open on
 * the intro page and show the five-tab bar once moved to page 1.
 */
package com.dordafen.metro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.support.design.widget.BottomNavigationView;
import android.view.Menu;

import com.dordafen.metro.hongkong.R;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/** The start: the manifest's launcher activity is resolved, built through its life cycle and shown. */
public class AppStartTest extends AppTestBase {

	@Test
	public void launcherShowsIntroThenTabBar() {
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(RuntimeEnvironment.getApplication().getPackageName());
		List<ResolveInfo> found = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(launch, 0);
		// A second launcher entry, or none, fails here before anything starts.
		assertEquals(1, found.size());
		assertEquals(MainIntroActivity.class.getName(), found.get(0).activityInfo.name);
		assertTrue(RuntimeEnvironment.getApplication() instanceof MyApplication);

		start(launch);
		DeactivatedViewPager pager = activity.findViewById(R.id.container);
		assertEquals(0, pager.getCurrentItem());
		System.out.println("First screen: the intro");
		// Jumping straight to page 1 without smooth scrolling skips the intro's swipe, and idle
		// runs the work this posts.
		pager.setCurrentItem(1, false);
		idle();
		BottomNavigationView navigation = activity.findViewById(R.id.navigation);
		Menu menu = navigation.getMenu();
		StringBuilder tabs = new StringBuilder();
		// Titles are gathered only for the printed summary; only the count is asserted.
		for (int i = 0; i < menu.size(); i++) tabs.append(i > 0 ? ", " : "").append(menu.getItem(i).getTitle());
		assertEquals(5, menu.size());
		System.out.println("Once the intro is seen: the tab bar with its five tabs (" + tabs + "), "
				+ menu.findItem(navigation.getSelectedItemId()).getTitle() + " shown");
	}
}
