/*
 * Small replacement of TileView 2.x (com.qozix.tileview) written for this app; the library is not
 * served by any package registry. BitmapProviderAssets: the default provider. The tile's data is a
 * pattern such as "tiles/worldmap/1000/%d_%d.png", filled with column and row, read from assets.
 */
package com.qozix.tileview.graphics;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.qozix.tileview.tiles.Tile;

import java.io.IOException;
import java.io.InputStream;

public class BitmapProviderAssets implements BitmapProvider {

    @Override
    public Bitmap getBitmap(Tile tile, Context context) {
        // Non-String data throws ClassCastException here; TileView's provider checks the type and
        // returns null.
        String path = String.format((String) tile.getData(), tile.getColumn(), tile.getRow());
        try (InputStream in = context.getAssets().open(path)) {
            return BitmapFactory.decodeStream(in);
        } catch (IOException e) {
            // no such tile: it stays empty
            return null;
        }
    }
}
