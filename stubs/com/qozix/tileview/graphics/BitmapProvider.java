/*
 * Small replacement of TileView 2.x (com.qozix.tileview) written for this app; the library is not
 * served by any package registry. BitmapProvider: loads the image of one tile. TileView calls it
 * off the UI thread; a null result leaves the tile empty.
 */
package com.qozix.tileview.graphics;

import android.content.Context;
import android.graphics.Bitmap;

import com.qozix.tileview.tiles.Tile;

public interface BitmapProvider {
    Bitmap getBitmap(Tile tile, Context context);
}
