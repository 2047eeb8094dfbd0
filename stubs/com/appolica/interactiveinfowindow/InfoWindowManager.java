// Small replacement of Appolica's interactive-info-window InfoWindowManager: shows one window's
// fragment at a time in the container above the map (MapInfoWindowFragment's), horizontally
// centred with its bottom offsetY pixels above the map's centre, and tells the WindowShowListener.
// A map click hides the shown window, then reaches the listener given to setOnMapClickListener.
package com.appolica.interactiveinfowindow;

import android.support.v4.app.FragmentManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;

public class InfoWindowManager implements GoogleMap.OnMapClickListener {

    public interface WindowShowListener {
        void onWindowShowStarted(InfoWindow infoWindow);

        void onWindowShown(InfoWindow infoWindow);

        void onWindowHideStarted(InfoWindow infoWindow);

        void onWindowHidden(InfoWindow infoWindow);
    }

    private final FragmentManager fragmentManager;
    private ViewGroup container;
    private InfoWindow currentWindow;
    private WindowShowListener showListener;
    private GoogleMap.OnMapClickListener mapClickListener;
    // The stand-in map has no fling gestures; the setting is only kept.
    private boolean hideOnFling;

    /** fragmentManager: the one that owns the container's window fragments. */
    public InfoWindowManager(FragmentManager fragmentManager) {
        this.fragmentManager = fragmentManager;
    }

    /** Replacement only: the FrameLayout child, with an id, that windows are shown in. */
    public void setContainer(ViewGroup container) {
        this.container = container;
    }

    /** Shows window, first hiding another one that is shown. */
    public void show(InfoWindow window, boolean animated) {
        if (currentWindow != null && currentWindow != window)
            hide(currentWindow, false);
        currentWindow = window;
        if (showListener != null)
            showListener.onWindowShowStarted(window);
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) container.getLayoutParams();
        params.bottomMargin = ((View) container.getParent()).getHeight() / 2 + window.getMarkerSpec().getOffsetY();
        container.setLayoutParams(params);
        fragmentManager.beginTransaction().replace(container.getId(), window.getWindowFragment()).commitNowAllowingStateLoss();
        container.setVisibility(View.VISIBLE);
        if (showListener != null)
            showListener.onWindowShown(window);
    }

    /** Hides window if it is the one shown; else does nothing. */
    public void hide(InfoWindow window, boolean animated) {
        if (window == null || window != currentWindow)
            return;
        if (showListener != null)
            showListener.onWindowHideStarted(window);
        fragmentManager.beginTransaction().remove(window.getWindowFragment()).commitNowAllowingStateLoss();
        container.setVisibility(View.GONE);
        currentWindow = null;
        if (showListener != null)
            showListener.onWindowHidden(window);
    }

    public void setHideOnFling(boolean hideOnFling) {
        this.hideOnFling = hideOnFling;
    }

    public void setWindowShowListener(WindowShowListener listener) {
        showListener = listener;
    }

    public void setOnMapClickListener(GoogleMap.OnMapClickListener listener) {
        mapClickListener = listener;
    }

    @Override
    public void onMapClick(LatLng point) {
        hide(currentWindow, true);
        if (mapClickListener != null)
            mapClickListener.onMapClick(point);
    }
}
