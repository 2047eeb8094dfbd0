/*
 * Draws a metro map from the JSON in MyApplication.metroData onto one canvas the size of the map,
 * and follows zoom changes to switch between a detailed look and a compact one at low scale. draw
 * paints in layers: the legend, each line's segments, then station dots with their labels. When
 * MyApplication.lastIndex selects a route, that route's segments and dots are then drawn in full
 * colour over the faded rest, and each line's mark badges come last. Most passes read lines, which
 * reload fills from the loaded data.
 */
package com.dordafen.metro;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.text.TextPaint;
import android.util.TypedValue;
import android.view.View;
import android.widget.RelativeLayout;

import com.qozix.tileview.hotspots.HotSpot;
import com.qozix.tileview.widgets.ZoomPanLayout.ZoomPanListener;

import java.util.LinkedList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MetroMapView extends View implements ZoomPanListener {
	public MyApplication app;
	Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	int mode = 0;
	TextPaint textPaint = new TextPaint();
	float fade = 0.8f;
	JSONArray lines;
	boolean animating = false;
	private float scale = 1f;
	private boolean compact;

	private static String type = "vector";

	private static int strokeWidth = 8;
	private static int stationSize = 26;
	private static float textScale = 0.8f;
	public LinkedList<HotSpot> labels;

	public MetroMapView(Context context) {
		super(context);

		app = (MyApplication) context.getApplicationContext();

		// Fixes the view to the full map size from MyApplication; reload repeats this after the
		// data changes.
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(MyApplication.metroWidth, MyApplication.metroHeight);
		setLayoutParams(lp);
		setMeasuredDimension(MyApplication.metroWidth, MyApplication.metroHeight);
	}

	/**
	 * Compact mode holds below a scale of 0.3 and ends at 0.3 or above; invalidate runs only when
	 * the mode flips, so continuous zoom updates do not force a redraw on every step.
	 */
	private void updateCompact() {
		if (scale < 0.3) {
			if (compact) {
				return;
			}
			compact = true;
			invalidate();
		} else {
			if (!compact) {
				return;
			}
			compact = false;
			invalidate();
		}
	}

	/**
	 * Draws one station's label entries with colours chosen by inactive, compact and each entry's
	 * "sub" flag. An entry with a nonzero angle "a" is drawn in a frame moved to "tx","ty" and
	 * rotated by that many degrees, and save and restore keep that transform out of later drawing.
	 * In compact mode a filled box at x,y of size w,h replaces the text.
	 */
	int drawLabels(JSONArray tl, Canvas canvas, boolean inactiveStations) {
		int r = android.R.attr.y;
		for (int j = 0; j < tl.length(); j++) {
			try {
				JSONObject label = tl.getJSONObject(j);

				if (inactiveStations) {
					if (label.getBoolean("sub")) {
						if (!compact)
							textPaint.setColor(0xffaaaaaa);
						else
							textPaint.setColor(0xffe8e8e8);
					} else {
						if (!compact)
							textPaint.setColor(0xff888888);
						else
							textPaint.setColor(0xffe8e8e8);
					}
				} else {
					if (label.getBoolean("sub")) {
						if (!compact)
							textPaint.setColor(0xFF777777);
						else
							textPaint.setColor(0xFFcccccc);
					} else {
						if (!compact)
							textPaint.setColor(0xFF000000);
						else
							textPaint.setColor(0xFFcccccc);
					}
				}



				textPaint.setTextSize((float) label.getDouble("fs"));

				int a = label.getInt("a");

				if (a != 0) {
					canvas.save();
					canvas.translate(label.getInt("tx"), label.getInt("ty"));
					canvas.rotate(a);

					if (compact)
						canvas.drawRect(new Rect(label.getInt("x"), label.getInt("y"), label.getInt("x") + label.getInt("w"), label.getInt("y") + label.getInt("h")), textPaint);
					else
						canvas.drawText(label.getString("t"), label.getInt("x"), label.getInt("y"), textPaint);

					canvas.restore();
				} else {
					if (compact)
						canvas.drawRect(new Rect(label.getInt("x"), label.getInt("y"), label.getInt("x") + label.getInt("w"), label.getInt("y") + label.getInt("h")), textPaint);
					else
						canvas.drawText(label.getString("t"), label.getInt("x"), label.getInt("y"), textPaint);
				}
			} catch (JSONException e) {
				// A bad entry is logged and skipped; the remaining entries still draw.
				e.printStackTrace();
			}
		}

		return r;
	}

	public void reload() {
		try {
			// Every line and station pass in draw reads lines, so this must run once the map data
			// is loaded.
			lines = MyApplication.metroData.getJSONArray("jlines");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(MyApplication.metroWidth, MyApplication.metroHeight);
		setLayoutParams(lp);
		setMeasuredDimension(MyApplication.metroWidth, MyApplication.metroHeight);

		invalidate();
	}

	/**
	 * Each zoom callback stores the new scale and lets updateCompact decide whether the look
	 * changes.
	 */
	@Override
	public void onZoomBegin(float v, ZoomPanListener.Origination source) {
		scale = v;
		animating = true;

		updateCompact();
	}

	@Override
	public void onZoomUpdate(float v, ZoomPanListener.Origination source) {
		scale = v;

		updateCompact();
	}

	@Override
	public void onZoomEnd(float v, ZoomPanListener.Origination source) {
		scale = v;
		animating = false;

		updateCompact();
	}

	@Override
	public void onPanBegin(int x, int y, ZoomPanListener.Origination source) {

	}

	@Override
	public void onPanUpdate(int x, int y, ZoomPanListener.Origination source) {

	}

	@Override
	public void onPanEnd(int x, int y, ZoomPanListener.Origination source) {

	}

	@Override
	public void draw(Canvas canvas) {
		super.draw(canvas);

		paint.setStrokeWidth(strokeWidth);
		paint.setStrokeCap(compact ? Paint.Cap.SQUARE : Paint.Cap.ROUND);
		paint.setAntiAlias(true);
		textPaint.setAntiAlias(true);
		textPaint.setSubpixelText(true);
		paint.setStyle(Paint.Style.STROKE);

		// Padding around line-mark badges: 1.5 dp, e.g. 3 px on a screen with density 2.
		float edgeLength = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1f, getResources().getDisplayMetrics());
		edgeLength *= 1.5f;
		float legendLineSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 22f, getResources().getDisplayMetrics());
		float legendLineInset = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 7f, getResources().getDisplayMetrics());
		float legendTextInset = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5f, getResources().getDisplayMetrics());
		float legendColumnInset = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 24f, getResources().getDisplayMetrics());

		try {
			int legend_x = MyApplication.metroData.getJSONObject("metro").getJSONArray("metro").getJSONObject(0).getInt("legend_x");
			int legend_y = MyApplication.metroData.getJSONObject("metro").getJSONArray("metro").getJSONObject(0).getInt("legend_y");

			// The legend gets the same 100, 50 shift that the line marks receive below.
			legend_x += 100;
			legend_y += 50;
			int ly = legend_y;

			double legend_n = MyApplication.metroData.getJSONObject("metro").getJSONArray("metro").getJSONObject(0).getDouble("legend_n");

			int k = 0;

			// k counts lines with line_link 0 or less, the only ones given a legend entry. rows is
			// entries per column: 10 entries with legend_n 3 give ceil(3.33) = 4, so columns of 4,
			// 4 and 2.
			for (int i = 0; i < lines.length(); i++) {
				if (lines.getJSONObject(i).getInt("line_link") <= 0) {
					k++;
				}
			}

			double rows = Math.ceil(k / legend_n);

			float legendFontSize = 30f;
			{
				int maxHeight = 0;
				float maxWidth = 0;
				int n = 0;

				paint.setStyle(Paint.Style.FILL);
				for (int i = 0; i < lines.length(); i++) {
					JSONObject line = lines.getJSONObject(i);

					if (line.getInt("line_link") <= 0) {
						int color = Color.parseColor("#" + line.getString("line_color"));
						paint.setColor(color);

						paint.setStyle(Paint.Style.STROKE);

						// Each entry is a short stroke in the line colour with a station dot and
						// white centre, matching the map's stations.
						canvas.drawLine(legend_x, ly, legend_x + legendLineSize, ly, paint);

						paint.setStyle(Paint.Style.FILL);
						canvas.drawCircle(legend_x + legendLineSize / 2f, ly, stationSize / 2, paint);

						paint.setColor(0xffffffff);
						canvas.drawCircle(legend_x + legendLineSize / 2f, ly, 5f, paint);


						textPaint.setTextSize(legendFontSize * textScale);
						textPaint.setColor(0xff000000);

						Rect r = new Rect();
						String text = app.getLocalizedString(line, "line_name");

						textPaint.getTextBounds(text, 0, text.length(), r);

						// Row spacing uses only the first entry's text height, so every row is the
						// same step apart.
						if (maxHeight == 0)
							maxHeight = (int) r.height();

						canvas.drawText(text, legend_x + legendLineSize + legendTextInset, ly + r.height() / 2, textPaint);


						ly = (int) (maxHeight + legendLineInset + ly);

						if (maxWidth < r.width()) {
							maxWidth = r.width();
						}

						// Once a column holds rows entries, the next starts right of this column's
						// widest text plus the stroke and insets, and the width tracking resets.
						if (++n >= rows) {
							legend_x += maxWidth + legendLineSize + legendTextInset + legendColumnInset;
							n = 0;
							ly = legend_y;
							maxWidth = 0;
						}
					}
				}
			}

			paint.setStyle(Paint.Style.STROKE);
			for (int i = 0; i < lines.length(); i++) {
				JSONObject line = lines.getJSONObject(i);

				int color = Color.parseColor("#" + line.getString("line_color"));

				float r = (float) Color.red(color) / 255f;
				float g = (float) Color.green(color) / 255f;
				float b = (float) Color.blue(color) / 255f;

				// line_icon 2 draws at half width, 4 px instead of 8.
				if (line.getInt("line_icon") == 2) {
					paint.setStrokeWidth(strokeWidth / 2);
				} else {
					paint.setStrokeWidth(strokeWidth);
				}

				// Blends each channel 80% of the way to white, e.g. pure blue (0,0,255) becomes
				// (204,204,255). The faded colour is used while lastIndex selects a route, so the
				// route drawn later stands out.
				int fadeColor = Color.rgb(
					 (int) (255f * (r + (1f - r) * fade)),
					 (int) (255f * (g + (1f - g) * fade)),
					 (int) (255f * (b + (1f - b) * fade))
				);
				if (MyApplication.lastIndex >= 0) {
					paint.setColor(fadeColor);
				} else {
					paint.setColor(color);
				}

				// lx, ly2 hold the pen's last point, with 0,0 meaning none yet, so the first
				// station only places the pen and no segment starts at the origin.
				int lx = 0, ly2 = 0;

				for (int j = 0; j < line.getJSONArray("stations").length(); j++) {
					JSONObject station = line.getJSONArray("stations").getJSONObject(j);

					int x_z = station.getInt("x_z");
					int y_z = station.getInt("y_z");

					int x_p = station.getInt("x_p");
					int y_p = station.getInt("y_p");

					if (lx != 0 || ly2 != 0) {
						// A station flagged "c" with a control point gets a quadratic curve from
						// the previous point through x_z,y_z to the station. Otherwise a straight
						// line goes to x_z,y_z when set, then on to the station.
						if (station.getInt("c") != 0 && (x_z > 0 || y_z > 0)) {
							Path path = new Path();
							path.rMoveTo(lx, ly2);
							path.quadTo(x_z, y_z, x_p, y_p);
							canvas.drawPath(path, paint);
						} else {
							if (x_z > 0 || y_z > 0) {
								canvas.drawLine(lx, ly2, x_z, y_z, paint);
								lx = x_z;
								ly2 = y_z;
							}
							if (x_p > 0 || y_p > 0) {
								canvas.drawLine(lx, ly2, x_p, y_p, paint);
								lx = x_p;
								ly2 = y_p;
							} else {
								// A station without a position skips the pen update below, so the
								// next segment starts from the last point drawn, which may be its
								// x_z,y_z.
								continue;
							}
						}
					}

					lx = x_p;
					ly2 = y_p;
				}
			}

			paint.setStyle(Paint.Style.FILL);
			for (int i = 0; i < lines.length(); i++) {
				JSONObject line = lines.getJSONObject(i);
				int color = Color.parseColor("#" + line.getString("line_color"));

				float r = (float) Color.red(color) / 255f;
				float g = (float) Color.green(color) / 255f;
				float b = (float) Color.blue(color) / 255f;

				int fadeColor = Color.rgb(
					 (int) (255f * (r + (1f - r) * fade)),
					 (int) (255f * (g + (1f - g) * fade)),
					 (int) (255f * (b + (1f - b) * fade))
				);

				for (int j = 0; j < line.getJSONArray("stations").length(); j++) {
					JSONObject station = line.getJSONArray("stations").getJSONObject(j);

					// read only to require the keys
					station.getInt("x_t");
					station.getInt("y_t");

					int x_p = station.getInt("x_p");
					int y_p = station.getInt("y_p");

					String station_name = station.getString("station_name");

					// Only stations with a positive position and a non-empty name get a dot and
					// labels; a "d" of 1 paints the dot grey whatever the selection.
					if (x_p > 0 && y_p > 0 && station_name.length() > 0) {
						if (station.getInt("d") == 1) {
							paint.setColor(Color.parseColor("#888888"));
						} else {
							if (MyApplication.lastIndex >= 0) {
								paint.setColor(fadeColor);
							} else {
								paint.setColor(color);
							}
						}

						// stationSize / 2 is integer division, a radius of 13, with a white 5 px
						// centre on top.
						canvas.drawCircle(x_p, y_p, stationSize / 2, paint);

						paint.setColor(0xffffffff);
						canvas.drawCircle(x_p, y_p, 5f, paint);


						// As with x_t and y_t, a missing "r" throws and ends this whole try block,
						// skipping every remaining station and line.
						station.getInt("r");


						textPaint.setTextSize(strokeWidth * 2 * textScale);

						boolean inactive;

						// While a favorite is selected, stations outside its rawRouteLabels get
						// the lighter inactive label colors.
						if (MyApplication.lastIndex >= 0)
							inactive = !MyApplication.routes.get(MyApplication.lastIndex).rawRouteLabels.contains(station.getString("station_id"));
						else
							inactive = false;

						// Native language uses the "tn" labels, falling back to "t"; otherwise
						// both the "t" and "t2" sets are drawn.
						if (!app.isNativeLanguage()) {
							if (station.has("t"))
								drawLabels(station.getJSONArray("t"), canvas, inactive);
							if (station.has("t2"))
								drawLabels(station.getJSONArray("t2"), canvas, inactive);
						} else {
							if (station.has("tn"))
								drawLabels(station.getJSONArray("tn"), canvas, inactive);
							else if (station.has("t"))
								drawLabels(station.getJSONArray("t"), canvas, inactive);
						}
					}

				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Separate try blocks let the later passes still draw after a failure in an earlier one.
		paint.setStyle(Paint.Style.STROKE);
		try {
			// With a route selected, its segments are redrawn in full colour over the faded map.
			if (MyApplication.lastIndex >= 0) {
				for (int i = 0; i < lines.length(); i++) {
					JSONObject line = lines.getJSONObject(i);

					int color = Color.parseColor("#" + line.getString("line_color"));
					paint.setColor(color);

					if (line.getInt("line_icon") == 2) {
						paint.setStrokeWidth(strokeWidth / 2);
					} else {
						paint.setStrokeWidth(strokeWidth);
					}

					int lx = 0, ly2 = 0;

					for (int j = 0; j < line.getJSONArray("stations").length(); j++) {
						JSONObject station = line.getJSONArray("stations").getJSONObject(j);

						// A station outside routeSet resets the pen to 0,0, so no segment bridges
						// stations that are not on the route.
						if (MyApplication.routes.get(MyApplication.lastIndex).routeSet.contains(station.getString("station_id"))) {
							int x_z = station.getInt("x_z");
							int y_z = station.getInt("y_z");

							int x_p = station.getInt("x_p");
							int y_p = station.getInt("y_p");

							if (lx != 0 || ly2 != 0) {
								if (station.getInt("c") != 0 && (x_z > 0 || y_z > 0)) {
									Path path = new Path();
									path.rMoveTo(lx, ly2);
									path.quadTo(x_z, y_z, x_p, y_p);
									canvas.drawPath(path, paint);
								} else {
									if (x_z > 0 || y_z > 0) {
										canvas.drawLine(lx, ly2, x_z, y_z, paint);
										lx = x_z;
										ly2 = y_z;
									}
									if (x_p > 0 || y_p > 0)
										canvas.drawLine(lx, ly2, x_p, y_p, paint);
									else
										continue;
								}
							}

							lx = x_p;
							ly2 = y_p;
						} else {
							lx = 0;
							ly2 = 0;
						}
					}
				}

				paint.setStyle(Paint.Style.FILL);
				// Route stations get full-colour dots again. A "loop" of 1 also admits a station
				// with an empty name, and "loop" is read only when the name is empty.
				for (int i = 0; i < lines.length(); i++) {
					JSONObject line = lines.getJSONObject(i);
					int color = Color.parseColor("#" + line.getString("line_color"));

					for (int j = 0; j < line.getJSONArray("stations").length(); j++) {
						JSONObject station = line.getJSONArray("stations").getJSONObject(j);

						if (MyApplication.routes.get(MyApplication.lastIndex).routeSet.contains(station.getString("station_id"))) {
							int x_p = station.getInt("x_p");
							int y_p = station.getInt("y_p");
							String station_name = station.getString("station_name");

							if (x_p > 0 && y_p > 0 && (station_name.length() > 0 || station.getInt("loop") == 1)) {
								paint.setColor(color);
								canvas.drawCircle(x_p, y_p, stationSize / 2, paint);

								paint.setColor(0xffffffff);
								canvas.drawCircle(x_p, y_p, 5f, paint);
							}
						}
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Draws each line's mark as white text on a rounded badge in the line colour at its start
		// and end points, when those are positive and the mark is non-empty.
		try {
			for (int i = 0; i < lines.length(); i++) {
				JSONObject line = lines.getJSONObject(i);

				int color = Color.parseColor("#" + line.getString("line_color"));

				textPaint.setColor(0xffffffff);
				textPaint.setTextSize(textScale * strokeWidth * 2);

				Rect r = new Rect();
				String mark = line.getString("line_mark");
				textPaint.getTextBounds(mark, 0, mark.length(), r);

				int line_start_x = line.getInt("line_start_x");
				int line_start_y = line.getInt("line_start_y");

				if (line_start_x > 0 && line_start_y > 0 && mark.length() > 0) {
					// Text bounds are relative to the baseline, so offsetting them by the text's
					// drawing position lines the box up with the glyphs. The negative inset then
					// grows it by 3 dp sideways and 1.5 dp vertically.
					RectF bg = new RectF(r);

					line_start_x += 100;
					line_start_y += 50;

					bg.offset(line_start_x, line_start_y + r.height() / 2);
					bg.inset(-edgeLength * 2f, -edgeLength);

					paint.setStyle(Paint.Style.FILL);
					paint.setColor(color);
					canvas.drawRoundRect(bg, 10, 10, paint);

					canvas.drawText(mark, line_start_x, line_start_y + r.height() / 2, textPaint);
				}

				int line_end_x = line.getInt("line_end_x");
				int line_end_y = line.getInt("line_end_y");

				if (line_end_x > 0 && line_end_y > 0 && mark.length() > 0) {
					RectF bg = new RectF(r);

					line_end_x += 100;
					line_end_y += 50;

					bg.offset(line_end_x, line_end_y + r.height() / 2);
					bg.inset(-edgeLength * 2f, -edgeLength);

					paint.setStyle(Paint.Style.FILL);
					paint.setColor(color);
					canvas.drawRoundRect(bg, 10, 10, paint);

					canvas.drawText(mark, line_end_x, line_end_y + r.height() / 2, textPaint);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
