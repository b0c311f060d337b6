/*
 * Downloads the update manifest to ElraVik/updates.json, which Updater later reads. When its
 * updater.version is above Main.version, it also downloads the new updater jar and hands off to
 * it. Returns false when the manifest can't be fetched or parsed; otherwise it returns true, even
 * when the jar download failed after its error dialog.
 */
package br.com.elravik.updater;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.FileReader;

import javax.swing.JOptionPane;

public class SelfUpdater {	
	static boolean downloadUpdates(Main.DownloadCallback callback) {
		String updatesFilePath = Main.baseDir.getAbsolutePath() + "/updates.json";
		
		Main.log(Main.updatesUrl);
		Main.log(updatesFilePath);
		
		if (!Updater.download(Main.updatesUrl, updatesFilePath)) {
			Main.log("Failed to download " + Main.updatesUrl);
        	JOptionPane.showMessageDialog(null, "Ops! Um erro aconteceu, não foi possível iniciar a atualização. [1]", "Erro", JOptionPane.ERROR_MESSAGE);
			return false;
		}
		
		try {
			FileReader reader = new FileReader(updatesFilePath);
			JsonObject updates = new JsonParser().parse(reader).getAsJsonObject();
			reader.close();
			
			if (updates.has("updater")) {
				JsonObject updater = updates.getAsJsonObject("updater");
				
				int version = updater.get("version").getAsInt();
				if (version > Main.version) {
					String saveAs = Main.baseDir + "/bin/updater.jar";
					callback.call("Nova versão encontrada, atualizando..", 0f);
				
					if (!Updater.download(updater.get("file").getAsString(), saveAs)) {
						Main.log("Failed to download updater");
			        	JOptionPane.showMessageDialog(null, "Ops! Um erro aconteceu, não foi possível iniciar a atualização. [2]", "Erro", JOptionPane.ERROR_MESSAGE);
					} else {
						try {
					    	// The child runs with the copy argument from the current folder, where
					    	// Main copies bin/updater.jar over ElraVik.jar; this process exits
					    	// after a short wait.
					    	ProcessBuilder builder = new ProcessBuilder("java", "-jar", "ElraVik/bin/updater.jar", "copy");
							builder.directory(new File("."));
					    	builder.start();							
							
							Thread.sleep(750);
						    System.exit(0);
						} catch (Exception e) {
							Main.log(e);
						}
					}
				}
			}
	    	
	    	return true;
		} catch (Exception e) {
			Main.log(e);
		}
		
		return false;
	}
}
