/*
 * Moves the old ElraVik/data folder into ElraVik/1.5/data once and leaves three marker files in
 * the old folder; it does nothing when the old folder is missing or the new one exists. The same
 * recursive walk runs twice: the first pass counts files into total, and the second copies them
 * and advances curr for progress.
 */
package br.com.elravik.updater;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import static br.com.elravik.updater.Main.baseDir;
import static br.com.elravik.updater.Main.ui;

@Deprecated
public class UpdateFolderStructure {

	private static boolean dummyRun = true;
	private static int curr = 0;
	private static int total = 0;

	public static void update() {
		try {
			File from = new File(baseDir, "data");
			File to = new File(baseDir, "1.5/data");

			if (!from.exists())
				return;

			if (to.exists())
				return;

			to.mkdirs();

			// primeira passada apenas conta os arquivos, a segunda copia
			copy(from, to);

			dummyRun = false;

			copy(from, to);

			new File(from, "1 - ESSA PASTA É ANTIGA.txt").createNewFile();
			new File(from, "2 - E NÃO É MAIS UTILIZADA.txt").createNewFile();
			new File(from, "3 - VOCÊ PODE APAGAR ESSA PASTA.txt").createNewFile();

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private static void copy(File from, File to) {

		if (!from.isDirectory() || !to.isDirectory())
			return;

		for (File file : from.listFiles()) {

			File t = new File(to, file.getName());

			if (file.isDirectory()) {
				t.mkdirs();
				copy(file, t);
			} else {
				try {

					// With total 40 and 10 files copied this shows 25%; during the counting pass
					// curr is still 0, so it shows 0. Subdirectories are already created in that
					// first pass.
					int p = total == 0 ? 0 : curr * 100 / total;
					ui.showText("Verificando: " + file.getName(), p);

					if (dummyRun) {
						total++;
					} else {
						Files.copy(file.toPath(), t.toPath(), StandardCopyOption.REPLACE_EXISTING);
						curr++;
					}

				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}
}
