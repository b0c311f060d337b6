/*
 * Puts a timestamp on each line, prints it to standard output and appends it to launcher.log.
 * Being synchronized keeps lines from different threads from mixing.
 */
package br.com.elravik.launcher;

import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Log do launcher, na pasta do jogo.
 */
final class Log {
    private Log() { }

    static synchronized void linha(String texto) {
        String l = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()) + "  " + texto;
        System.out.println(l);
        // The relative path resolves against the working directory, which Main also uses as the
        // game folder. The true flag appends instead of truncating.
        try (PrintWriter out = new PrintWriter(new FileWriter("launcher.log", true))) {
            out.println(l);
        } catch (IOException e) {
            System.err.println("falha ao gravar launcher.log: " + e);
        }
    }
}
