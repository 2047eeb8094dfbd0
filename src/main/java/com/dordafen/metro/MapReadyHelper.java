/*
 * Delays a caller's map setup until both the asynchronous GoogleMap has been delivered and the map
 * fragment's view has a non-zero size. waitForLayout starts both waits. onMapReady and
 * onGlobalLayout each record their event and call notifyIfReady, so whichever arrives second hands
 * the map to the callback.
 */
package com.dordafen.metro;

import android.annotation.SuppressLint;
import android.os.Build;
import android.view.View;
import android.view.ViewTreeObserver;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;

public class MapReadyHelper implements ViewTreeObserver.OnGlobalLayoutListener,
		OnMapReadyCallback {

	public interface MapReadyListener {
		void onMapReady(GoogleMap googleMap);
	}

	private GoogleMap googleMap;
	private SupportMapFragment mapFragment = null;
	private View mapContainer = null;
	private MapReadyListener callback = null;
	private boolean layoutReady, mapReady;

	public MapReadyHelper(SupportMapFragment mapFragment,
			MapReadyListener callback) {
		// With no fragment, nothing is registered and the callback is never called.
		if (mapFragment == null) {
			return;
		}
		this.mapFragment = mapFragment;
		mapContainer = mapFragment.getView();
		this.callback = callback;
		layoutReady = false;
		mapReady = false;
		googleMap = null;
		waitForLayout();
	}

	private void waitForLayout() {
		// A view that already has a size counts as laid out; otherwise the helper waits for the
		// next layout pass.
		if (mapContainer.getWidth() == 0 || mapContainer.getHeight() == 0) {
			mapContainer.getViewTreeObserver().addOnGlobalLayoutListener(this);
		} else {
			layoutReady = true;
		}
		mapFragment.getMapAsync(this);
	}

	private void notifyIfReady() {
		if (layoutReady && mapReady) {
			callback.onMapReady(googleMap);
		}
	}

	@Override
	public void onMapReady(GoogleMap googleMap) {
		this.googleMap = googleMap;
		mapReady = true;
		notifyIfReady();
	}

	@SuppressWarnings("deprecation")
	@SuppressLint("NewApi")
	@Override
	public void onGlobalLayout() {
		// The listener is removed on the first pass, using the older method name below API 16.
		if (Build.VERSION.SDK_INT < 16) {
			mapContainer.getViewTreeObserver().removeGlobalOnLayoutListener(
					this);
		} else {
			mapContainer.getViewTreeObserver().removeOnGlobalLayoutListener(
					this);
		}
		layoutReady = true;
		notifyIfReady();
	}

}
