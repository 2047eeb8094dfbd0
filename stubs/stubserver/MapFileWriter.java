/*
 * Stub server part: writes a small mapsforge binary map (file format version 3) of the area of the
 * shipped stations, for the offline-map download that the app fetches from a server that can't be
 * had here. The map holds each scheme line (jlines) as a railway way and each station as a named
 * POI, in one zoom interval. Written for this app from the format's description.
 */
package stubserver;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class MapFileWriter {
	static final byte BASE_ZOOM = 13, MIN_ZOOM = 0, MAX_ZOOM = 21;

	static class Poi { double lat, lon; String name; }
	static class Way { List<double[]> nodes = new ArrayList<>(); String name; }

	final List<Poi> pois = new ArrayList<>();
	final List<Way> ways = new ArrayList<>();
	double minLat = 90, minLon = 180, maxLat = -90, maxLon = -180;

	/** Reads the stations and lines of the app's metro data (the "jlines" with lat/lon). */
	public MapFileWriter(JSONObject metroData) throws Exception {
		JSONArray lines = metroData.getJSONArray("jlines");
		for (int i = 0; i < lines.length(); i++) {
			JSONObject line = lines.getJSONObject(i);
			JSONArray stations = line.getJSONArray("stations");
			Way way = new Way();
			way.name = line.optString("line_mark");
			for (int j = 0; j < stations.length(); j++) {
				JSONObject st = stations.getJSONObject(j);
				double lat = st.optDouble("lat", 0), lon = st.optDouble("lon", 0);
				if (lat == 0 || lon == 0) continue;
				way.nodes.add(new double[]{lat, lon});
				Poi poi = new Poi();
				poi.lat = lat;
				poi.lon = lon;
				poi.name = st.optString("station_name");
				pois.add(poi);
				minLat = Math.min(minLat, lat); maxLat = Math.max(maxLat, lat);
				minLon = Math.min(minLon, lon); maxLon = Math.max(maxLon, lon);
			}
			if (way.nodes.size() > 1) ways.add(way);
		}
		// a margin of about 1 km around the stations
		minLat -= 0.01; maxLat += 0.01; minLon -= 0.01; maxLon += 0.01;
	}

	static int tileX(double lon) {
		return (int) Math.floor((lon + 180) / 360 * (1 << BASE_ZOOM));
	}

	static int tileY(double lat) {
		double sin = Math.sin(Math.toRadians(lat));
		double y = 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
		return (int) Math.floor(y * (1 << BASE_ZOOM));
	}

	static double tileLon(int x) {
		return x * 360.0 / (1 << BASE_ZOOM) - 180;
	}

	static double tileLat(int y) {
		double n = Math.PI - 2 * Math.PI * y / (1 << BASE_ZOOM);
		return Math.toDegrees(Math.atan(Math.sinh(n)));
	}

	static int micro(double degrees) {
		return (int) Math.round(degrees * 1e6);
	}

	public byte[] write() {
		int left = tileX(minLon), right = tileX(maxLon), top = tileY(maxLat), bottom = tileY(minLat);
		int count = (right - left + 1) * (bottom - top + 1);

		// tiles: everything sits at the first zoom row of the interval, so it shows at every zoom
		Out tiles = new Out();
		long[] offsets = new long[count];
		int n = 0;
		for (int y = top; y <= bottom; y++) {
			for (int x = left; x <= right; x++) {
				// The offset fills only the low 39 bits of each 5-byte index entry, so the top
				// bit, which the mapsforge format reads as the tile's all-water flag, is always
				// clear and no tile is ever marked as sea.
				offsets[n++] = 5L * count + tiles.size();
				tiles.write(tile(x, y));
			}
		}
		Out subFile = new Out();
		for (long offset : offsets) subFile.number(offset, 5);
		subFile.write(tiles.toByteArray());

		Out rest = new Out(); // the header after its size field
		rest.number(3, 4);
		int headerLength = 20 + 4;
		Out fields = new Out();
		fields.number(System.currentTimeMillis(), 8);
		fields.number(micro(minLat), 4); fields.number(micro(minLon), 4);
		fields.number(micro(maxLat), 4); fields.number(micro(maxLon), 4);
		fields.number(256, 2);
		fields.string("Mercator");
		fields.write(new byte[]{0}); // no optional fields
		fields.number(1, 2); fields.string("railway=station");
		fields.number(1, 2); fields.string("railway=subway");
		fields.write(new byte[]{1, BASE_ZOOM, MIN_ZOOM, MAX_ZOOM});
		int headerSize = 4 + 8 + fields.size() + 16; // version, file size, fields, sub-file start and size
		long start = headerLength + headerSize;
		long fileSize = start + subFile.size();
		rest.number(fileSize, 8);
		rest.write(fields.toByteArray());
		rest.number(start, 8);
		rest.number(subFile.size(), 8);

		Out file = new Out();
		file.write("mapsforge binary OSM".getBytes(StandardCharsets.US_ASCII));
		file.number(rest.size(), 4);
		file.write(rest.toByteArray());
		file.write(subFile.toByteArray());
		return file.toByteArray();
	}

	private byte[] tile(int x, int y) {
		double top = tileLat(y), bottom = tileLat(y + 1), west = tileLon(x), east = tileLon(x + 1);
		Out poiData = new Out();
		int poiCount = 0;
		for (Poi poi : pois) {
			if (poi.lat > top || poi.lat <= bottom || poi.lon < west || poi.lon >= east) continue;
			poiData.signed(micro(poi.lat - top));
			poiData.signed(micro(poi.lon - west));
			poiData.write(new byte[]{(byte) (5 << 4 | 1)}); // layer 0, one tag
			poiData.unsigned(0);
			poiData.write(new byte[]{(byte) 0x80}); // has a name
			poiData.string(poi.name);
			poiCount++;
		}
		Out wayData = new Out();
		int wayCount = 0;
		for (Way way : ways) {
			if (!crosses(way, top, bottom, west, east)) continue;
			Out body = new Out();
			// The mapsforge map writer sets only the bits of the 4 x 4 sub-tiles that a way
			// crosses, but here every way claims all 16, so a reader that filters ways by sub-tile
			// always keeps them.
			body.number(0xffff, 2); // every sub-tile
			body.write(new byte[]{(byte) (5 << 4 | 1), 0, (byte) 0x80}); // layer 0, tag 0, a name
			body.string(way.name);
			body.unsigned(1); // one coordinate block
			body.unsigned(way.nodes.size());
			double lastLat = top, lastLon = west;
			for (double[] node : way.nodes) {
				body.signed(micro(node[0]) - micro(lastLat));
				body.signed(micro(node[1]) - micro(lastLon));
				lastLat = node[0];
				lastLon = node[1];
			}
			wayData.unsigned(body.size());
			wayData.write(body.toByteArray());
			wayCount++;
		}
		Out tile = new Out();
		for (int zoom = MIN_ZOOM; zoom <= MAX_ZOOM; zoom++) {
			tile.unsigned(zoom == MIN_ZOOM ? poiCount : 0);
			tile.unsigned(zoom == MIN_ZOOM ? wayCount : 0);
		}
		tile.unsigned(poiData.size());
		tile.write(poiData.toByteArray());
		tile.write(wayData.toByteArray());
		return tile.toByteArray();
	}

	private static boolean crosses(Way way, double top, double bottom, double west, double east) {
		double minLat = 90, maxLat = -90, minLon = 180, maxLon = -180;
		for (double[] node : way.nodes) {
			minLat = Math.min(minLat, node[0]); maxLat = Math.max(maxLat, node[0]);
			minLon = Math.min(minLon, node[1]); maxLon = Math.max(maxLon, node[1]);
		}
		return minLat <= top && maxLat >= bottom && minLon <= east && maxLon >= west;
	}

	/** Big-endian numbers and the format's variable-byte encodings. */
	static class Out extends ByteArrayOutputStream {
		void number(long value, int bytes) {
			for (int i = bytes - 1; i >= 0; i--) write((int) (value >>> (8 * i)) & 0xff);
		}

		void unsigned(long value) {
			while (value > 0x7f) {
				write((int) (value & 0x7f) | 0x80);
				value >>>= 7;
			}
			write((int) value);
		}

		void signed(long value) {
			long abs = Math.abs(value);
			while (abs > 0x3f) {
				write((int) (abs & 0x7f) | 0x80);
				abs >>>= 7;
			}
			write((int) abs | (value < 0 ? 0x40 : 0));
		}

		void string(String text) {
			byte[] utf8 = text.getBytes(StandardCharsets.UTF_8);
			unsigned(utf8.length);
			write(utf8, 0, utf8.length);
		}

		@Override
		public void write(byte[] bytes) {
			write(bytes, 0, bytes.length);
		}
	}
}
