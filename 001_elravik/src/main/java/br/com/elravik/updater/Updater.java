/*
 * Runs the update on a background thread: after the optional self-update it migrates old folders,
 * resolves the version override, checks every listed file against its MD5 hash, starts the
 * launcher with the bundled Java runtime and exits. The file list comes from the updates.json
 * saved by SelfUpdater and joins the version's files with the runtime files for the current
 * system.
 */
package br.com.elravik.updater;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;

import javax.swing.JOptionPane;

import static br.com.elravik.updater.EnumOS.getOs;
import static br.com.elravik.updater.Main.baseDir;
import static br.com.elravik.updater.Main.getVersionOverride;
import static br.com.elravik.updater.Main.log;
import static br.com.elravik.updater.Main.ui;

public class Updater {

	/**
	 * A null version means the self-update step runs first, followed by a call with v1_5 that
	 * starts a second thread. The launcher is started and the process exits even when the file
	 * update failed.
	 */
	public static void update(Version v) {
		new Thread(() -> {
			ui.showText("Procurando atualizações..");
			if (v == null) {
				SelfUpdater.downloadUpdates();
				update(Version.v1_5);
			} else {
				UpdateFolderStructure.update();
				Version finalVersion = getVersionOverride(v);
				if (!downloadUpdates(finalVersion))
					log("Update failed.");
				ui.showText("Iniciando..", 100);
				runLauncher(new File(baseDir, finalVersion.name));
				System.exit(0);
			}
		}).start();
	}

	private static void runLauncher(File baseDir) {
		// Outside Windows the bundled runtime is made executable first; if chmod cannot be
		// started, the launcher is not started either.
		if (getOs() != EnumOS.WINDOWS_X32 && getOs() != EnumOS.WINDOWS_X64) {
			ProcessBuilder builder = new ProcessBuilder("chmod", "-R", "755", "./bin/java/" + getOs());
			builder.directory(Main.baseDir);
			try {
				System.out.println(builder.start().waitFor());
			} catch (Exception e) {
				e.printStackTrace();
				return;
			}
		}

		// The baseDir parameter is the version folder, so bin/launcher.jar resolves inside it,
		// while the java path is built from Main.baseDir.
		ProcessBuilder builder = new ProcessBuilder(getOs().java().getAbsolutePath(), "-jar", "bin/launcher.jar");
		builder.directory(baseDir);
		try {
			builder.start();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	static boolean downloadUpdates(Version version) {

		// variaveis
		String updatesFilePath = baseDir.getAbsolutePath() + "/updates.json";

		// carrega a lista de arquivos
		try {
			FileReader reader = new FileReader(updatesFilePath);
			JsonObject updates = new JsonParser().parse(reader).getAsJsonObject();
			reader.close();

			// variaveis
			String base = updates.get("base").getAsString();
			JsonObject versions = updates.getAsJsonObject("files");
			JsonArray files = versions.getAsJsonArray(version.name);
			// Runtime entries are appended to the version's list in memory only, keyed by the OS
			// folder name such as "linux-x64".
			files.addAll(updates.getAsJsonObject("java").getAsJsonArray(EnumOS.getOs().toString()));
			int i = 0;


			// percorre a lista
			for (JsonElement f : files) {

				// prepara os dados
				i++;
				JsonObject entry = f.getAsJsonObject();
				String file = entry.get("file").getAsString();
				String hash = entry.get("hash").getAsString();
				boolean force = entry.get("force").getAsBoolean();


				// calcula o md5
				ui.showText("Verificando: " + file, i * 100 / files.size());
				String localHash = getMd5(baseDir + "/" + file);
				// A file is kept when it exists and is either not forced or already matches the
				// hash. A missing file is always fetched, and a forced one is fetched when its
				// hash differs.
				if (localHash != null && (!force || localHash.equalsIgnoreCase(hash)))
					continue;


				// baixa se necessario
				String downloadUrl = base + "/" + file.replaceAll(" ", "%20");
				String saveAs = baseDir + "/" + file;
				System.out.println(downloadUrl + " --> " + saveAs);
				ui.showText("Atualizando: " + saveAs, i * 100 / files.size());
				// A target whose normalized path falls outside baseDir, a failed download and a
				// hash mismatch after downloading all count as failures. Only a forced file aborts
				// the update; other failures are logged and skipped.
				if (!Paths.get(saveAs).normalize().startsWith(baseDir.toPath().normalize()) || !download(downloadUrl, saveAs) || !hash.equalsIgnoreCase(getMd5(saveAs))) {
					log("Failed to download " + downloadUrl + " to " + saveAs);
					if (force) {
						JOptionPane.showMessageDialog(null, "Ops! Um erro aconteceu, não foi possível atualizar o arquivo: " + saveAs, "Erro", JOptionPane.ERROR_MESSAGE);
						return false;
					}
				}
			}


			// concluido
			ui.showText("Atualização concluída!", 100);
			return true;

		} catch (Exception e) {
			log(e);
		}

		return false;
	}

	/**
	 * Shared by all downloads: it is set after the first failure and stays set, so later failures
	 * get no second attempt.
	 */
	private static boolean retried;

	public static boolean download(String url, String saveAs) {
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(60_000);
			conn.setReadTimeout(60_000);
			conn.setRequestMethod("GET");
			conn.setRequestProperty("User-Agent", "Updater");
			try (InputStream in = conn.getInputStream()) {
				File file = new File(saveAs);
				File dir = file.getParentFile();
				if (!dir.exists()) {
					if (!dir.mkdirs()) {
						Main.log("Failed to mkdir: " + dir.getAbsolutePath());
						return false;
					}
				}
				Files.copy(in, Paths.get(saveAs), StandardCopyOption.REPLACE_EXISTING);
				return true;
			}
		} catch (Exception e) {
			// na primeira falha, tenta novamente, pelo mesmo endereço
			if (!retried) {
				retried = true;
				return download(url, saveAs);
			}
			log(e);
		}
		return false;
	}

	private static String getMd5(String file) {
		try {

			MessageDigest md = MessageDigest.getInstance("MD5");
			byte[] digest = md.digest(Files.readAllBytes(Paths.get(file)));
			BigInteger bigInt = new BigInteger(1, digest);
			// BigInteger drops leading zero bytes, so %032x pads the hex back to 32 characters to
			// match the hashes in the list; a missing file returns null without a dialog.
			return String.format("%032x", bigInt);

		} catch (FileNotFoundException | NoSuchFileException e) {
		} catch (Exception e) {
			log(e);
		}
		return null;
	}

	public enum Version {
		v1_5("1.5"),
		OVERRIDE("UNK"),
		;

		String name;

		Version(String name) {
			this.name = name;
		}
	}
}
