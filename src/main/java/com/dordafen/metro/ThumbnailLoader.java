/*
 * Fetches one map tile over HTTP for the tile view. The tile's data string is formatted with its
 * column and row into a URL, and the response body is decoded into a bitmap. Every failure yields
 * null, so the tile is left blank.
 */
package com.dordafen.metro;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.qozix.tileview.graphics.BitmapProvider;
import com.qozix.tileview.tiles.Tile;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

/**
 * Tile provider for remote tile sets: the detail level's data is a URL pattern taking the tile's
 * column and row. A tile that cannot be fetched stays empty.
 */
public class ThumbnailLoader implements BitmapProvider {

    @Override
    public Bitmap getBitmap(Tile tile, Context context) {
        HttpURLConnection connection = null;
        try {
            // Locale.US keeps the digits ASCII whatever the device locale. A pattern ending in
            // %d_%d.png turns column 3, row 5 into 3_5.png.
            String url = String.format(Locale.US, (String) tile.getData(), tile.getColumn(), tile.getRow());
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(15000);
            // Only a 200 response is decoded. Any other status returns null without reading the
            // body.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            try (InputStream in = connection.getInputStream()) {
                // BitmapFactory returns null when the bytes are not an image, so a bad body also
                // leaves the tile empty.
                return BitmapFactory.decodeStream(in);
            }
        } catch (Exception e) {
            Log.w("ThumbnailLoader", "tile not loaded: " + e);
            return null;
        } finally {
            // This runs on every path, including the early returns, so the connection is always
            // released.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
