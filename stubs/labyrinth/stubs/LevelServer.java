/*
 * STAND-IN for the game's level servers (levelpacks.example, game.example and
 * edit.levels.example), which these machines cannot reach. One JDK HTTP server answers for all
 * three from the files under stubs/server/<host>/; the app reaches it through the JVM's
 * http.proxyHost / http.proxyPort setting, so its URLs stay as they are.
 * edit.levels.example: /levellist?deviceID=D lists the packs (.zip) in the folder D,
 * /plist and /zip?filename=F&deviceID=D serve the file F from it; 404 where there is none.
 * Start: java -cp target/test-classes labyrinth.stubs.LevelServer [port] [folder]
 */
package labyrinth.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public final class LevelServer {

	private static final String EDIT_HOST = "edit.levels.example";

	private final HttpServer server;
	private final Path root;

	public LevelServer(Path root, int port) throws IOException {
		this.root = root;
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
		new LevelServer(Paths.get(args.length > 1 ? args[1] : "stubs/server"), port);
		System.out.println("Level servers on 127.0.0.1:" + port
				+ "; point the app at them with -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=" + port);
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException {
		URI uri = exchange.getRequestURI();
		String host = uri.getHost() != null ? uri.getHost()
				: exchange.getRequestHeaders().getFirst("Host").split(":")[0];
		Map<String, String> query = query(uri.getRawQuery());
		byte[] body;
		if (EDIT_HOST.equals(host)) {
			Path device = root.resolve(EDIT_HOST).resolve(query.getOrDefault("deviceID", ""));
			if (uri.getPath().equals("/levellist")) {
				body = levelList(device);
			} else {
				body = read(device.resolve(query.getOrDefault("filename", "")));
			}
		} else {
			body = read(root.resolve(host + uri.getPath()));
		}
		exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
		if (body != null) {
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		}
		exchange.close();
	}

	/** The device's packs as a plist, one dict with a filename a pack. */
	private static byte[] levelList(Path device) throws IOException {
		if (!Files.isDirectory(device)) {
			return null;
		}
		try (Stream<Path> files = Files.list(device)) {
			String entries = files.map(p -> p.getFileName().toString()).filter(n -> n.endsWith(".zip"))
					.sorted().map(n -> "\t<dict>\n\t\t<key>filename</key>\n\t\t<string>" + n + "</string>\n\t</dict>\n")
					.collect(Collectors.joining());
			return ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<plist version=\"1.0\">\n<array>\n"
					+ entries + "</array>\n</plist>\n").getBytes(StandardCharsets.UTF_8);
		}
	}

	private static byte[] read(Path file) throws IOException {
		return Files.isRegularFile(file) ? Files.readAllBytes(file) : null;
	}

	private static Map<String, String> query(String raw) {
		Map<String, String> values = new HashMap<>();
		if (raw != null) {
			for (String pair : raw.split("&")) {
				String[] kv = pair.split("=", 2);
				values.put(kv[0], kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
			}
		}
		return values;
	}
}
