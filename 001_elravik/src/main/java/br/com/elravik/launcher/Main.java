package br.com.elravik.launcher;

import java.io.File;

import javax.swing.SwingUtilities;

/**
 * Entrada do launcher.jar: o updater o inicia na pasta do jogo (ex.: ElraVik/1.5).
 */
public final class Main {
    private Main() { }

    public static void main(String[] args) {
        final Core core = new Core(new File(System.getProperty("user.dir")));
        final String erro = core.verificar();
        Log.linha("launcher v" + Versao.NUMERO + " iniciado em " + core.pasta
                + (erro == null ? "" : " | " + erro.replace('\n', ' ')));
        SwingUtilities.invokeLater(new Runnable() {
            public void run() { new Ui(core, erro == null, erro).mostrar(); }
        });
    }
}
