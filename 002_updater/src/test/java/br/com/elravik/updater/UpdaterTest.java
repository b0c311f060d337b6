/*
 * Tests this updater against a local HttpServer that serves the served map by path, answers 404
 * otherwise and records each request path; progress goes to a DownloadCallback that keeps only the
 * texts, in calls. updates() writes updates.json under Main.baseDir with this server as base and
 * the given per-version lists. Cases cover fetching one version by hash, a forced file that can't
 * be had, staying inside the folder, and a failed HTTPS download.
 */
package br.com.elravik.updater;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class UpdaterTest {

	@TempDir
	File dir;
	private HttpServer server;
	private final Map<String, String> served = new HashMap<>();
	private final List<String> requests = new ArrayList<>();
	private final List<String> calls = new ArrayList<>();
	/**
	 * DownloadCallback is an inner class of Main, so an instance of Main is needed to create it.
	 */
	private final Main.DownloadCallback callback = new Main().new DownloadCallback() {
		@Override
		public void call(String text, float progress) {
			calls.add(text);
		}
	};

	@BeforeEach
	void setUp() throws IOException {
		Main.baseDir = dir;
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			requests.add(path);
			byte[] body = served.getOrDefault(path, "").getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(served.containsKey(path) ? 200 : 404, body.length == 0 ? -1 : body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
	}

	@AfterEach
	void tearDown() {
		server.stop(0);
	}

	private void write(String file, String text) throws IOException {
		File f = new File(dir, file);
		f.getParentFile().mkdirs();
		Files.writeString(f.toPath(), text);
	}

	private void updates(String files) throws IOException {
		// files is raw JSON spliced into the "files" object, so callers pass "version":[entries]
		// pairs.
		write("updates.json", "{\"base\":\"http://127.0.0.1:" + server.getAddress().getPort() + "\",\"files\":{" + files + "}}");
	}

	private static String entry(String file, String hash, boolean force) {
		return "{\"file\":\"" + file + "\",\"hash\":\"" + hash + "\",\"force\":" + force + "}";
	}

	private static String md5(String text) throws Exception {
		return HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8)));
	}

	@Test
	void downloadUpdatesFetchesTheChosenVersionsMissingAndChangedFiles() throws Exception {
		for (String f : List.of("1.8/novo.txt", "1.8/igual.txt", "1.8/mudou.txt", "1.5/outro.txt"))
			served.put("/" + f, "servidor " + f);
		write("1.8/igual.txt", "antigo"); // md5 local em maiusculas, o do servidor em minusculas
		write("1.8/mudou.txt", "antigo");
		// The 1.5 entry, with hash "0", would be fetched if other versions were read; the request
		// list below shows it never is.
		updates("\"1.8\":[" + entry("1.8/novo.txt", md5("servidor 1.8/novo.txt"), false) + "," + entry("1.8/igual.txt", "f0dca2e33cdd885f803f8b252841e8bf", true) + ","
				+ entry("1.8/mudou.txt", md5("servidor 1.8/mudou.txt"), true) + "],\"1.5\":[" + entry("1.5/outro.txt", "0", true) + "]");

		assertTrue(Updater.downloadUpdates(callback, Updater.Version.v1_8));
		// igual.txt is not requested although its hash is written in a different case from the
		// local one, so the comparison must ignore hex case.
		assertEquals(List.of("/1.8/novo.txt", "/1.8/mudou.txt"), requests);
		assertEquals("servidor 1.8/mudou.txt", Files.readString(new File(dir, "1.8/mudou.txt").toPath()));
		assertEquals("Atualização concluída!", calls.get(calls.size() - 1));
	}

	@Test
	void downloadUpdatesFailsWhenAForcedFileCantBeHad() throws IOException {
		// Nothing is served here, so the forced download gets 404.
		updates("\"1.5\":[" + entry("1.5/sumiu.txt", "0", true) + "]");

		assertFalse(Updater.downloadUpdates(callback, Updater.Version.v1_5));
		// A failed download must leave no file behind.
		assertFalse(new File(dir, "1.5/sumiu.txt").exists());
	}

	@Test
	void downloadUpdatesWritesOnlyInsideTheFolderAndOnlyWhatTheHashSays() throws Exception {
		// With baseDir one level down, ../fora.txt would land in dir itself, where the check below
		// can see it.
		Main.baseDir = new File(dir, "ElraVik");
		served.put("/../fora.txt", "fora");
		served.put("/1.5/errado.txt", "errado");
		write("ElraVik/updates.json", "{\"base\":\"http://127.0.0.1:" + server.getAddress().getPort() + "\",\"files\":{\"1.5\":["
				+ entry("../fora.txt", md5("fora"), false) + "," + entry("1.5/errado.txt", md5("certo"), true) + "]}}");

		// False because neither entry can be applied: one points outside the folder, the other's
		// body doesn't match its hash.
		assertFalse(Updater.downloadUpdates(callback, Updater.Version.v1_5));
		assertFalse(new File(dir, "fora.txt").exists());
	}

	@Test
	void downloadStaysOnHttpsAfterAFailure() {
		served.put("/a.jar", "sem ssl");
		String port = "" + server.getAddress().getPort();
		for (String p : List.of("http", "https")) {
			System.setProperty(p + ".proxyHost", "127.0.0.1");
			System.setProperty(p + ".proxyPort", port);
		}
		try {
			// This first call fails with 404; the next must still fail and write no a.jar although
			// the server has /a.jar over plain HTTP.
			assertFalse(Updater.download("http://127.0.0.1:" + port + "/sumiu.jar", dir + "/sumiu.jar"));
			assertFalse(Updater.download("https://updater.example/a.jar", dir + "/a.jar"));
			assertFalse(new File(dir, "a.jar").exists());
		} finally {
			// Proxy properties are JVM-wide, so they are cleared even when an assertion fails.
			for (String p : List.of("http", "https")) {
				System.clearProperty(p + ".proxyHost");
				System.clearProperty(p + ".proxyPort");
			}
		}
	}
}
