/*
 * Shared Robolectric setup for the app tests. start builds MainIntroActivity through its life
 * cycle with a fresh Picasso that records requested URIs, and closeApp tears it down after each
 * test. The helpers advance the paused main looper, draw frames and find tab fragments through the
 * tab bar.
 */
package com.dordafen.metro;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.View;

import com.dordafen.metro.hongkong.R;
import com.squareup.picasso.Picasso;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** Starts the app from its launcher activity, as a user does, and reaches into its tabs. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
	/**
	 * start sets this and closeApp uses it; it is null when a test never starts the app.
	 */
	protected ActivityController<MainIntroActivity> controller;
	protected MainIntroActivity activity;
	/** The pictures the app asked Picasso for, in order. */
	protected final List<Uri> pictures = new ArrayList<>();

	/** The intro was seen on an earlier start, so the app opens on the tabs. */
	protected MainIntroActivity startOnTabs() {
		// Stamping the intro as seen now keeps the app from opening on the intro page.
		MyApplication.prefsEditor.putLong("update_intro", System.currentTimeMillis()).commit();
		return start(null);
	}

	protected MainIntroActivity start(Intent intent) {
		// The flag is static, so a value left by an earlier test in the same JVM is cleared first.
		MainIntroActivity.introSeen = false;
		if (intent == null)
			intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		// Setting the class name makes any intent, including a plain VIEW link, start
		// MainIntroActivity directly.
		intent.setClassName(RuntimeEnvironment.getApplication(), MainIntroActivity.class.getName());
		// MyApplication sets Picasso's instance once a process; each test's app starts as a new process's.
		try {
			Field picasso = Picasso.class.getDeclaredField("singleton");
			picasso.setAccessible(true);
			// The transformer records each URI and returns the request unchanged, so pictures
			// lists every load in order.
			picasso.set(null, new Picasso.Builder(RuntimeEnvironment.getApplication()).requestTransformer(r -> {
				pictures.add(r.uri);
				return r;
			}).build());
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
		// setup runs create, start, post-create and resume and makes the activity visible. The 400
		// ms idle then runs what those steps posted.
		controller = Robolectric.buildActivity(MainIntroActivity.class, intent).setup();
		activity = controller.get();
		idleFor(400);
		return activity;
	}

	@After
	public void closeApp() {
		if (controller != null) controller.pause().stop().destroy();
		// Idling after destroy runs callbacks posted during teardown before the next test starts.
		idle();
	}

	protected static void idle() {
		// idle runs only tasks already due, while idleFor also moves the looper clock forward and
		// fires delayed tasks.
		shadowOf(Looper.getMainLooper()).idle();
	}

	protected static void idleFor(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	/**
	 * Draws the view's screen n times, step ms apart, as the phone's frames would: sliding panels
	 * and pagers settle only while they are drawn, and Robolectric draws nothing by itself.
	 */
	protected static void drawFrames(View view, int n, long step) {
		View screen = view.getRootView();
		// The bitmap matches the root view's size. With 60 frames 16 ms apart, the screen is drawn
		// for about a second.
		Canvas canvas = new Canvas(Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888));
		for (int i = 0; i < n; i++) {
			idleFor(step);
			screen.draw(canvas);
		}
	}

	protected TabBarFragment tabBar() {
		for (Fragment f : activity.getSupportFragmentManager().getFragments())
			if (f instanceof TabBarFragment) return (TabBarFragment) f;
		throw new AssertionError("no tab bar");
	}

	/** The fragment of tab 0 (scheme) to 4 (airport). */
	@SuppressWarnings("unchecked")
	protected <T extends Fragment> T tab(int position) {
		FragmentManager fm = tabBar().getChildFragmentManager();
		// FragmentPagerAdapter tags each page's fragment with the pager id and position, so this
		// finds created tab fragments and returns null for others.
		return (T) fm.findFragmentByTag("android:switcher:" + R.id.pager + ":" + position);
	}

	/** Taps the bottom navigation's item for the tab, as a user does. */
	protected <T extends Fragment> T selectTab(int position) {
		View navigation = tabBar().getView().findViewById(R.id.navigation);
		// The item ids are in tab order, so index 0 is scheme and 4 is airport, matching tab.
		int[] items = {R.id.navigation_scheme, R.id.navigation_map, R.id.navigation_info, R.id.navigation_ar, R.id.navigation_airport};
		navigation.findViewById(items[position]).performClick();
		idleFor(400);
		return tab(position);
	}
}
