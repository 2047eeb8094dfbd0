/*
 * Small replacement of TileView 2.x (com.qozix.tileview) written for this app; the library is not
 * served by any package registry. HotSpot: a tappable region in base map pixels, with a tag and a
 * tap listener.
 */
package com.qozix.tileview.hotspots;

import android.graphics.Region;

public class HotSpot extends Region {

    public interface HotSpotTapListener {
        void onHotSpotTap(HotSpot hotSpot, int x, int y);
    }

    private Object tag;
    HotSpotTapListener hotSpotTapListener;

    public void setTag(Object tag) {
        this.tag = tag;
    }

    public Object getTag() {
        return tag;
    }

    public void setHotSpotTapListener(HotSpotTapListener listener) {
        hotSpotTapListener = listener;
    }
}
