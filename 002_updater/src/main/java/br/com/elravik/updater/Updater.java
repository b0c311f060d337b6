/*
 * Syncs one game version's files against the manifest that SelfUpdater saved to
 * ElraVik/updates.json, and supplies the HTTP download both classes use. Each entry in
 * files[version.name] has a relative path, an MD5 hash and a force flag. Files are fetched from
 * the manifest's base URL, kept inside baseDir and checked against the hash.
 */
package br.com.elravik.updater;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;

import javax.swing.JOptionPane;
import javax.xml.bind.DatatypeConverter;

public class Updater {
	
	/**
	 * Process-wide and never cleared, so only the first failed download in the whole run gets a
	 * second attempt.
	 */
	private static boolean retried;
	
	static boolean downloadUpdates(Main.DownloadCallback callback, Version version) {
		String updatesFilePath = Main.baseDir.getAbsolutePath() + "/updates.json";
		
		try {
			FileReader reader = new FileReader(updatesFilePath);
			JsonObject updates = new JsonParser().parse(reader).getAsJsonObject();
			reader.close();
			
			String base = updates.get("base").getAsString();
			JsonObject versions = updates.getAsJsonObject("files");
			JsonArray files = versions.getAsJsonArray(version.name);
			
			int i = 0;
			for (JsonElement f : files) {
				i++;
				JsonObject entry = f.getAsJsonObject();				
				String file = entry.get("file").getAsString();
				String hash = entry.get("hash").getAsString();
				boolean force = entry.get("force").getAsBoolean();
				
				// Integer division happens before scaling: entry 1 of 3 gives 100 / 3 = 33, then
				// 0.33.
				callback.call("Verificando: " + file, (float) (i * 100 / files.size() / 100.0));
				String localHash = getMd5(Main.baseDir + "/" + file);
				// Missing files are always fetched; an existing file is replaced only when its
				// entry is forced and the hash differs, so non-forced files that already exist are
				// left as they are.
				if (localHash == null || (force && !localHash.equalsIgnoreCase(hash))) {
					String downloadUrl = base + "/" + file.replaceAll(" ", "%20");
					String saveAs = Main.baseDir + "/" + file;
					
					System.out.println(downloadUrl + " --> " + saveAs);

					callback.call("Atualizando: " + saveAs, (float) (i * 100 / files.size() / 100.0));
					// The checks short-circuit in order: a path that normalizes outside baseDir,
					// for example through .., is never downloaded, and the hash is checked only
					// after a successful download. Failures on non-forced entries are logged and
					// the loop continues.
					if (!Paths.get(saveAs).normalize().startsWith(Main.baseDir.toPath().normalize()) || !download(downloadUrl, saveAs) || !hash.equalsIgnoreCase(getMd5(saveAs))) {
						Main.log("Failed to download " + downloadUrl + " to " + saveAs);
						
						if (force) {
							JOptionPane.showMessageDialog(null, "Ops! Um erro aconteceu, não foi possível atualizar o arquivo: " + saveAs, "Erro", JOptionPane.ERROR_MESSAGE);
							return false;
						}
					}
				}
			}
			
	    	callback.call("Atualização concluída!", 1f);
	    	
	    	return true;
		} catch (Exception e) {
			Main.log(e);
		}
		
		return false;
	}
	
	/**
	 * Creates missing parent folders and overwrites any existing file; any exception returns
	 * false, after the single retry if it is still unused.
	 */
	public static boolean download(String url, String saveAs) {
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(60 * 1000);
			conn.setReadTimeout(60 * 1000);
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
			// After the first failure, tries once more at the same address
			if (!retried) {
				retried = true;
				return download(url, saveAs);
			} else {
				Main.log(e);
			}
		}
		
		return false;
	}

	/**
	 * Returns uppercase hex, which callers compare case-insensitively. A missing file gives null,
	 * which downloadUpdates treats as needing a download; other read errors also give null after
	 * being reported.
	 */
	private static String getMd5(String file) {
		try {			
			byte[] hash = MessageDigest.getInstance("MD5").digest(Files.readAllBytes(Paths.get(file)));	        
			
			return DatatypeConverter.printHexBinary(hash);
		} catch (FileNotFoundException | NoSuchFileException e) {
			return null;
		} catch (Exception e) {
			Main.log(e);
			return null;
		}
	}
	
	public static enum Version {
		v1_5("1.5"),
		v1_8("1.8"),
		OVERRIDE("UNK");
		
		/**
		 * Key into the manifest's files object and folder name under baseDir; getVersionOverride
		 * rewrites it on OVERRIDE.
		 */
		String name;
		
		private Version(String name) {
			this.name = name;
		}
	}

}
