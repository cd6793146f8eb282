package stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Stream;

/**
 * Stand-in for Microsoft Graph: serves the files of a data folder
 * (<user>/drive/... and <user>/mail/<Folder>/*.eml) as the drive root delta, drive item content,
 * mail folder message delta and message $value, and a drive item by its id. A delta link carries the
 * time it was made, so the next call returns only what changed after it, and what was deleted since the
 * last delta link; as in Graph, delta items carry no parent path. Any bearer token but the given one gets 401.
 */
public class GraphStandIn {

	/**
	 * Pages hold at most 3 items here, whereas Graph chooses its own page size, so a few files
	 * already span several pages.
	 */
	static final int PAGE_SIZE = 3;

	private final Path dataFolder;
	private final String token;
	private HttpServer server;
	private String origin;
	// what the last delta link of each folder covered, to report what was deleted since
	private final Map<Path, List<Path>> served = new ConcurrentHashMap<>();

	public GraphStandIn(Path dataFolder, String token) {
		this.dataFolder = dataFolder;
		this.token = token;
	}

	/** starts on a free localhost port and returns the service root */
	public String start() throws IOException {
		server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		server.createContext("/v1.0/users/", this::handle);
		server.start();
		origin = "http://localhost:" + server.getAddress().getPort();
		return origin + "/v1.0";
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException {
		try {
			if (!("Bearer " + token).equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
				send(exchange, 401, "{\"error\":{\"code\":\"InvalidAuthenticationToken\",\"message\":\"Access token is invalid.\"}}"
						.getBytes(StandardCharsets.UTF_8), "application/json");
				return;
			}
			// users/<user>/<rest>
			String[] path = exchange.getRequestURI().getPath().substring("/v1.0/users/".length()).split("/");
			Path user = dataFolder.resolve(URLDecoder.decode(path[0], StandardCharsets.UTF_8));
			String rest = String.join("/", List.of(path).subList(1, path.length));
			Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
			String base = origin + exchange.getRequestURI().getRawPath();
			if (rest.equals("drive/root/microsoft.graph.delta")) {
				sendDelta(exchange, user.resolve("drive"), base, query, true);
			} else if (rest.matches("drive/items/[^/]+(/content)?")) {
				Path item = user.resolve("drive").resolve(new String(Base64.getUrlDecoder().decode(path[3]), StandardCharsets.UTF_8));
				if (rest.endsWith("/content")) {
					sendFile(exchange, item);
				} else {
					send(exchange, Files.exists(item) ? 200 : 404, driveItem(user.resolve("drive"), item, true).toString()
							.getBytes(StandardCharsets.UTF_8), "application/json");
				}
			} else if (rest.matches("mailFolders/[^/]+/messages/microsoft.graph.delta")) {
				sendDelta(exchange, user.resolve("mail").resolve(URLDecoder.decode(path[2], StandardCharsets.UTF_8)), base, query,
						false);
			} else if (rest.matches("messages/[^/]+/\\$value")) {
				try (Stream<Path> folders = Files.list(user.resolve("mail"))) {
					sendFile(exchange, folders.map(folder -> folder.resolve(path[2] + ".eml")).filter(Files::isRegularFile)
							.findFirst().orElse(user.resolve("none")));
				}
			} else {
				send(exchange, 404, new byte[0], "text/plain");
			}
		} catch (Exception e) {
			// Failures answer 500 with the exception text as plain text, whereas Graph sends a
			// JSON error body.
			send(exchange, 500, String.valueOf(e).getBytes(StandardCharsets.UTF_8), "text/plain");
		}
	}

	// the items changed after ?token= (all without one), then those deleted since the last delta link,
	// PAGE_SIZE a page; the last page holds the delta link
	private void sendDelta(HttpExchange exchange, Path folder, String base, Map<String, String> query, boolean drive)
			throws IOException {
		// Links carry plain millisecond times (token, stamp) and a skip count, and a change is
		// judged by file modification time. Graph's links instead carry opaque state.
		long since = Long.parseLong(query.getOrDefault("token", "0"));
		String stamp = query.getOrDefault("stamp", String.valueOf(System.currentTimeMillis()));
		int skip = Integer.parseInt(query.getOrDefault("skip", "0"));
		List<Path> existing = new ArrayList<>();
		if (Files.isDirectory(folder)) {
			try (Stream<Path> walk = Files.walk(folder)) {
				walk.filter(p -> !p.equals(folder) && (drive || p.toString().endsWith(".eml"))).sorted().forEach(existing::add);
			}
		}
		List<JsonObject> changed = new ArrayList<>();
		for (Path p : existing) {
			if (p.toFile().lastModified() > since) {
				changed.add(drive ? driveItem(folder, p, false) : message(p));
			}
		}
		for (Path p : since == 0 ? List.<Path>of() : served.getOrDefault(folder, List.of())) {
			if (!existing.contains(p)) {
				JsonObject removed = drive ? driveItem(folder, p, false) : message(p);
				// Removed entries get an empty deleted or @removed object, whereas Graph fills
				// these in with a state or a reason.
				removed.add(drive ? "deleted" : "@removed", new JsonObject());
				changed.add(removed);
			}
		}
		JsonArray value = new JsonArray();
		changed.subList(skip, Math.min(skip + PAGE_SIZE, changed.size())).forEach(value::add);
		JsonObject page = new JsonObject();
		page.add("value", value);
		if (skip + PAGE_SIZE < changed.size()) {
			page.addProperty("@odata.nextLink", base + "?token=" + since + "&stamp=" + stamp + "&skip=" + (skip + PAGE_SIZE));
		} else {
			page.addProperty("@odata.deltaLink", base + "?token=" + stamp);
			served.put(folder, existing);
		}
		send(exchange, 200, page.toString().getBytes(StandardCharsets.UTF_8), "application/json");
	}

	private static JsonObject driveItem(Path drive, Path p, boolean withPath) {
		String relative = drive.relativize(p).toString().replace(File.separatorChar, '/');
		String parent = relative.contains("/") ? "/" + relative.substring(0, relative.lastIndexOf('/')) : "";
		JsonObject item = new JsonObject();
		// Ids are the URL-safe Base64 of the item's path under the drive, so the items endpoint
		// can decode them back to a file. Graph ids are opaque.
		item.addProperty("id", Base64.getUrlEncoder().withoutPadding().encodeToString(relative.getBytes(StandardCharsets.UTF_8)));
		item.addProperty("name", p.getFileName().toString());
		item.add(Files.isDirectory(p) ? "folder" : "file", new JsonObject());
		JsonObject parentReference = new JsonObject();
		if (withPath) {
			parentReference.addProperty("path", "/drive/root:" + parent);
		}
		item.add("parentReference", parentReference);
		return item;
	}

	private static JsonObject message(Path p) {
		JsonObject message = new JsonObject();
		message.addProperty("id", p.getFileName().toString().replaceFirst("\\.eml$", ""));
		return message;
	}

	private static void sendFile(HttpExchange exchange, Path file) throws IOException {
		if (Files.isRegularFile(file)) {
			send(exchange, 200, Files.readAllBytes(file), "application/octet-stream");
		} else {
			send(exchange, 404, new byte[0], "text/plain");
		}
	}

	private static Map<String, String> query(String rawQuery) {
		Map<String, String> query = new HashMap<>();
		if (rawQuery != null) {
			for (String pair : rawQuery.split("&")) {
				String[] kv = pair.split("=", 2);
				query.put(kv[0], kv.length > 1 ? kv[1] : "");
			}
		}
		return query;
	}

	private static void send(HttpExchange exchange, int status, byte[] body, String contentType) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", contentType);
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}
}
