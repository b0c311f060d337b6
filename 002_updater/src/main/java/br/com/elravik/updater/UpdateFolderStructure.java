/*
 * One-time migration that copies ElraVik/data into ElraVik/1.5/data, skipped when the source is
 * missing or the destination already exists. It walks the tree twice using shared static state:
 * the first pass only counts files into total, and the second copies them and advances curr, so
 * progress is curr/total. Afterwards three marker text files are left in the old folder.
 */
package br.com.elravik.updater;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

@Deprecated
public class UpdateFolderStructure {
	
	private static Main.DownloadCallback cb;
	private static boolean dummyRun = true;
	private static int curr = 0;
	private static int total = 0;
	
	public static void update(Main.DownloadCallback cb) {
		UpdateFolderStructure.cb = cb;
		
		try {
			File from = new File(Main.baseDir, "data");
			if (!from.exists()) return;
			File to = new File(Main.baseDir, "1.5/data");
			if (to.exists()) return;
			
			to.mkdirs();
			// First pass only counts the files, second pass copies them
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
		// A non-directory argument ends the recursion; subfolders are created in both passes.
		if (!from.isDirectory() || !to.isDirectory()) return;
		File[] files = from.listFiles();
		
		for (File file : files) {
			File t = new File(to, file.getName());
			if (file.isDirectory()) {
				t.mkdirs(); 
				copy(file, t);
			} else {
				try {
					// Example: after 3 of 12 files are copied, 3 * 100 / 12 / 100 gives 0.25.
					float p = curr * 100.0F / total / 100.0F;
					cb.call("Verificando: " + file.getName(), p);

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
