/*
 * Downloads the update list to ElraVik/updates.json, where Updater.downloadUpdates later reads it,
 * and replaces the running updater when the list names a newer one. The newer jar is saved to
 * bin/updater.jar and started as a new process with the "copy" argument. This process then exits
 * so the new one can copy itself into place.
 */
package br.com.elravik.updater;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.FileReader;

import javax.swing.JOptionPane;

import static br.com.elravik.updater.Main.baseDir;
import static br.com.elravik.updater.Main.log;
import static br.com.elravik.updater.Main.ui;
import static br.com.elravik.updater.Main.updatesUrl;

public class SelfUpdater {

	static boolean downloadUpdates() {

		// variaveis
		String updatesFilePath = baseDir.getAbsolutePath() + "/updates.json";

		// prints
		log(updatesUrl);
		log(updatesFilePath);

		// atualiza o arquivo de definicoes
		if (!Updater.download(updatesUrl, updatesFilePath)) {
			log("Failed to download " + updatesUrl);
			JOptionPane.showMessageDialog(null, "Ops! Um erro aconteceu, não foi possível iniciar a atualização. [1]", "Erro", JOptionPane.ERROR_MESSAGE);
			return false;
		}

		try {
			FileReader reader = new FileReader(updatesFilePath);
			JsonObject updates = new JsonParser().parse(reader).getAsJsonObject();
			reader.close();

			// se encontrar uma nova versao, atualiza e reinicia
			if (updates.has("updater")) {
				JsonObject updater = updates.getAsJsonObject("updater");
				int version = updater.get("version").getAsInt();
				if (version > Main.version) {
					String saveAs = baseDir + "/bin/updater.jar";
					ui.showText("Nova versão encontrada, atualizando..");
					if (!Updater.download(updater.get("file").getAsString(), saveAs)) {
						log("Failed to download updater");
						JOptionPane.showMessageDialog(null, "Ops! Um erro aconteceu, não foi possível iniciar a atualização. [2]", "Erro", JOptionPane.ERROR_MESSAGE);
					} else {
						try {
							File path = new File(".");
							ProcessBuilder processBuilder = new ProcessBuilder("java", "-jar", "ElraVik/bin/updater.jar", "copy");
							processBuilder.directory(path);
							processBuilder.start();
							// The short wait lets the new process start before this one exits;
							// Main in copy mode then sleeps 1.5 s before overwriting the jar.
							Thread.sleep(750);
							System.exit(0);
						} catch (Exception e) {
							Main.log(e);
						}
					}
				}
			}

			// Reached when no newer updater is listed and also when its download failed;
			// Updater.update ignores the result and goes on with the file update either way.
			return true;

		} catch (Exception e) {
			log(e);
		}

		return false;
	}
}
