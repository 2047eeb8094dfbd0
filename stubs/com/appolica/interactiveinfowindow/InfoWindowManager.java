// Small replacement of Appolica's interactive-info-window InfoWindowManager: shows one window's
// fragment at a time in the container above the map (MapInfoWindowFragment's), horizontally
// centred with its bottom offsetY pixels above the map's centre (lower where it would not fit),
// placed again when the map's height changes, and tells the WindowShowListener.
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
        // The map's height changes when a panel opens or closes over it: the shown window is placed again.
        ((View) container.getParent()).addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                if (bottom - top != oldBottom - oldTop)
                    v.post(new Runnable() {
                        @Override
                        public void run() {
                            if (currentWindow != null)
                                place();
                        }
                    });
            }
        });
    }

    /** Above the map's centre by the marker's offset, lower where the window would not fit in the map. */
    private void place() {
        // Unlike the library, which places the window at the marker's projected screen point
        // shifted by both offsets, this stub ignores the window's position and offsetX and uses
        // the map's centre.
        View map = (View) container.getParent();
        container.measure(View.MeasureSpec.makeMeasureSpec(map.getWidth(), View.MeasureSpec.AT_MOST),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) container.getLayoutParams();
        params.bottomMargin = Math.max(0, Math.min(map.getHeight() / 2 + currentWindow.getMarkerSpec().getOffsetY(),
                map.getHeight() - container.getMeasuredHeight()));
        container.setLayoutParams(params);
    }

    /** Shows window, first hiding another one that is shown. */
    public void show(InfoWindow window, boolean animated) {
        if (currentWindow != null && currentWindow != window)
            hide(currentWindow, false);
        currentWindow = window;
        if (showListener != null)
            showListener.onWindowShowStarted(window);
        fragmentManager.beginTransaction().replace(container.getId(), window.getWindowFragment()).commitNowAllowingStateLoss();
        container.setVisibility(View.VISIBLE);
        place();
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
