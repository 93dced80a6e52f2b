/*
 * Stand-in for g-tar Central, the server behind the app's song catalog and shared songs, which
 * can't be had here. It keeps each song as a progression properties file in one folder, named by
 * the song's id. GET .../catalog.txt answers the catalog that DownloadUpdates reads, built from the
 * songs it holds at that moment; POST .../submit.jsp?device=...&id=... stores the song that
 * ShareSong posts under that id.
 *
 * Run it by itself with: java stubs/gtarcentral/GtarCentral.java PORT FOLDER
 */
package gtarcentral;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.Arrays;
import java.util.Properties;

public class GtarCentral {
	private static final String[] FIELDS = { "name", "description", "genre", "contributor", "updated", "chords" };

	private final HttpServer server;
	private final File songs;

	public GtarCentral(int port, File songs) throws IOException {
		this.songs = songs;
		songs.mkdirs();
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				try {
					answer(exchange);
				} finally {
					exchange.close();
				}
			}
		});
		server.start();
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	private void answer(HttpExchange exchange) throws IOException {
		String method = exchange.getRequestMethod();
		String path = exchange.getRequestURI().getPath();
		if (method.equals("GET") && path.endsWith("/catalog.txt")) {
			send(exchange, 200, catalog());
		} else if (method.equals("POST") && path.endsWith("/submit.jsp")) {
			String id = param(exchange.getRequestURI().getRawQuery(), "id");
			if (id == null || id.length() == 0 || id.contains("/") || id.startsWith(".")) {
				send(exchange, 400, "no song id\n".getBytes("UTF-8"));
				return;
			}
			byte[] song = exchange.getRequestBody().readAllBytes();
			FileOutputStream out = new FileOutputStream(new File(songs, id));
			out.write(song);
			out.close();
			send(exchange, 200, "OK\n".getBytes("UTF-8"));
		} else {
			send(exchange, 404, "not found\n".getBytes("UTF-8"));
		}
	}

	/** num_updates, then id.N, name.N, description.N, genre.N, contributor.N, updated.N and chords.N. */
	private byte[] catalog() throws IOException {
		String[] ids = songs.list();
		Arrays.sort(ids);
		Properties catalog = new Properties();
		catalog.setProperty("num_updates", Integer.toString(ids.length));
		for (int i = 0; i < ids.length; i++) {
			Properties song = new Properties();
			InputStream in = new FileInputStream(new File(songs, ids[i]));
			song.load(in);
			in.close();
			catalog.setProperty("id." + i, ids[i]);
			for (String field : FIELDS) {
				catalog.setProperty(field + "." + i, song.getProperty(field, ""));
			}
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		catalog.store(out, "g-tar Central catalog");
		return out.toByteArray();
	}

	private static String param(String query, String name) throws IOException {
		if (query != null) {
			for (String pair : query.split("&")) {
				if (pair.startsWith(name + "=")) {
					return URLDecoder.decode(pair.substring(name.length() + 1), "UTF-8");
				}
			}
		}
		return null;
	}

	private static void send(HttpExchange exchange, int code, byte[] body) throws IOException {
		exchange.sendResponseHeaders(code, body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}

	public static void main(String[] args) throws IOException {
		GtarCentral central = new GtarCentral(Integer.parseInt(args[0]), new File(args[1]));
		System.out.println("g-tar Central stand-in on 127.0.0.1:" + central.getPort() + ", songs in " + args[1]);
	}
}
