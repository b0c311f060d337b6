/*
 * Entry point that makes sure ElraVik and ElraVik/bin exist under the working directory, finishes
 * a pending self-update when asked, opens the Swing window and hands off to Updater on a
 * background thread. It also holds the static state the other classes read (update list URL, base
 * directory, UI), along with the logging helpers and the version override lookup.
 */
package br.com.elravik.updater;

import br.com.elravik.updater.swing.HomeUI;
import br.com.elravik.updater.swing.UI;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.UIManager;

public class Main {

	// VERSAO
	public static final int version = 20231;

	// PARAMETROS
	public static String updatesUrl = "https://updater.launcher.example/v3/updates.json";
	public static File baseDir;
	public static UI ui;

	public static void main(String[] args) {
		if (System.getenv("ELRAVIK_UPDATES_URL") != null) updatesUrl = System.getenv("ELRAVIK_UPDATES_URL");

		// CONFIGURA O CAMINHO BASE DO UPDATER
		baseDir = new File(".", "ElraVik");
		if (!baseDir.exists()) {
			if (!baseDir.mkdirs()) {
				log("Failed to mkdir: " + baseDir.getAbsolutePath());
				System.exit(0);
			}
		}

		File bin = new File(baseDir, "bin");
		if (!bin.exists()) {
			if (!bin.mkdirs()) {
				log("Failed to mkdir: " + bin.getAbsolutePath());
				System.exit(0);
			}
		}

		// COPIA O UPDATER DO /BIN PARA A RAIZ
		if (args.length == 1 && args[0].equalsIgnoreCase("copy")) {
			try {
				Thread.sleep(1500);
			} catch (InterruptedException e) {
				log(e);
			}
			try {
				Files.copy(Paths.get(bin.getAbsolutePath() + "/updater.jar"), Paths.get(baseDir.getParentFile().getAbsolutePath() + "/ElraVik.jar"), StandardCopyOption.REPLACE_EXISTING);
			} catch (IOException e) {
				Main.log(e);
			}
		}

		try {
			if (System.getProperty("os.name").toLowerCase().contains("mac")) {
				System.setProperty("apple.awt.application.name", "ElraVik");
				System.setProperty("apple.awt.application.icon", Main.class.getResource("icon.jpg").getFile());
			}
		} catch (Throwable ignored) {
		}

		try {
			for (UIManager.LookAndFeelInfo look : UIManager.getInstalledLookAndFeels()) {
				if ("Windows".equals(look.getName())) {
					UIManager.setLookAndFeel(look.getClassName());
					break;
				}
			}
		} catch (Exception ignored) {
		}
		JFrame display = (JFrame) (ui = new HomeUI());
		display.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		display.setIconImage(new ImageIcon(Main.class.getResource("icon.jpg")).getImage());
		display.setResizable(false);
		display.setTitle("ElraVik");
		display.pack();
		display.setLocationRelativeTo(null);
		display.setVisible(true);

		// LOOPBACK TO UPDATER
		Updater.update(null);


	}

	public static void log(String log) {
		System.out.println(log);
	}

	public static void log(Exception e) {
		e.printStackTrace();
		try (StringWriter sw = new StringWriter();
			 PrintWriter pw = new PrintWriter(sw)) {
			e.printStackTrace(pw);
			String st = sw.toString();
			JOptionPane.showMessageDialog(null, "Ops! Parece que um erro aconteceu, caso o problema persista, entre em contato com a STAFF. (20231)\n\nErro:\n\n" + st, "Erro", JOptionPane.ERROR_MESSAGE);
		} catch (Exception oof) {
			oof.printStackTrace();
		}
	}

	/**
	 * Reads key=value lines from version-override.txt. The first line whose key equals v.name
	 * returns the OVERRIDE constant with its name set to the value, so "1.5=1.5-test" makes
	 * "1.5-test" the version folder and the file list key. Lines with no '=' or with more than one
	 * are ignored, and any error leaves v unchanged.
	 */
	public static Updater.Version getVersionOverride(Updater.Version v) {
		try {
			File file = new File(baseDir, "version-override.txt");
			if (file.exists()) {
				BufferedReader reader = new BufferedReader(new FileReader(file));
				while (reader.ready()) {
					String line = reader.readLine();
					String[] args = line.split("=");
					if (args.length == 2 && args[0].equals(v.name)) {
						v = Updater.Version.OVERRIDE;
						v.name = args[1];
						break;
					}
				}
				reader.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return v;
	}
}
