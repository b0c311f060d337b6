/*
 * Loads key=value settings from a file once at construction, when the file exists, and serves
 * reads that fall back to a default. Each write changes the in-memory map and then rewrites the
 * file. Read and write errors are only logged, so callers always get a value back.
 */
package br.com.elravik.launcher;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

/**
 * Configuracoes do launcher (chave=valor), gravadas na pasta do jogo.
 */
final class Config {
    private final File arquivo;
    private final Properties valores = new Properties();

    Config(File arquivo) {
        this.arquivo = arquivo;
        if (!arquivo.isFile()) return;
        try (InputStream in = new FileInputStream(arquivo)) {
            valores.load(in);
        } catch (IOException e) {
            Log.linha("falha ao ler " + arquivo + ": " + e);
        }
    }

    String texto(String chave, String padrao) {
        return valores.getProperty(chave, padrao);
    }

    double decimal(String chave, double padrao) {
        try {
            // A missing key becomes "", which parseDouble rejects, so missing, blank or
            // non-numeric values all return padrao. For example, " 1.5 " gives 1.5 once trimmed.
            return Double.parseDouble(valores.getProperty(chave, "").trim());
        } catch (NumberFormatException e) {
            return padrao;
        }
    }

    void grava(String chave, String valor) {
        valores.setProperty(chave, valor);
        // Rewrites the whole file with every key. If the write fails, the new value stays only in
        // memory.
        try (OutputStream out = new FileOutputStream(arquivo)) {
            valores.store(out, "ElraVik Launcher");
        } catch (IOException e) {
            Log.linha("falha ao gravar " + arquivo + ": " + e);
        }
    }
}
