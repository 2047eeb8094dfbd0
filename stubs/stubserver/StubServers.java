/*
 * Stub servers for the hosts the app calls that can't be had here, listening on this machine:
 * schedule.example (http, port 80: the airport's departures and arrivals, from stubs/flights.json),
 * travelguide.example and airline-logos.example (the same http server: the Info tab's gallery
 * pictures and the flight rows' airline logos, plain placeholder images made here),
 * schemes.example (https, port 443: a station plan's tiles, plain placeholder images made here) and
 * downloads.example (https, port 443: the offline map, a small mapsforge map of the shipped
 * stations made by MapFileWriter). The JVM resolves these names to 127.0.0.1 through
 * -Djdk.net.hosts.file=stubs/hosts and trusts the https certificate through
 * -Djavax.net.ssl.trustStore=target/stub-trust.p12 (both made by stubs/make-keys.sh).
 * Each server listens on the address the hosts file gives its names. Tests start what they need
 * with StubServers.start().
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.zip.GZIPOutputStream;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;

public class StubServers {
	static final int PAGE_SIZE = 12;
	static HttpServer http;
	static HttpsServer https;

	/** Starts both servers once; a server that another test run in this JVM started is kept. */
	public static synchronized void start() throws Exception {
		System.setProperty("java.awt.headless", "true");
		if (http == null) {
			try {
				http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("schedule.example"), 80), 0);
				http.createContext("/fs/x/", StubServers::schedule);
				http.createContext("/uploads/i/i/", StubServers::picture);
				http.createContext("/uploads/air/", StubServers::picture);
				http.start();
			} catch (BindException e) {
				http = null;
			}
		}
		if (https == null) {
			try {
				https = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("schemes.example"), 443), 0);
				https.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
				https.createContext("/uploads/metro/schemes/", StubServers::planTile);
				https.createContext("/uploads/metro/offline/", StubServers::offlineMap);
				https.start();
			} catch (BindException e) {
				https = null;
			}
		}
	}

	static SSLContext sslContext() throws Exception {
		KeyStore keys = KeyStore.getInstance("PKCS12");
		char[] password = "changeit".toCharArray();
		try (FileInputStream in = new FileInputStream(System.getProperty("stub.keystore", "target/stub-keys.p12"))) {
			keys.load(in, password);
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(keys, password);
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(kmf.getKeyManagers(), null, null);
		return context;
	}

	/**
	 * /fs/x/<airport id>/<0 departures | 1 arrivals>?p=<page>[&n]&ln=<lang>: the airport's flights in
	 * that direction, PAGE_SIZE a page; "n" asks for the page after p (the rows appended below it).
	 * Names given per language in the data file are answered in ln. Gzipped when the client asks.
	 */
	static void schedule(HttpExchange exchange) throws IOException {
		try {
			String[] path = exchange.getRequestURI().getPath().split("/");
			String airportId = path[3];
			boolean arrivals = path[4].equals("1");
			int page = 0;
			boolean next = false;
			String lang = "en";
			String query = exchange.getRequestURI().getQuery();
			for (String part : query == null ? new String[0] : query.split("&")) {
				if (part.startsWith("p=")) page = Integer.parseInt(part.substring(2));
				else if (part.equals("n")) next = true;
				else if (part.startsWith("ln=")) lang = part.substring(3);
			}
			JSONObject data = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/flights.json")), StandardCharsets.UTF_8));
			JSONObject airport = data.getJSONObject("airports").optJSONObject(airportId);
			if (airport == null) {
				send(exchange, 404, new byte[0], "text/plain");
				return;
			}
			String iata = airport.getString("iata");
			JSONArray inDirection = new JSONArray();
			JSONArray flights = data.getJSONArray("flights");
			for (int i = 0; i < flights.length(); i++) {
				JSONObject flight = flights.getJSONObject(i);
				if (flight.getString(arrivals ? "Arrival_Airport" : "Departure_Airport").equals(iata))
					inDirection.put(localized(flight, lang));
			}
			int from = (page + (next ? 1 : 0)) * PAGE_SIZE;
			JSONArray x = new JSONArray();
			for (int i = from; i < Math.min(from + PAGE_SIZE, inDirection.length()); i++)
				x.put(inDirection.get(i));
			byte[] body = new JSONObject().put("x", x).toString().getBytes(StandardCharsets.UTF_8);
			String accept = exchange.getRequestHeaders().getFirst("Accept-Encoding");
			if (accept != null && accept.contains("gzip")) {
				ByteArrayOutputStream zipped = new ByteArrayOutputStream();
				try (GZIPOutputStream gzip = new GZIPOutputStream(zipped)) {
					gzip.write(body);
				}
				body = zipped.toByteArray();
				exchange.getResponseHeaders().set("Content-Encoding", "gzip");
			}
			send(exchange, 200, body, "application/json");
		} catch (Exception e) {
			send(exchange, 500, String.valueOf(e).getBytes(StandardCharsets.UTF_8), "text/plain");
		}
	}

	/** A copy of the flight whose {"en": ..., "zh": ...} values are replaced by the one for lang. */
	static JSONObject localized(JSONObject flight, String lang) throws Exception {
		JSONObject copy = new JSONObject(flight.toString());
		JSONArray names = copy.names();
		for (int i = 0; i < names.length(); i++) {
			JSONObject value = copy.optJSONObject(names.getString(i));
			if (value != null && value.has("en"))
				copy.put(names.getString(i), value.optString(lang, value.getString("en")));
		}
		return copy;
	}

	/** /uploads/metro/schemes/<station id>/<level>/<col>_<row>.jpg: a 256 x 256 placeholder tile. */
	static void planTile(HttpExchange exchange) throws IOException {
		String[] path = exchange.getRequestURI().getPath().split("/");
		String[] cell = path[path.length - 1].replace(".jpg", "").split("_");
		int level = Integer.parseInt(path[path.length - 2]);
		BufferedImage image = new BufferedImage(256, 256, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		// a light plan colour per level and a darker frame, so tiles and levels tell apart
		g.setColor(new Color(230, 230 - level / 10, 200 + level / 20));
		g.fillRect(0, 0, 256, 256);
		g.setColor(Color.GRAY);
		g.drawRect(0, 0, 255, 255);
		g.drawString(path[path.length - 3] + " " + level + " " + cell[0] + "," + cell[1], 8, 20);
		g.dispose();
		ByteArrayOutputStream jpg = new ByteArrayOutputStream();
		ImageIO.write(image, "jpg", jpg);
		send(exchange, 200, jpg.toByteArray(), "image/jpeg");
	}

	/**
	 * /uploads/i/i/<name> (a 666 x 500 gallery picture) and /uploads/air/<code>.png (a 64 x 64 airline
	 * logo): one solid block, teal for a picture and dark blue for a logo, with the name or code on it.
	 */
	static void picture(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		String name = path.substring(path.lastIndexOf('/') + 1);
		boolean logo = path.startsWith("/uploads/air/");
		BufferedImage image = new BufferedImage(logo ? 64 : 666, logo ? 64 : 500, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setColor(logo ? new Color(20, 50, 110) : new Color(0, 120, 120));
		g.fillRect(0, 0, image.getWidth(), image.getHeight());
		g.setColor(Color.WHITE);
		g.drawString(logo ? name.replace(".png", "") : name, 8, image.getHeight() / 2);
		g.dispose();
		String format = name.endsWith(".jpg") ? "jpg" : "png";
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, format, out);
		send(exchange, 200, out.toByteArray(), "image/" + (format.equals("jpg") ? "jpeg" : "png"));
	}

	/** /uploads/metro/offline/<lang>.map: the offline map of the shipped stations. */
	static void offlineMap(HttpExchange exchange) throws IOException {
		try {
			JSONObject metro = new JSONObject(new String(Files.readAllBytes(Paths.get("src/main/assets/metro.json")), StandardCharsets.UTF_8));
			send(exchange, 200, new MapFileWriter(metro).write(), "application/octet-stream");
		} catch (Exception e) {
			send(exchange, 500, String.valueOf(e).getBytes(StandardCharsets.UTF_8), "text/plain");
		}
	}

	static void send(HttpExchange exchange, int status, byte[] body, String type) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}
}
