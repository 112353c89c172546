/*
 * Stand-in for the public music API that SoundCloudSearch and ChartLoadTask call, which these
 * machines cannot reach. It runs on 127.0.0.1 (Utils.apiUrl points the app at it through the
 * "api.base" system property) and answers from catalog.json beside it:
 *   /tracks?q=QUERY       JSON array of the tracks whose title or genre holds the query
 *   /charts?genre=...KEY  {"collection":[{"track":{...}}]} with the tracks of that genre key
 *   /artwork/ID.png       a small solid PNG, one colour per track
 * Each track's artwork_url is made to point back at this server.
 */
package musicapi;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Scanner;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class MusicApiStandIn {

	/** Side of the artwork squares, in pixels. */
	public static final int ARTWORK_SIZE = 40;

	private final HttpServer server;
	private final JSONArray catalog;

	public MusicApiStandIn() throws IOException, JSONException {
		try (InputStream in = MusicApiStandIn.class.getResourceAsStream("catalog.json");
				Scanner scanner = new Scanner(in, "UTF-8")) {
			catalog = new JSONArray(scanner.useDelimiter("\\A").next());
		}
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/tracks", new Handler() {
			byte[] answer(HttpExchange exchange) throws Exception {
				String query = param(exchange, "q").toLowerCase();
				JSONArray found = new JSONArray();
				for (int i = 0; i < catalog.length(); i++) {
					JSONObject track = catalog.getJSONObject(i);
					if (track.getString("title").toLowerCase().contains(query)
							|| track.getString("genre").toLowerCase().contains(query)) {
						found.put(withArtworkUrl(exchange, track));
					}
				}
				return found.toString().getBytes(StandardCharsets.UTF_8);
			}
		});
		server.createContext("/charts", new Handler() {
			byte[] answer(HttpExchange exchange) throws Exception {
				// The grid's key is the trailing run of letters and digits, e.g. "...:rock".
				String key = param(exchange, "genre").replaceAll("^.*[^A-Za-z0-9]", "");
				JSONArray collection = new JSONArray();
				for (int i = 0; i < catalog.length(); i++) {
					JSONObject track = catalog.getJSONObject(i);
					if (track.getString("genre").equalsIgnoreCase(key)) {
						collection.put(new JSONObject().put("track", withArtworkUrl(exchange, track)));
					}
				}
				return new JSONObject().put("collection", collection).toString().getBytes(StandardCharsets.UTF_8);
			}
		});
		server.createContext("/artwork/", new Handler() {
			byte[] answer(HttpExchange exchange) throws Exception {
				String name = exchange.getRequestURI().getPath().substring("/artwork/".length());
				return artwork(name.replace(".png", ""));
			}
		});
	}

	/** Starts serving and returns the base address, such as http://127.0.0.1:PORT. */
	public String start() {
		server.start();
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	/** The colour of a track's artwork, as an ARGB int. */
	public static int artworkColor(String id) {
		return Color.HSBtoRGB((Math.abs(id.hashCode()) % 360) / 360f, 0.7f, 0.8f);
	}

	private static byte[] artwork(String id) throws IOException {
		BufferedImage image = new BufferedImage(ARTWORK_SIZE, ARTWORK_SIZE, BufferedImage.TYPE_INT_RGB);
		for (int x = 0; x < ARTWORK_SIZE; x++) {
			for (int y = 0; y < ARTWORK_SIZE; y++) {
				image.setRGB(x, y, artworkColor(id));
			}
		}
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(image, "png", png);
		return png.toByteArray();
	}

	private static JSONObject withArtworkUrl(HttpExchange exchange, JSONObject track) throws JSONException {
		JSONObject copy = new JSONObject(track.toString());
		copy.put("artwork_url", "http://" + exchange.getRequestHeaders().getFirst("Host") + track.getString("artwork_url"));
		return copy;
	}

	private static String param(HttpExchange exchange, String name) throws UnsupportedEncodingException {
		String query = exchange.getRequestURI().getRawQuery();
		if (query != null) {
			for (String pair : query.split("&")) {
				if (pair.startsWith(name + "=")) {
					return URLDecoder.decode(pair.substring(name.length() + 1), "UTF-8");
				}
			}
		}
		return "";
	}

	/** Answers 200 with the computed body, or 500 when computing it fails. */
	private abstract static class Handler implements HttpHandler {
		abstract byte[] answer(HttpExchange exchange) throws Exception;

		public void handle(HttpExchange exchange) throws IOException {
			byte[] body;
			int status = 200;
			try {
				body = answer(exchange);
			} catch (Exception e) {
				body = e.toString().getBytes(StandardCharsets.UTF_8);
				status = 500;
			}
			exchange.sendResponseHeaders(status, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		}
	}
}
