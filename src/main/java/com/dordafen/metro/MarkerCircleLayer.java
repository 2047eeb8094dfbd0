/*
 * Map layer that draws a marker and an optional circle which share one position. setPosition moves
 * both and requests a redraw, and draw renders them under the same lock.
 */
package com.dordafen.metro;

import org.mapsforge.core.graphics.Canvas;
import org.mapsforge.core.model.BoundingBox;
import org.mapsforge.core.model.LatLong;
import org.mapsforge.core.model.Point;
import org.mapsforge.map.layer.Layer;
import org.mapsforge.map.layer.overlay.Circle;
import org.mapsforge.map.layer.overlay.Marker;

public class MarkerCircleLayer extends Layer {

	private final Marker marker;
	private final Circle circle;

	public MarkerCircleLayer(Marker marker, Circle circle) {
		super();
		this.marker = marker;
		this.circle = circle;
	}
	
	public void setPosition(double latitude, double longitude, float radius) {
		// Uses the same lock as draw, so a frame never shows the marker moved while the circle is
		// not.
		synchronized (this) {
			LatLong latLong = new LatLong(latitude, longitude);
			this.marker.setLatLong(latLong);
			if (this.circle != null) {
				this.circle.setLatLong(latLong);
				this.circle.setRadius(radius);
			}
			requestRedraw();
		}
	}

	@Override
	public synchronized void draw(BoundingBox boundingBox, byte zoomLevel, Canvas canvas, Point topLeftPoint) {
		// The circle is drawn first so that the marker is painted on top.
		if (this.circle != null)
	    	this.circle.draw(boundingBox, zoomLevel, canvas, topLeftPoint);
	    this.marker.draw(boundingBox, zoomLevel, canvas, topLeftPoint);
	}

	@Override
	protected void onAdd() {
		if (this.circle != null)
			this.circle.setDisplayModel(this.displayModel);
		this.marker.setDisplayModel(this.displayModel);
	}

	@Override
	public void onDestroy() {
		// Only the marker is destroyed here.
		this.marker.onDestroy();
	}

}
