/*
 * Stands in for the three outside services the app talks to, none of which can be had here:
 *  - the content service at Config.BASEURL (.../json/service): route list and details, POI list
 *    and details, each route's GPX, images (also with the gallery's "500/600" suffix), POI icons,
 *    audio and video files; built per request from stubs/data/routes.json and pois.json;
 *  - the OpenStreetMap tile server: "GET http://tile.openstreetmap.org/z/x/y.png" as java.net.URL
 *    sends it through the http.proxyHost/http.proxyPort proxy, answered with a 256 px PNG in one
 *    colour made from z/x/y (red = z * 15, green = x % 256, blue = y % 256);
 *  - the user service on localhost:61133: PUT /g4b/users/test with a form-encoded body
 *    (username, password).
 * Content and tiles share one server on 127.0.0.1:${stub.port} (default 8089); the user service
 * listens on 127.0.0.1:61133. Images, icons and media are generated placeholders (solid colour
 * PNG/JPEG, a silent WAV, a bare MP4 header). The data folder is stubs/data (property stub.data).
 */
package de.belsanex.g4b.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.awt.image.IndexColorModel;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class StubServers {

	public static final int USER_PORT = 61133;
	public static final String SERVICE = "/json/service";
	private static final String[] POI_LIST_KEYS = {"uid", "name", "description", "latitude", "longitude"};
	private static final String[] ROUTE_TEXT_KEYS = {"difficulty", "description", "signageText", "signagePicture", "directions", "courseDescription"};
	private static final String[] POI_DETAIL_ARRAYS = {"address", "responsibleauthority", "contact", "attributes", "media"};

	private static HttpServer content;
	private static HttpServer users;
	private static final Map<String, String> registered = new ConcurrentHashMap<String, String>();

	public static int port() { return Integer.getInteger("stub.port", 8089); }

	/** What g4b.baseurl must be for the app to use this server. */
	public static String baseUrl() { return "http://127.0.0.1:" + port() + SERVICE; }

	/** Starts whatever is not running yet; a taken port is logged, not thrown. */
	public static synchronized void start() {
		System.setProperty("sun.net.httpserver.nodelay", "true"); // else Nagle + delayed ACK: 40 ms a request
		if (content == null) {
			content = listen(port(), StubServers::content);
		}
		if (users == null) {
			users = listen(USER_PORT, StubServers::users);
		}
	}

	/** Stops the content and tile server (the app then gets "connection refused"); start() again. */
	public static synchronized void stopContent() {
		if (content != null) {
			content.stop(0);
			content = null;
		}
	}

	/** Asks the user service on port 61133, so it also answers when another JVM's stub holds that port. */
	public static boolean isRegistered(String name) {
		try {
			return ((HttpURLConnection) new URL("http://127.0.0.1:" + USER_PORT + "/g4b/users/test?username="
					+ URLEncoder.encode(name, StandardCharsets.UTF_8)).openConnection()).getResponseCode() == 200;
		} catch (IOException e) {
			return false;
		}
	}

	/** Forgets the users this JVM's user service has recorded. */
	public static void resetUsers() { registered.clear(); }

	public static void main(String[] args) throws InterruptedException {
		start();
		System.out.println("[stub] content service: " + baseUrl() + " (-Dg4b.baseurl=" + baseUrl() + ")"
				+ (content == null ? " NOT RUNNING: port taken" : ""));
		System.out.println("[stub] tiles: http://tile.openstreetmap.org/z/x/y.png via -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=" + port());
		System.out.println("[stub] user service: http://localhost:" + USER_PORT + "/g4b/users/test (PUT)"
				+ (users == null ? " NOT RUNNING: port taken" : ""));
		System.out.println("[stub] data: " + Paths.get(System.getProperty("stub.data", "stubs/data")).toAbsolutePath());
		Thread.currentThread().join();
	}

	private interface Handler { void handle(HttpExchange ex) throws Exception; }

	private static HttpServer listen(int port, Handler handler) {
		try {
			HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
			server.createContext("/", (HttpHandler) ex -> {
				try {
					handler.handle(ex);
				} catch (Exception e) {
					System.err.println("[stub] " + ex.getRequestURI() + ": " + e);
					send(ex, 500, "text/plain", ("Fehler: " + e).getBytes(StandardCharsets.UTF_8));
				} finally {
					ex.close();
				}
			});
			server.setExecutor(Executors.newCachedThreadPool());
			server.start();
			return server;
		} catch (IOException e) {
			System.err.println("[stub] cannot listen on 127.0.0.1:" + port + " (" + e + "), going on without it");
			return null;
		}
	}

	private static void users(HttpExchange ex) throws IOException {
		boolean put = ex.getRequestMethod().equals("PUT");
		String form = put ? new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)
				: String.valueOf(ex.getRequestURI().getRawQuery());
		Map<String, String> fields = new HashMap<String, String>();
		for (String pair : form.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				fields.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
						URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		}
		String name = fields.getOrDefault("username", "").trim();
		if (!ex.getRequestURI().getPath().equals("/g4b/users/test")) {
			text(ex, 404, "Unbekannter Pfad");
		} else if (ex.getRequestMethod().equals("GET")) { // lookup for tests: ?username=...
			text(ex, registered.containsKey(name) ? 200 : 404, name);
		} else if (!put) {
			text(ex, 405, "Nur PUT");
		} else if (name.isEmpty()) {
			text(ex, 400, "Benutzername fehlt");
		} else if (registered.putIfAbsent(name, fields.getOrDefault("password", "")) != null) {
			text(ex, 409, "Benutzer " + name + " ist schon eingetragen");
		} else {
			System.out.println("[stub] user registered: " + name);
			text(ex, 200, "User erfolgreich eingetragen");
		}
	}

	private static void content(HttpExchange ex) throws Exception {
		URI uri = ex.getRequestURI();
		String path = uri.getPath();
		if (uri.getHost() != null && uri.getHost().endsWith("tile.openstreetmap.org")) {
			tile(ex, match("/(\\d+)/(\\d+)/(\\d+)\\.png", path)); // proxied: the request line holds the full URL
		} else if (!ex.getRequestMethod().equals("GET") || !path.startsWith(SERVICE + "/")) {
			text(ex, 404, "Unbekannter Pfad");
		} else {
			service(ex, uri, path);
		}
	}

	private static void service(HttpExchange ex, URI uri, String path) throws Exception {
		String[] m;
		String host = ex.getRequestHeaders().getFirst("Host");
		String base = "http://" + (host != null ? host : "127.0.0.1:" + port()) + SERVICE;
		String rest = path.substring(SERVICE.length());
		JSONArray routes = data("routes.json", "routes");
		JSONArray pois = data("pois.json", "pois");
		if (rest.equals("/ROI/getroutes")) {
			m = match(".*guidetype\\]=(\\d+).*", String.valueOf(uri.getRawQuery()));
			JSONArray list = new JSONArray();
			for (int i = 0; i < routes.length(); i++) {
				JSONObject r = routes.getJSONObject(i);
				if (m == null || m[1].equals(r.optString("guidetype"))) {
					list.put(routeForList(r, base));
				}
			}
			json(ex, list.toString(1));
		} else if ((m = match("/ROI/getroute/(\\w+)", rest)) != null && find(routes, m[1]) != null) {
			json(ex, routeDetail(find(routes, m[1]), pois, base).toString(1));
		} else if (rest.equals("/POI/getpois")) {
			JSONArray list = new JSONArray();
			for (int i = 0; i < pois.length(); i++) {
				list.put(poiForList(pois.getJSONObject(i), base));
			}
			json(ex, list.toString(1));
		} else if ((m = match("/POI/getpoi/(\\d+)", rest)) != null && find(pois, m[1]) != null) {
			json(ex, poiDetail(find(pois, m[1]), base).toString(1));
		} else if ((m = match("/gpx/(\\w+)\\.gpx", rest)) != null && find(routes, m[1]) != null) {
			send(ex, 200, "application/gpx+xml; charset=utf-8",
					gpx(find(routes, m[1]), pois).getBytes(StandardCharsets.UTF_8));
		} else if ((m = match("/img/([\\w.-]+\\.(png|jpe?g))/?(?:(\\d{1,4})/(\\d{1,4}))?", rest)) != null) {
			int w = m[3] == null ? 160 : Math.min(Integer.parseInt(m[3]), 1000);
			int h = m[4] == null ? 120 : Math.min(Integer.parseInt(m[4]), 1000);
			image(ex, m[2], w, h, m[1].hashCode() & 0xffffff);
		} else if ((m = match("/icon/([\\w.-]+\\.png)", rest)) != null) {
			image(ex, "png", 32, 32, m[1].hashCode() & 0xffffff);
		} else if ((m = match("/media/[\\w.-]+\\.(wav|mp4)", rest)) != null) {
			send(ex, 200, m[1].equals("wav") ? "audio/wav" : "video/mp4", m[1].equals("wav") ? silentWav() : bareMp4());
		} else {
			text(ex, 404, "Nicht gefunden: " + rest);
		}
	}

	private static JSONObject routeForList(JSONObject r, String base) throws JSONException {
		JSONObject o = new JSONObject(r, new String[] {"uid", "name"});
		o.put("length", String.format(Locale.ROOT, "%.2f", lengthKm(r.getJSONArray("track"))));
		o.put("gpxurl", base + "/gpx/" + r.getString("uid") + ".gpx");
		return o;
	}

	private static JSONObject routeDetail(JSONObject r, JSONArray pois, String base) throws JSONException {
		JSONObject o = routeForList(r, base);
		for (String key : ROUTE_TEXT_KEYS) {
			o.putOpt(key, r.opt(key));
		}
		o.put("images", images(r.optJSONArray("images"), base));
		o.put("categories", orEmpty(r.optJSONArray("categories")));
		JSONArray routePois = new JSONArray();
		JSONArray wpts = r.getJSONArray("waypoints");
		for (int i = 0; i < wpts.length(); i++) {
			if (wpts.getJSONObject(i).has("poi")) {
				routePois.put(poiForList(find(pois, wpts.getJSONObject(i).getString("poi")), base));
			}
		}
		o.put("pois", routePois);
		return o;
	}

	private static JSONObject poiForList(JSONObject p, String base) throws JSONException {
		JSONObject o = new JSONObject(p, POI_LIST_KEYS);
		o.put("images", images(p.optJSONArray("images"), base));
		o.put("categories", orEmpty(p.optJSONArray("categories")));
		o.putOpt("icon", p.has("icon") ? base + "/icon/" + p.getString("icon") : null);
		return o;
	}

	private static JSONObject poiDetail(JSONObject p, String base) throws JSONException {
		JSONObject o = poiForList(p, base);
		JSONObject d = p.optJSONObject("detail") != null ? p.getJSONObject("detail") : new JSONObject();
		for (java.util.Iterator<String> keys = d.keys(); keys.hasNext();) {
			String key = keys.next();
			o.put(key, d.get(key));
		}
		for (String key : POI_DETAIL_ARRAYS) {
			o.put(key, orEmpty(o.optJSONArray(key)));
		}
		JSONArray media = o.getJSONArray("media");
		for (int i = 0; i < media.length(); i++) {
			JSONObject medium = media.getJSONObject(i);
			medium.put("mediaurl", base + "/media/" + medium.remove("file"));
		}
		return o;
	}

	private static JSONArray images(JSONArray files, String base) throws JSONException {
		JSONArray out = new JSONArray();
		for (int i = 0; files != null && i < files.length(); i++) {
			JSONObject f = files.getJSONObject(i);
			// trailing slash: new File(url).getName() stays "p7.jpg" and url + "500/600" is well-formed
			out.put(new JSONObject().put("description", f.optString("description"))
					.put("imageurl", base + "/img/" + f.getString("file") + "/"));
		}
		return out;
	}

	private static String gpx(JSONObject r, JSONArray pois) throws JSONException {
		StringBuilder s = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
				+ "<gpx version=\"1.1\" creator=\"g4b-stub\" xmlns=\"http://www.topografix.com/GPX/1/1\">\n");
		JSONArray wpts = r.getJSONArray("waypoints");
		for (int i = 0; i < wpts.length(); i++) {
			JSONObject w = wpts.getJSONObject(i);
			JSONObject poi = w.has("poi") ? find(pois, w.getString("poi")) : null;
			JSONObject from = poi != null ? poi : w;
			s.append(String.format("<wpt lat=\"%s\" lon=\"%s\"><name>%s</name><desc>%s</desc><cmt>%s</cmt></wpt>\n",
					from.optString("latitude", w.optString("lat")), from.optString("longitude", w.optString("lon")),
					xml(from.getString("name")), xml(w.getString("command")), poi != null ? poi.getString("uid") : "alert"));
		}
		s.append("<trk><name>").append(xml(r.getString("name"))).append("</name><trkseg>\n");
		JSONArray track = r.getJSONArray("track");
		for (int i = 0; i < track.length(); i++) {
			s.append(String.format(Locale.ROOT, "<trkpt lat=\"%.5f\" lon=\"%.5f\"/>\n",
					track.getJSONArray(i).getDouble(0), track.getJSONArray(i).getDouble(1)));
		}
		return s.append("</trkseg></trk>\n</gpx>\n").toString();
	}

	private static double lengthKm(JSONArray track) throws JSONException {
		double km = 0;
		for (int i = 1; i < track.length(); i++) {
			double lat1 = Math.toRadians(track.getJSONArray(i - 1).getDouble(0));
			double lat2 = Math.toRadians(track.getJSONArray(i).getDouble(0));
			double dLon = Math.toRadians(track.getJSONArray(i).getDouble(1) - track.getJSONArray(i - 1).getDouble(1));
			double a = Math.pow(Math.sin((lat2 - lat1) / 2), 2) + Math.cos(lat1) * Math.cos(lat2) * Math.pow(Math.sin(dLon / 2), 2);
			km += 2 * 6371.0 * Math.asin(Math.sqrt(a));
		}
		return km;
	}

	private static void tile(HttpExchange ex, String[] zxy) throws IOException {
		int z = zxy == null ? -1 : Integer.parseInt(zxy[1]);
		if (z < 0 || z > 19 || Long.parseLong(zxy[2]) >= 1L << z || Long.parseLong(zxy[3]) >= 1L << z) {
			text(ex, 404, "Keine solche Kachel");
			return;
		}
		int rgb = (z * 15 % 256) << 16 | (Integer.parseInt(zxy[2]) % 256) << 8 | Integer.parseInt(zxy[3]) % 256;
		image(ex, "png", 256, 256, rgb);
	}

	private static void image(HttpExchange ex, String format, int w, int h, int rgb) throws IOException {
		boolean png = format.equals("png");
		// PNG: one palette entry, 1 bit per pixel (fast to encode, a few hundred bytes); JPEG: RGB
		BufferedImage img = png ? new BufferedImage(w, h, BufferedImage.TYPE_BYTE_BINARY, new IndexColorModel(1, 1,
				new byte[] {(byte) (rgb >> 16)}, new byte[] {(byte) (rgb >> 8)}, new byte[] {(byte) rgb}))
				: new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		for (int i = 0; !png && i < w * h; i++) {
			img.setRGB(i % w, i / w, rgb);
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.setUseCache(false);
		ImageIO.write(img, png ? "png" : "jpeg", out);
		send(ex, 200, png ? "image/png" : "image/jpeg", out.toByteArray());
	}

	/** Half a second of silence, 8 kHz, 8 bit, mono. */
	private static byte[] silentWav() {
		int n = 4000;
		java.nio.ByteBuffer b = java.nio.ByteBuffer.allocate(44 + n).order(java.nio.ByteOrder.LITTLE_ENDIAN);
		b.put("RIFF".getBytes()).putInt(36 + n).put("WAVEfmt ".getBytes()).putInt(16).putShort((short) 1)
				.putShort((short) 1).putInt(8000).putInt(8000).putShort((short) 1).putShort((short) 8)
				.put("data".getBytes()).putInt(n);
		Arrays.fill(b.array(), 44, 44 + n, (byte) 128);
		return b.array();
	}

	/** Only an MP4 "ftyp" box: enough to be stored and handed to the (fake) player. */
	private static byte[] bareMp4() {
		return java.nio.ByteBuffer.allocate(24).putInt(24).put("ftypisom".getBytes()).putInt(512)
				.put("isommp41".getBytes()).array();
	}

	private static JSONArray data(String file, String key) throws IOException, JSONException {
		byte[] bytes = Files.readAllBytes(Paths.get(System.getProperty("stub.data", "stubs/data"), file));
		return new JSONObject(new String(bytes, StandardCharsets.UTF_8)).getJSONArray(key);
	}

	private static JSONObject find(JSONArray items, String uid) throws JSONException {
		for (int i = 0; i < items.length(); i++) {
			if (items.getJSONObject(i).getString("uid").equals(uid)) {
				return items.getJSONObject(i);
			}
		}
		return null;
	}

	private static JSONArray orEmpty(JSONArray a) { return a != null ? a : new JSONArray(); }

	private static String[] match(String regex, String s) {
		Matcher m = Pattern.compile(regex).matcher(s);
		if (!m.matches()) {
			return null;
		}
		String[] groups = new String[m.groupCount() + 1];
		Arrays.setAll(groups, m::group);
		return groups;
	}

	private static String xml(String s) { return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;"); }

	private static void json(HttpExchange ex, String body) throws IOException {
		send(ex, 200, "application/json; charset=utf-8", body.getBytes(StandardCharsets.UTF_8));
	}

	private static void text(HttpExchange ex, int status, String body) throws IOException {
		send(ex, status, "text/plain; charset=utf-8", body.getBytes(StandardCharsets.UTF_8));
	}

	private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body);
		}
	}
}
