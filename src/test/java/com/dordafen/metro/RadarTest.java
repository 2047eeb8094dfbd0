/*
 * Tests the AR tab, RadarFragment, with Robolectric shadows standing in for the back camera, the
 * sensor manager and the location manager. A test either opens the tab itself or calls
 * openGranted, which adds sensors, grants both permissions, opens tab 3, sets the camera's view
 * angle to 60 degrees and simulates a location. Readings are then fed through sense, and face
 * builds the rotation vector for a given magnetic heading. The test instance subscribes to the
 * default EventBus before each test and records each MessageEvent's text in events, and it
 * unsubscribes afterwards. Because the fragment times its frames and the radar hold with the real
 * clock, sense and hold also sleep for real.
 */
package com.dordafen.metro;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.hardware.Camera;
import android.hardware.GeomagneticField;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.dordafen.metro.hongkong.R;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/** The AR tab, with Robolectric playing the phone's camera, sensors and location. */
public class RadarTest extends AppTestBase {
	/**
	 * METRES_PER_DEGREE turns metres into degrees of latitude: 1000 m south is 1000 / 111195,
	 * about 0.009 degrees.
	 */
	static final double CENTRAL_LAT = 22.2819, CENTRAL_LNG = 114.1581, METRES_PER_DEGREE = 111195;
	final List<String> events = new ArrayList<>();
	/**
	 * Sensors are kept in the order they were added; sense picks one by index, so index 0 is the
	 * first type passed to addSensors.
	 */
	final List<Sensor> sensors = new ArrayList<>();
	RadarFragment radar;

	@Subscribe
	public void onMessageEvent(MessageEvent event) {
		events.add(event.message);
	}

	@Before
	public void backCamera() {
		Camera.CameraInfo back = new Camera.CameraInfo();
		back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
		// A back-facing camera at id 0 is registered before every test so the tab has a camera to
		// open.
		ShadowCamera.addCameraInfo(0, back);
		EventBus.getDefault().register(this);
	}

	@After
	public void unregister() {
		EventBus.getDefault().unregister(this);
	}

	ShadowSensorManager sensorManager() {
		return shadowOf((SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE));
	}

	void addSensors(int... types) {
		for (int type : types) {
			sensors.add(ShadowSensor.newInstance(type));
			// Each sensor is registered with the shadow manager right after it is stored, so list
			// index and registration stay in step.
			sensorManager().addSensor(sensors.get(sensors.size() - 1));
		}
	}

	LocationManager locations() {
		return (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
	}

	/** Opens the AR tab on a phone with these sensors, both permissions granted, standing at lat, lng. */
	void openGranted(double lat, double lng, int... sensorTypes) {
		addSensors(sensorTypes);
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.CAMERA);
		startOnTabs();
		radar = selectTab(3);
		// The 60-degree horizontal view angle is what the arc sweep and the bubble positions in
		// the tests below are measured against.
		Camera.Parameters parameters = radar.cameraView.camera.getParameters();
		parameters.set("horizontal-view-angle", "60");
		radar.cameraView.camera.setParameters(parameters);
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(lat);
		here.setLongitude(lng);
		here.setTime(System.currentTimeMillis());
		here.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		shadowOf(locations()).simulateLocation(here);
		idleFor(100);
	}

	void sense(int sensor, float... values) {
		// The event is stamped with elapsed realtime; idling then the real wait let both posted
		// work and real-clock frame timing catch up.
		sensorManager().sendSensorEventToListeners(SensorEventBuilder.newBuilder(sensors.get(sensor), values).setTimestamp(SystemClock.elapsedRealtimeNanos()).build());
		idleFor(100);
		realWait(20);
	}

	/** The phone held upright, its camera facing the magnetic heading (a rotation vector). */
	void face(double heading) {
		// h is half the heading and c = sqrt(0.5) is the half-angle term of the 90-degree tilt
		// that stands the phone upright: heading 0 gives (0.707, 0, 0, 0.707), heading 90 gives
		// (0.5, -0.5, -0.5, 0.5), passed as x, y, z, w.
		double h = Math.toRadians(heading) / 2, c = Math.sqrt(0.5);
		sense(0, (float) (c * Math.cos(h)), (float) (-c * Math.sin(h)), (float) (-c * Math.sin(h)), (float) (c * Math.cos(h)));
	}

	static double declination() {
		// The expected bearings add the magnetic declination at Central for the current time,
		// because face sets a magnetic heading while the radar reports true north.
		return new GeomagneticField((float) CENTRAL_LAT, (float) CENTRAL_LNG, 0, System.currentTimeMillis()).getDeclination();
	}

	CalloutView marker(String stationId) {
		// A bubble's tag holds its station id.
		for (CalloutView marker : radar.markers)
			if (marker.bubble.getTag().equals(stationId)) return marker;
		throw new AssertionError("no bubble for " + stationId);
	}

	String text(int id) {
		TextView view = radar.getView().findViewById(id);
		// A view that is not visible reads as "", so "" in the tests means the text is not shown.
		return view.getVisibility() == View.VISIBLE ? view.getText().toString() : "";
	}

	/** The permission dialog closes: the activity gets the answer, as it comes from the system, and resumes. */
	void answer(PermissionsRequest request) {
		// The results are read from the permissions the app holds right now, so whatever was
		// granted before answer becomes the answer.
		int[] results = new int[request.requestedPermissions.length];
		for (int i = 0; i < results.length; i++)
			results[i] = activity.checkSelfPermission(request.requestedPermissions[i]);
		// The activity is paused, receives the result under the request-permissions key and is
		// resumed, the way the system dialog closes.
		controller.pause();
		shadowOf(activity).internalCallDispatchActivityResult("@android:requestPermissions:", request.requestCode, Activity.RESULT_OK,
				new Intent().putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", request.requestedPermissions)
						.putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results));
		controller.resume();
	}

	/** The app times the radar's frames and the hold with the real clock. */
	static void realWait(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			throw new AssertionError(e);
		}
	}

	@Test
	public void openingTheTabStartsCompassAsksPermissionsThenGpsAndCamera() {
		// Only the rotation vector is present, and no permission is granted yet.
		addSensors(Sensor.TYPE_ROTATION_VECTOR);
		startOnTabs();
		radar = selectTab(3);
		assertTrue(sensorManager().hasListener(radar.orientationSensor, sensors.get(0)));
		PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
		// The first request asks for both permissions with request code 3, and there is no camera
		// view before the camera is granted.
		assertEquals(3, request.requestCode);
		assertEquals(2, request.requestedPermissions.length);
		assertNull(radar.cameraView);

		// the location granted, the camera refused: asked again for the camera alone after 30 s
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		answer(request);
		idleFor(30000);
		// The second request comes when the tab resumes after the 30 s wait has passed.
		controller.pause().resume();
		request = shadowOf(activity).getLastRequestedPermission();
		assertEquals(2, request.requestCode);
		assertArrayEquals(new String[]{Manifest.permission.CAMERA}, request.requestedPermissions);

		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
		answer(request);
		idleFor(400);
		// Only the permission events are kept for the check.
		events.removeIf(event -> !event.contains("Permission"));
		assertEquals(List.of("locationPermission.1", "cameraPermission.1"), events);
		assertTrue(shadowOf(locations()).getLocationUpdateListeners(LocationManager.GPS_PROVIDER).contains(radar));
		Camera camera = radar.cameraView.camera;
		assertEquals(0, ShadowCamera.getLastOpenedCameraId());
		// The shadow surface holder does not call back by itself, so surfaceCreated is called by
		// hand to start the preview.
		for (SurfaceHolder.Callback callback : shadowOf(radar.cameraView).getFakeSurfaceHolder().getCallbacks())
			callback.surfaceCreated(radar.cameraView.getHolder());
		assertTrue(shadowOf(camera).isPreviewing());

		// Leaving the tab must release the camera and remove both the sensor listener and the
		// location listener.
		selectTab(0);
		assertTrue(shadowOf(camera).isReleased());
		assertFalse(sensorManager().hasListener(radar.orientationSensor));
		assertFalse(shadowOf(locations()).getLocationUpdateListeners().contains(radar));
	}

	@Test
	public void compassTurnsTheRadarToTrueNorthSmoothed() {
		openGranted(CENTRAL_LAT, CENTRAL_LNG, Sensor.TYPE_ROTATION_VECTOR);
		face(90);
		// The first reading is taken as it is, with the declination added.
		assertEquals(90 + declination(), radar.bearing, 0.5);
		face(130);
		// A turn from 90 to 130 reads 110: each new heading moves the bearing halfway toward it.
		assertEquals(110 + declination(), radar.bearing, 0.5);
		// a turn under 10 degrees is not reported
		face(104);
		// 104 is 6 degrees from 110, so the bearing stays at 110.
		assertEquals(110 + declination(), radar.bearing, 0.5);
	}

	@Test
	public void withoutRotationSensorTheCompassReadsGravityAndMagneticField() {
		openGranted(CENTRAL_LAT, CENTRAL_LNG, Sensor.TYPE_ACCELEROMETER, Sensor.TYPE_MAGNETIC_FIELD);
		// upright, facing east: gravity along the phone's y, the field north (the phone's -x) and down
		sense(0, 0, 9.81f, 0);
		sense(1, -30, -20, 0);
		// Facing east gives a true bearing of 90 plus the declination.
		assertEquals(90 + declination(), radar.bearing, 0.5);
	}

	@Test
	public void phoneWithoutCompassSaysArIsNotSupported() {
		// With no sensor types there is no compass at all.
		openGranted(CENTRAL_LAT, CENTRAL_LNG);
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.ar_not_supported), text(R.id.notInRange));
	}

	@Test
	public void bubblesPlacedByBearingAndDistanceAndDrawnOnTheRadar() {
		// Stands 1000 m south of Central and faces true north, since a magnetic heading of 360
		// minus the declination is true north.
		openGranted(CENTRAL_LAT - 1000 / METRES_PER_DEGREE, CENTRAL_LNG, Sensor.TYPE_ROTATION_VECTOR);
		face(360 - declination());
		SeekBar range = radar.getView().findViewById(R.id.distanceChange);
		// Progress 30 shows as a range of 3.0 km.
		range.setProgress(30);
		idleFor(100);
		assertEquals("3.0 km", text(R.id.km));
		assertEquals("", text(R.id.notInRange));
		// 29 stations, 22 places: one bubble each, 6 within 3 km
		assertEquals(22, radar.markers.size());
		int shown = 0;
		for (CalloutView marker : radar.markers) shown += marker.getVisibility() == View.VISIBLE ? 1 : 0;
		assertEquals(6, shown);
		CalloutView central = marker("2"), sheungWan = marker("1");
		// Central lies straight ahead, so its bubble's centre must sit at the screen's horizontal
		// middle within 1 px.
		assertEquals("996 m", central.kmView.getText().toString());
		assertEquals(radar.screenWidth / 2, central.layoutParams.leftMargin + central.bubble.getWidth() / 2, 1);
		assertTrue(sheungWan.layoutParams.leftMargin < central.layoutParams.leftMargin);
		assertTrue(sheungWan.layoutParams.topMargin < central.layoutParams.topMargin);
		ViewGroup layer = radar.getView().findViewById(R.id.markers);
		// Station 3's bubble is the layer's last child, so it is drawn on top of the others.
		assertSame(marker("3"), layer.getChildAt(layer.getChildCount() - 1));

		List<float[]> dots = new ArrayList<>();
		float[] arc = new float[2];
		// The anonymous Canvas records circle centres and the arc's angles instead of drawing
		// them.
		radar.radar.draw(new Canvas() {
			@Override
			public void drawCircle(float x, float y, float r, Paint paint) {
				dots.add(new float[]{x, y});
			}

			@Override
			public void drawArc(RectF oval, float start, float sweep, boolean useCenter, Paint paint) {
				arc[0] = start;
				arc[1] = sweep;
			}
		});
		// The arc start plus 90 plus 30 must be a multiple of 360, so it starts at -120 and sweeps
		// 60 degrees to -60, centred on -90, straight up in canvas angles.
		assertEquals(0, Math.IEEEremainder(arc[0] + 90 + 30, 360), 0.5);
		assertEquals(60, arc[1], 0.1);
		// Six circles for the stations in range and one more.
		assertEquals(1 + 6, dots.size());
		float half = radar.radar.getWidth() / 2f;
		// Central's dot lies straight above the centre at 996 / 3000 of the radius: on a 300 px
		// radar half is 150 and the dot sits at y = 150 - 49.8 = 100.2.
		assertTrue(dots.stream().anyMatch(d -> Math.abs(d[0] - half) < 0.5 && Math.abs(d[1] - (half - half * 996 / 3000)) < 0.5));
	}

	@Test
	public void tappingABubbleOpensTheStationOnTheScheme() {
		openGranted(CENTRAL_LAT - 1000 / METRES_PER_DEGREE, CENTRAL_LNG, Sensor.TYPE_ROTATION_VECTOR);
		face(0);
		Camera camera = radar.cameraView.camera;
		// Tapping Central's bubble must post showScheme and open.2, switch the pager to the scheme
		// tab and release the camera.
		marker("2").bubble.performClick();
		idleFor(400);
		assertTrue(events.containsAll(List.of("showScheme", "open.2")));
		assertEquals(0, ((ViewPager) tabBar().getView().findViewById(R.id.pager)).getCurrentItem());
		assertTrue(shadowOf(camera).isReleased());
	}

	@Test
	public void holdingTheRadarOverThreeSecondsTogglesTheDebugPosition() {
		// 12 km south of the nearest station
		openGranted(22.2776 - 12000 / METRES_PER_DEGREE, 114.1731, Sensor.TYPE_ROTATION_VECTOR);
		String notInRange = RuntimeEnvironment.getApplication().getString(R.string.not_in_range);
		assertEquals(notInRange, text(R.id.notInRange));
		// A 500 ms hold is too short, so the not-in-range text stays.
		hold(500);
		assertEquals(notInRange, text(R.id.notInRange));
		// A hold past 3 s toggles the debug position: a toast, no range message, and station 1 at
		// 0 m.
		hold(3100);
		assertEquals("Debug location", ShadowToast.getTextOfLatestToast());
		assertEquals("", text(R.id.notInRange));
		assertEquals("0 m", marker("1").kmView.getText().toString());
	}

	void hold(long millis) {
		long t = SystemClock.uptimeMillis();
		// Down and up share the down time t and the up is stamped t + millis, with a real sleep
		// between them because the hold is timed by the real clock.
		radar.radar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 20, 20, 0));
		realWait(millis);
		radar.radar.dispatchTouchEvent(MotionEvent.obtain(t, t + millis, MotionEvent.ACTION_UP, 20, 20, 0));
		idleFor(100);
	}
}
