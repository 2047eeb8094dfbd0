// Small replacement of Appolica's interactive-info-window MapInfoWindowFragment: the map
// stand-in's view (SupportMapFragment's plain background) with a container for info windows above
// it, run by its InfoWindowManager, which also gets the map's clicks.
package com.appolica.interactiveinfowindow.fragment;

import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.appolica.interactiveinfowindow.InfoWindowManager;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;

public class MapInfoWindowFragment extends SupportMapFragment {
    private InfoWindowManager infoWindowManager;

    /** Needs the fragment to be attached. */
    public InfoWindowManager infoWindowManager() {
        if (infoWindowManager == null)
            infoWindowManager = new InfoWindowManager(getChildFragmentManager());
        return infoWindowManager;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout view = (FrameLayout) super.onCreateView(inflater, container, savedInstanceState);
        FrameLayout windowContainer = new FrameLayout(inflater.getContext());
        windowContainer.setId(View.generateViewId());
        windowContainer.setVisibility(View.GONE);
        view.addView(windowContainer, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM));
        final InfoWindowManager manager = infoWindowManager();
        manager.setContainer(windowContainer);
        getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                googleMap.setOnMapClickListener(manager);
            }
        });
        return view;
    }
}
