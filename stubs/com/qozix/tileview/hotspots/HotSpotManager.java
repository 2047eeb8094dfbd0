/*
 * Small replacement of TileView 2.x (com.qozix.tileview) written for this app; the library is not
 * served by any package registry. HotSpotManager: the hot spots of a TileView, hit-tested in base
 * map pixels; the last added one wins.
 */
package com.qozix.tileview.hotspots;

import java.util.Iterator;
import java.util.LinkedList;

public class HotSpotManager {

    public LinkedList<HotSpot> hotSpots = new LinkedList<>();

    public void clear() {
        hotSpots.clear();
    }

    /**
     * Calls the tap listener of the last added hot spot that holds (x, y) and returns that hot
     * spot, or null when none does.
     */
    public HotSpot processHit(int x, int y) {
        // Only the spot's own listener runs here; TileView's manager also calls a listener set on
        // the TileView.
        Iterator<HotSpot> it = hotSpots.descendingIterator();
        while (it.hasNext()) {
            HotSpot hotSpot = it.next();
            if (hotSpot.contains(x, y)) {
                if (hotSpot.hotSpotTapListener != null) {
                    hotSpot.hotSpotTapListener.onHotSpotTap(hotSpot, x, y);
                }
                return hotSpot;
            }
        }
        return null;
    }
}
