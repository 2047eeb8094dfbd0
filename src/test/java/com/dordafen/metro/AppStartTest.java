package com.dordafen.metro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.support.design.widget.BottomNavigationView;
import android.view.Menu;

import com.dordafen.metro.hongkong.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.List;

/** The start: the manifest's launcher activity is resolved, built through its life cycle and shown. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

	@Test
	public void launcherShowsIntroThenTabBar() {
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(RuntimeEnvironment.getApplication().getPackageName());
		List<ResolveInfo> found = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(launch, 0);
		assertEquals(1, found.size());
		assertEquals(MainIntroActivity.class.getName(), found.get(0).activityInfo.name);
		assertTrue(RuntimeEnvironment.getApplication() instanceof MyApplication);

		ActivityController<MainIntroActivity> controller = Robolectric.buildActivity(MainIntroActivity.class,
				launch.setClassName(RuntimeEnvironment.getApplication(), found.get(0).activityInfo.name)).setup();
		shadowOf(Looper.getMainLooper()).idle();
		MainIntroActivity activity = controller.get();
		DeactivatedViewPager pager = activity.findViewById(R.id.container);
		System.out.println("First screen: page " + pager.getCurrentItem() + " of " + pager.getAdapter().getCount());
		pager.setCurrentItem(1, false);
		shadowOf(Looper.getMainLooper()).idle();
		BottomNavigationView navigation = activity.findViewById(R.id.navigation);
		Menu menu = navigation.getMenu();
		StringBuilder tabs = new StringBuilder();
		for (int i = 0; i < menu.size(); i++) tabs.append(i > 0 ? ", " : "").append(menu.getItem(i).getTitle());
		System.out.println("Tab bar: " + tabs);
		assertEquals(5, menu.size());
	}
}
