package br.com.elravik.launcher;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Estado do launcher e inicio do jogo (cliente Minecraft 1.5 na pasta do jogo).
 */
public final class Core {

    /** Motivo, para o jogador, de o jogo nao ter iniciado. */
    public static final class Falha extends Exception {
        private static final long serialVersionUID = 1L;
        Falha(String msg) { super(msg); }
    }

    final File pasta;
    final Config ini;
    final String versao;
    final boolean jvm64;
    final int ramMb;

    Core(File pasta) {
        this.pasta = pasta;
        this.ini = new Config(new File(pasta, "launcher.properties"));
        this.versao = pasta.getName();
        this.jvm64 = "64".equals(System.getProperty("sun.arch.data.model"));
        // uma JVM de 32 bits nao aloca muito mais que 1 GB
        this.ramMb = jvm64 ? 2048 : 1024;
    }

    static boolean nickValido(String nick) {
        return nick != null && nick.matches("[A-Za-z0-9_]{3,16}");
    }

    /** Null quando os arquivos do jogo estao na pasta; senao, quais faltam e onde. */
    String verificar() {
        if (new File(pasta, "bin/minecraft.jar").isFile()) return null;
        return "Arquivos do jogo não encontrados em:\n" + pasta.getAbsolutePath()
                + "\n\nFalta: bin/minecraft.jar\n\nAbra o ElraVik.jar para baixar o jogo.";
    }

    void lancar(String nick) throws Falha {
        String[] jars = new File(pasta, "bin").list(new FilenameFilter() {
            public boolean accept(File dir, String nome) { return nome.endsWith(".jar") && !nome.equals("launcher.jar"); }
        });
        StringBuilder cp = new StringBuilder();
        for (String jar : jars) cp.append(cp.length() == 0 ? "" : File.pathSeparator).append("bin/").append(jar);

        List<String> cmd = new ArrayList<String>();
        cmd.add(new File(System.getProperty("java.home"), "bin/java").getAbsolutePath());
        cmd.add("-Xmx" + ramMb + "M");
        cmd.add("-Djava.library.path=bin/natives");
        cmd.add("-cp");
        cmd.add(cp.toString());
        cmd.add("net.minecraft.client.Minecraft");
        cmd.add(nick);
        Log.linha("iniciando: " + cmd);
        try {
            new ProcessBuilder(cmd).directory(pasta).inheritIO().start();
        } catch (IOException e) {
            throw new Falha("Não foi possível iniciar o Java do jogo.\n\n" + e.getMessage());
        }
    }
}
