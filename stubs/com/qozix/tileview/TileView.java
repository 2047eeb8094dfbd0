/*
 * Small replacement of TileView 2.x (com.qozix.tileview) written for this app; the library is not
 * served by any package registry. TileView: a ZoomPanLayout that draws image tiles of the detail
 * level fitting the scale, holds views that scale with the map (addScalingViewGroup), markers and
 * callouts pinned to map points, and hot spots answering taps. Map coordinates are base pixels.
 */
package com.qozix.tileview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.qozix.tileview.graphics.BitmapProvider;
import com.qozix.tileview.graphics.BitmapProviderAssets;
import com.qozix.tileview.hotspots.HotSpot;
import com.qozix.tileview.hotspots.HotSpotManager;
import com.qozix.tileview.markers.MarkerLayout;
import com.qozix.tileview.tiles.Tile;
import com.qozix.tileview.widgets.ZoomPanLayout;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public class TileView extends ZoomPanLayout {

    /**
     * Fixed for every level; TileView 2.x's addDetailLevel can also take a tile width and height.
     */
    private static final int TILE_SIZE = 256;
    private static final int LOADER_THREADS = 3;
    // above this many cached tiles in a level, the ones out of view are dropped
    private static final int MAX_CACHED_TILES = 64;

    private final List<DetailLevel> detailLevels = new ArrayList<>();
    private final List<ViewGroup> scalingGroups = new ArrayList<>();
    private final MarkerLayout markerLayout;
    private final MarkerLayout calloutLayout;
    private final HotSpotManager hotSpotManager = new HotSpotManager();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Paint tilePaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final RectF tileRect = new RectF();
    private BitmapProvider bitmapProvider = new BitmapProviderAssets();
    private ExecutorService executor;
    private boolean shouldRenderWhilePanning;
    private float markerAnchorX = -0.5f;
    private float markerAnchorY = -1f;

    // read by the loader threads: the level shown and its tiles in view (replaced, never changed)
    private volatile DetailLevel currentLevel;
    private volatile Set<Long> visibleTiles = Collections.emptySet();

    /** One tile set; tiles and pending are used on the UI thread only. */
    private static class DetailLevel {
        final float scale;
        final Object data;
        final Map<Long, Bitmap> tiles = new HashMap<>();
        final Set<Long> pending = new HashSet<>();

        DetailLevel(float scale, Object data) {
            this.scale = scale;
            this.data = data;
        }
    }

    public TileView(Context context) {
        super(context);
        markerLayout = new MarkerLayout(context);
        calloutLayout = new MarkerLayout(context);
        addView(markerLayout);
        addView(calloutLayout);
    }

    /**
     * Adds a tile set for the given scale. Its tiles are 256 x 256 pixels of the map drawn at that
     * scale; data is handed to the bitmap provider with each tile.
     */
    public void addDetailLevel(float scale, Object data) {
        detailLevels.add(new DetailLevel(scale, data));
        Collections.sort(detailLevels, new Comparator<DetailLevel>() {
            @Override
            public int compare(DetailLevel a, DetailLevel b) {
                return Float.compare(a.scale, b.scale);
            }
        });
        updateTiles();
    }

    public void setBitmapProvider(BitmapProvider bitmapProvider) {
        this.bitmapProvider = bitmapProvider;
        for (DetailLevel level : detailLevels) {
            level.tiles.clear();
        }
        updateTiles();
    }

    /** When false, no new tiles are loaded during a drag or fling, only after it ends. */
    public void setShouldRenderWhilePanning(boolean shouldRender) {
        shouldRenderWhilePanning = shouldRender;
        updateTiles();
    }

    /** Default anchors of markers and callouts, as fractions of the view's width and height. */
    public void setMarkerAnchorPoints(Float anchorX, Float anchorY) {
        markerAnchorX = anchorX;
        markerAnchorY = anchorY;
    }

    public View addMarker(View view, double x, double y, Float anchorX, Float anchorY) {
        return markerLayout.addMarker(view, x, y, anchorX != null ? anchorX : markerAnchorX,
                anchorY != null ? anchorY : markerAnchorY);
    }

    /** Like addMarker, in a layer above the markers. */
    public View addCallout(View view, double x, double y, Float anchorX, Float anchorY) {
        return calloutLayout.addMarker(view, x, y, anchorX != null ? anchorX : markerAnchorX,
                anchorY != null ? anchorY : markerAnchorY);
    }

    public void removeCallout(View view) {
        calloutLayout.removeView(view);
    }

    public MarkerLayout getMarkerLayout() {
        return markerLayout;
    }

    public HotSpot addHotSpot(HotSpot hotSpot) {
        hotSpotManager.hotSpots.add(hotSpot);
        return hotSpot;
    }

    public HotSpotManager getHotSpotManager() {
        return hotSpotManager;
    }

    /**
     * The group is laid out at the map's base size and drawn at the map's scale, below markers and
     * callouts, so its children are placed in map coordinates.
     */
    public void addScalingViewGroup(ViewGroup group) {
        group.setPivotX(0);
        group.setPivotY(0);
        group.setScaleX(getScale());
        group.setScaleY(getScale());
        scalingGroups.add(group);
        addView(group, indexOfChild(markerLayout));
    }

    public void scrollToAndCenter(double x, double y) {
        centerOn(x, y);
    }

    public void slideToAndCenter(double x, double y) {
        slideTo(x, y, getScale());
    }

    public void slideToAndCenterWithScale(double x, double y, float scale) {
        slideTo(x, y, scale);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int overlayWidth = Math.max(getScaledWidth(), getMeasuredWidth());
        int overlayHeight = Math.max(getScaledHeight(), getMeasuredHeight());
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child instanceof MarkerLayout) {
                child.measure(exactly(overlayWidth), exactly(overlayHeight));
            } else {
                child.measure(exactly(getBaseWidth()), exactly(getBaseHeight()));
            }
        }
    }

    private static int exactly(int size) {
        return MeasureSpec.makeMeasureSpec(size, MeasureSpec.EXACTLY);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        for (ViewGroup group : scalingGroups) {
            group.layout(0, 0, group.getMeasuredWidth(), group.getMeasuredHeight());
        }
        layoutMarkers();
        updateTiles();
    }

    /** The marker layers cover the scaled map (at least the view); markers follow the scale. */
    private void layoutMarkers() {
        int width = Math.max(getScaledWidth(), getWidth());
        int height = Math.max(getScaledHeight(), getHeight());
        for (MarkerLayout layout : new MarkerLayout[]{markerLayout, calloutLayout}) {
            layout.forceLayout();
            layout.measure(exactly(width), exactly(height));
            layout.layout(0, 0, width, height);
        }
    }

    @Override
    protected void onScaleChanged(float scale) {
        for (ViewGroup group : scalingGroups) {
            group.setScaleX(scale);
            group.setScaleY(scale);
        }
        layoutMarkers();
        updateTiles();
        invalidate();
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        updateTiles();
    }

    @Override
    protected void onPanComplete() {
        updateTiles();
    }

    /** A tap goes to the marker under it and to the hot spot under it, in map coordinates. */
    @Override
    protected void onTap(int x, int y) {
        int scaledX = getScrollX() + x;
        int scaledY = getScrollY() + y;
        markerLayout.processHit(scaledX, scaledY);
        hotSpotManager.processHit((int) (scaledX / getScale()), (int) (scaledY / getScale()));
    }

    /** The level of the smallest scale at or above the current scale, else the largest level. */
    private DetailLevel chooseLevel() {
        DetailLevel best = null;
        for (DetailLevel level : detailLevels) {
            best = level;
            if (level.scale >= getScale()) {
                break;
            }
        }
        return best;
    }

    private static long key(int column, int row) {
        return ((long) column << 32) | (row & 0xffffffffL);
    }

    /** Works out the tiles in view and starts loading those not cached. */
    private void updateTiles() {
        DetailLevel level = chooseLevel();
        if (level == null || getWidth() == 0 || getHeight() == 0 || getBaseWidth() == 0 || getBaseHeight() == 0) {
            return;
        }
        if (isPanning() && !shouldRenderWhilePanning) {
            return;
        }
        // level pixels per view pixel
        float ratio = level.scale / getScale();
        int lastColumn = (int) Math.ceil(getBaseWidth() * level.scale / TILE_SIZE) - 1;
        int lastRow = (int) Math.ceil(getBaseHeight() * level.scale / TILE_SIZE) - 1;
        int fromColumn = Math.max(0, (int) (getScrollX() * ratio / TILE_SIZE));
        int toColumn = Math.min(lastColumn, (int) ((getScrollX() + getWidth()) * ratio / TILE_SIZE));
        int fromRow = Math.max(0, (int) (getScrollY() * ratio / TILE_SIZE));
        int toRow = Math.min(lastRow, (int) ((getScrollY() + getHeight()) * ratio / TILE_SIZE));
        Set<Long> visible = new HashSet<>();
        for (int column = fromColumn; column <= toColumn; column++) {
            for (int row = fromRow; row <= toRow; row++) {
                visible.add(key(column, row));
            }
        }
        currentLevel = level;
        visibleTiles = visible;
        if (level.tiles.size() > MAX_CACHED_TILES) {
            level.tiles.keySet().retainAll(visible);
        }
        for (Long key : visible) {
            if (!level.tiles.containsKey(key) && level.pending.add(key)) {
                loadTile(level, new Tile((int) (key >> 32), (int) (long) key, level.data), key);
            }
        }
        invalidate();
    }

    /** Loads one tile on a loader thread; the result is cached and drawn on the UI thread. */
    private void loadTile(final DetailLevel level, final Tile tile, final Long key) {
        if (executor == null) {
            executor = Executors.newFixedThreadPool(LOADER_THREADS, new ThreadFactory() {
                @Override
                public Thread newThread(Runnable runnable) {
                    Thread thread = new Thread(runnable, "TileView loader");
                    thread.setDaemon(true);
                    return thread;
                }
            });
        }
        final BitmapProvider provider = bitmapProvider;
        final Context context = getContext();
        executor.execute(new Runnable() {
            @Override
            public void run() {
                // a tile scrolled out of view before its turn is skipped
                final boolean wanted = currentLevel == level && visibleTiles.contains(key);
                final Bitmap bitmap = wanted ? provider.getBitmap(tile, context) : null;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        level.pending.remove(key);
                        if (wanted) {
                            level.tiles.put(key, bitmap);
                            if (level == currentLevel) {
                                invalidate();
                            }
                        } else if (currentLevel == level && visibleTiles.contains(key)) {
                            // back in view meanwhile
                            level.pending.add(key);
                            loadTile(level, tile, key);
                        }
                    }
                });
            }
        });
    }

    /** Cached tiles of the other levels first (they fill gaps while the current level loads). */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        DetailLevel current = currentLevel;
        if (current == null) {
            return;
        }
        for (DetailLevel level : detailLevels) {
            if (level != current) {
                drawTiles(canvas, level, level.tiles.keySet());
            }
        }
        drawTiles(canvas, current, visibleTiles);
    }

    private void drawTiles(Canvas canvas, DetailLevel level, Collection<Long> keys) {
        // view pixels per level pixel
        float ratio = getScale() / level.scale;
        for (long key : keys) {
            Bitmap bitmap = level.tiles.get(key);
            if (bitmap == null) {
                continue;
            }
            float left = (int) (key >> 32) * TILE_SIZE * ratio;
            float top = (int) key * TILE_SIZE * ratio;
            tileRect.set(left, top, left + bitmap.getWidth() * ratio, top + bitmap.getHeight() * ratio);
            if (!canvas.quickReject(tileRect, Canvas.EdgeType.BW)) {
                canvas.drawBitmap(bitmap, null, tileRect, tilePaint);
            }
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        if (executor != null) {
            executor.shutdownNow();
            executor = null;
        }
        for (DetailLevel level : detailLevels) {
            level.pending.clear();
        }
        super.onDetachedFromWindow();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        updateTiles();
    }
}
