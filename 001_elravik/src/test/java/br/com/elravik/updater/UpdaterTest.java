/*
 * Tests the updater against a local HttpServer that serves the served map by path, answers 404
 * otherwise and logs each path in requests, while a UI on Main.ui records every message in shown.
 * Main.baseDir points at the temp folder, so updates.json and the downloads live there. Cases
 * cover hash-driven downloads, staying inside the folder, a failed HTTPS download, the self-update
 * check, folder migration and version overrides.
 */
package br.com.elravik.updater;

import br.com.elravik.updater.swing.UI;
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
	private final List<String> shown = new ArrayList<>();

	@BeforeEach
	void setUp() throws IOException {
		// baseDir and ui are static, so each setUp resets them, undoing any test that changed
		// baseDir.
		Main.baseDir = dir;
		Main.ui = new UI() {
			public void showText(String text) {
				shown.add(text);
			}

			public void showText(String text, int progress) {
				// Progress follows a space, so the last message reads "Atualização concluída!
				// 100".
				shown.add(text + " " + progress);
			}
		};
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			requests.add(path);
			byte[] body = served.getOrDefault(path, "").getBytes(StandardCharsets.UTF_8);
			// Length -1 tells HttpServer there is no body, which is how 404s go out.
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

	private String base() {
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	private void write(String file, String text) throws IOException {
		File f = new File(dir, file);
		f.getParentFile().mkdirs();
		Files.writeString(f.toPath(), text);
	}

	private String read(String file) throws IOException {
		return Files.readString(new File(dir, file).toPath());
	}

	private static String entry(String file, String hash, boolean force) {
		return "{\"file\":\"" + file + "\",\"hash\":\"" + hash + "\",\"force\":" + force + "}";
	}

	private static String md5(String text) throws Exception {
		return HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8)));
	}

	@Test
	void downloadUpdatesFetchesMissingAndChangedFilesAndTheRuntime() throws Exception {
		String java = "bin/java/" + EnumOS.getOs() + "/bin/java";
		for (String f : List.of("1.5/novo.txt", "1.5/igual.txt", "1.5/mudou.txt", java))
			served.put("/" + f, "servidor " + f);
		write("1.5/igual.txt", "antigo 14"); // md5 06d2690a..., com zero a esquerda
		write("1.5/mudou.txt", "antigo");
		write("updates.json", "{\"base\":\"" + base() + "\",\"files\":{\"1.5\":[" + entry("1.5/novo.txt", md5("servidor 1.5/novo.txt"), false) + ","
				+ entry("1.5/igual.txt", "06d2690a0641869074cc2a2054242fc1", true) + "," + entry("1.5/mudou.txt", md5("servidor 1.5/mudou.txt"), true) + "]},"
				+ "\"java\":{\"" + EnumOS.getOs() + "\":[" + entry(java, md5("servidor " + java), true) + "]}}");

		assertTrue(Updater.downloadUpdates(Updater.Version.v1_5));
		// igual.txt is never requested because its listed hash matches the local text; mudou.txt
		// exists but is fetched since its hash differs, and the runtime comes last.
		assertEquals(List.of("/1.5/novo.txt", "/1.5/mudou.txt", "/" + java), requests);
		assertEquals("servidor 1.5/mudou.txt", read("1.5/mudou.txt"));
		assertEquals("servidor " + java, read(java));
		assertEquals("antigo 14", read("1.5/igual.txt"));
		assertEquals("Atualização concluída! 100", shown.get(shown.size() - 1));
	}

	@Test
	void downloadUpdatesWritesOnlyInsideTheFolderAndOnlyWhatTheHashSays() throws Exception {
		// With baseDir one level down, ../fora.txt would land in dir itself, where the check below
		// can see it.
		Main.baseDir = new File(dir, "ElraVik");
		served.put("/../fora.txt", "fora");
		served.put("/1.5/errado.txt", "errado");
		write("ElraVik/updates.json", "{\"base\":\"" + base() + "\",\"files\":{\"1.5\":[" + entry("../fora.txt", md5("fora"), false) + ","
				+ entry("1.5/errado.txt", md5("certo"), true) + "]},\"java\":{\"" + EnumOS.getOs() + "\":[]}}");

		// False because neither entry can be applied: one points outside the folder, the other's
		// body doesn't match its hash.
		assertFalse(Updater.downloadUpdates(Updater.Version.v1_5));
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
			// The first call fails with 404; the second must then fail and leave no a.jar even
			// though /a.jar is served over plain HTTP.
			assertFalse(Updater.download(base() + "/sumiu.jar", dir + "/sumiu.jar"));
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

	@Test
	void selfUpdaterGoesOnWhenNoNewerUpdater() {
		// The served version equals Main.version, so nothing newer exists: only the manifest is
		// fetched and no bin/updater.jar appears.
		served.put("/v3/updates.json", "{\"updater\":{\"version\":" + Main.version + ",\"file\":\"" + base() + "/updater.jar\"}}");
		Main.updatesUrl = base() + "/v3/updates.json";

		assertTrue(SelfUpdater.downloadUpdates());
		assertEquals(List.of("/v3/updates.json"), requests);
		assertFalse(new File(dir, "bin/updater.jar").exists());
	}

	@Test
	void updateFolderStructureCopiesDataIntoTheVersionFolder() throws IOException {
		write("data/options.txt", "a");
		write("data/mods/mod.txt", "b");

		// Files under data/ are copied to 1.5/data/ with their subfolders, and the old folder gets
		// three notes.
		UpdateFolderStructure.update();
		assertEquals("a", read("1.5/data/options.txt"));
		assertEquals("b", read("1.5/data/mods/mod.txt"));
		for (String note : List.of("1 - ESSA PASTA É ANTIGA.txt", "2 - E NÃO É MAIS UTILIZADA.txt", "3 - VOCÊ PODE APAGAR ESSA PASTA.txt"))
			assertTrue(new File(dir, "data/" + note).exists(), note);
	}

	@Test
	void versionOverrideSendsTheVersionToAnotherFolder() throws IOException {
		// The 1.5 line is second, so the lookup must match by key, not take the first line.
		write("version-override.txt", "1.8=Y\n1.5=X\n");

		assertEquals("X", Main.getVersionOverride(Updater.Version.v1_5).name);
	}
}
