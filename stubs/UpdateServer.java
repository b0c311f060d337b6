// Stand-in for ElraVik's update server (the host behind Main.updatesUrl), on 127.0.0.1.
// Serves a folder laid out like ElraVik/ and answers /v3/updates.json with what SelfUpdater and
// Updater read, computed from that folder at start: every top-level folder but bin/ is a version,
// bin/java/<os>/ holds the runtime of each OS, and the updater jar given here is served as /updater.jar.
// Use: java stubs/UpdateServer.java <folder> <port> <updater version> <updater jar>

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class UpdateServer {

	public static void main(String[] args) throws Exception {
		Path root = Path.of(args[0]).toAbsolutePath();
		int port = Integer.parseInt(args[1]);
		String base = "http://127.0.0.1:" + port;

		List<String> files = new ArrayList<>(), java = new ArrayList<>();
		for (File dir : root.toFile().listFiles(File::isDirectory)) {
			if (!dir.getName().equals("bin"))
				files.add(entries(root, dir.toPath(), dir.getName()));
		}
		File runtimes = root.resolve("bin/java").toFile();
		if (runtimes.isDirectory())
			for (File os : runtimes.listFiles(File::isDirectory))
				java.add(entries(root, os.toPath(), os.getName()));
		String json = "{\"base\":\"" + base + "\",\n\"files\":{" + String.join(",\n", files) + "},\n\"java\":{" + String.join(",\n", java)
				+ "},\n\"updater\":{\"version\":" + Integer.parseInt(args[2]) + ",\"file\":\"" + base + "/updater.jar\"}}\n";
		System.out.println(json);

		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			Path file = path.equals("/updater.jar") ? Path.of(args[3]) : root.resolve(path.substring(1)).normalize();
			byte[] body = path.equals("/v3/updates.json") ? json.getBytes(StandardCharsets.UTF_8)
					: Files.isRegularFile(file) ? Files.readAllBytes(file) : null;
			System.out.println(exchange.getRequestMethod() + " " + path + " " + (body == null ? 404 : 200));
			exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
			if (body != null)
				exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		System.out.println("update server on " + base + "/v3/updates.json serving " + root);
	}

	// "nome":[{"file": caminho abaixo de ElraVik/, "hash": md5 em hex, "force": true}, ...]
	private static String entries(Path root, Path dir, String name) throws IOException {
		try (Stream<Path> walk = Files.walk(dir)) {
			return "\"" + name + "\":[" + walk.filter(Files::isRegularFile).sorted().map(p -> "\n{\"file\":\"" + root.relativize(p).toString().replace('\\', '/')
					+ "\",\"hash\":\"" + md5(p) + "\",\"force\":true}").collect(Collectors.joining(",")) + "]";
		}
	}

	private static String md5(Path file) {
		try {
			return HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(Files.readAllBytes(file)));
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
}
