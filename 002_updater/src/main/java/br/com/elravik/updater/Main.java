/*
 * Entry point of a JavaFX updater that keeps a game client under ./ElraVik current and then starts
 * its launcher. main prepares the ElraVik and ElraVik/bin folders, may finish a pending
 * self-replacement, and starts JavaFX. start shows the progress screen and runs SelfUpdater on a
 * background thread before switching to the home screen. Each home button starts another
 * background pass that migrates old data, applies any version override, syncs that version's files
 * through Updater, starts the launcher and exits. Worker threads report progress only through
 * DownloadCallback, which posts to the FX thread and reads the shared scene field.
 */
package br.com.elravik.updater;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

import javafx.application.Application;
import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXMLLoader;
import javafx.scene.Scene;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.image.Image;
import javafx.stage.Stage;
import javafx.stage.WindowEvent;

import javax.swing.JOptionPane;

public class Main extends Application {
	
	/**
	 * SelfUpdater compares this with updater.version in the manifest; a larger manifest number
	 * triggers self-replacement.
	 */
	public static final int version = 1012;
	/**
	 * Default manifest location; main replaces it with the ELRAVIK_UPDATES_URL environment
	 * variable when that is set.
	 */
	public static String updatesUrl = "https://updater.gameserver.example/v3/updates.json";
	/**
	 * Set once in main before launch; every class uses it as the root for the manifest, downloads
	 * and per-version folders.
	 */
	public static File baseDir;
	/**
	 * Replaced on each screen switch; DownloadCallback looks up its widgets when it runs, so
	 * progress goes to whichever scene is current.
	 */
	private Scene scene;
	
    public static void main(String[] args) {		
		if (System.getenv("ELRAVIK_UPDATES_URL") != null) updatesUrl = System.getenv("ELRAVIK_UPDATES_URL");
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
		    	
    	// Second stage of self-update: SelfUpdater starts this jar with the single argument copy
    	// and exits about 750 ms later. The 1500 ms wait lets that process finish before
    	// ./ElraVik.jar is overwritten with bin/updater.jar. A failed copy is reported and startup
    	// continues.
    	if (args.length == 1 && args[0].equalsIgnoreCase("copy")) {
	    	try { Thread.sleep(1500L); } catch (InterruptedException e) { log(e); }
			try {
				Files.copy(Paths.get(bin.getAbsolutePath() + "/updater.jar"), Paths.get(baseDir.getParentFile().getAbsolutePath() + "/ElraVik.jar"), StandardCopyOption.REPLACE_EXISTING);				
			} catch (IOException e) {
				log(e);
			}
    	}
    	
        launch(args);
    }
	
    static void log(String log) {
    	System.out.println(log);
    }
    
    /**
     * Besides printing the trace, shows it in a modal Swing dialog, so the calling thread waits
     * until the user dismisses it.
     */
    static void log(Exception e) {
    	e.printStackTrace();
    	
    	try (StringWriter sw = new StringWriter(); PrintWriter pw = new PrintWriter(sw)) {
    	    e.printStackTrace(pw);
    	    String st = sw.toString();
        	JOptionPane.showMessageDialog(null, "Ops! Parece que um erro aconteceu, caso o problema persista, entre em contato com a STAFF. (1012)\n\nErro:\n\n" + st, "Erro", JOptionPane.ERROR_MESSAGE);
    	} catch (Exception e2) {
    		e2.printStackTrace();
    	}
    }
	
	@Override
	public void start(Stage stage) {
		// Closing the window ends the whole process, including any download thread still running.
		stage.setOnCloseRequest(new EventHandler<WindowEvent>() {
			@Override
			public void handle(WindowEvent event) {
				System.exit(0);
			}
		});
		
		stage.getIcons().add(new Image(getClass().getResourceAsStream("icon.jpg")));
		stage.setResizable(false);
		stage.setTitle("ElraVik");
		// A null version selects the startup pass: self-update check, then the home screen.
		update(stage, null);
		stage.show();
	}
	
	private void home(Stage stage) {
		try {			
			scene = new Scene(FXMLLoader.load(getClass().getResource("home.fxml")));
			stage.setScene(scene);
			
			scene.lookup("#playChronos").addEventHandler(ActionEvent.ACTION, new EventHandler<ActionEvent>() {
				@Override
				public void handle(ActionEvent event) {
					update(stage, Updater.Version.v1_8);					
				}
			});
			
			scene.lookup("#playLegacy").addEventHandler(ActionEvent.ACTION, new EventHandler<ActionEvent>() {
				@Override
				public void handle(ActionEvent event) {
					update(stage, Updater.Version.v1_5);					
				}
			});
		} catch (IOException e) {
			log(e);
			e.printStackTrace();
		}
	}
	
	private void update(Stage stage, Updater.Version version) {
		try {
			scene = new Scene(FXMLLoader.load(getClass().getResource("updating.fxml")));
			stage.setScene(scene);
		} catch (IOException e) {
			log(e);
			e.printStackTrace();
		}
		
		// Network and disk work run off the FX thread; screen changes go back through
		// Platform.runLater or DownloadCallback.
		new Thread(new Runnable() {
			@Override
			public void run() {
				DownloadCallback downloadCallback = new DownloadCallback();
				downloadCallback.call("Procurando atualizações..", 1f);
				
				if (version == null) {
					SelfUpdater.downloadUpdates(downloadCallback);
					
					Platform.runLater(new Runnable() {						
						@Override
						public void run() {
							home(stage);							
						}
					});
				} else {
					UpdateFolderStructure.update(downloadCallback);
					// The override is resolved before the sync, so the file list and the launch
					// folder both use the overridden name.
					Updater.Version finalVersion = getVersionOverride(version);
					
					// A failed sync is only logged; the launcher is started regardless.
					if (!Updater.downloadUpdates(downloadCallback, finalVersion)) {
						log("Update failed.");
					}
						
					downloadCallback.call("Iniciando..", 1f);		
					runLauncher(new File(baseDir, finalVersion.name));
					System.exit(0);
				}
			}
		}).start();
		
	}
	
	public class DownloadCallback {
		public void call(String text, float progress) {
			Platform.runLater(new Runnable() {
				@Override
				public void run() {
					ProgressBar bar = (ProgressBar) scene.lookup("#progressBar");
					// Screens without a #progressBar, such as home, turn the update into a no-op.
					if (bar == null) return;
					bar.setProgress(progress);
					
					Label label = (Label) scene.lookup("#text");
					label.setText(text);
				}
			});
		}
	}
	
	/**
	 * Starts bin/launcher.jar with the given version folder as working directory, e.g.
	 * ElraVik/1.8/bin/launcher.jar, without waiting for it; the caller exits right after.
	 */
	private static void runLauncher(File baseDir) {
    	ProcessBuilder builder = new ProcessBuilder("java", "-jar", "bin/launcher.jar");
		builder.directory(baseDir);
    	try {
			builder.start();
		} catch (IOException e) {
			e.printStackTrace();
		}
    }
	
	/**
	 * Looks in version-override.txt for a key=value line whose key equals the version's name; for
	 * example 1.8=beta returns OVERRIDE renamed to beta, so files come from the manifest's beta
	 * list and the launcher runs from ElraVik/beta. Lines that don't split into exactly two parts
	 * are skipped. With no file or no match, the given version comes back unchanged, and read
	 * errors are printed and ignored.
	 */
	private static Updater.Version getVersionOverride(Updater.Version version) {
		try {
			File file = new File(baseDir, "version-override.txt");
			if (file.exists()) {				
				BufferedReader reader = new BufferedReader(new FileReader(file));
				
				while (reader.ready()) {
					String line = reader.readLine();
					String[] args = line.split("=");
					
					if (args.length == 2) {
						if (args[0].equals(version.name)) {
							version = Updater.Version.OVERRIDE;
							version.name = args[1];
							break;
						}
					}
				}
				
				reader.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return version;
	}
}
