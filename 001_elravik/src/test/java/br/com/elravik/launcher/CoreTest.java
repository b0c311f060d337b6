/*
 * Checks the launcher's Core in a throwaway folder: nick rules, Config persistence and fallback,
 * the message verificar gives, and a real launch whose child JVM reports the nick and heap it got.
 */
package br.com.elravik.launcher;

import java.io.File;
import java.nio.file.Files;
import java.util.spi.ToolProvider;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class CoreTest {

    @TempDir
    File pasta;

    @Test
    void nickValido() {
        assertTrue(Core.nickValido("Steve_42"));
        // Two characters is below the minimum of three; the next nick has seventeen, one over
        // sixteen, and the hyphen is outside [A-Za-z0-9_].
        assertFalse(Core.nickValido("ab"));
        assertFalse(Core.nickValido("a234567890123456X"));
        assertFalse(Core.nickValido("Ste-ve"));
    }

    @Test
    void configGravaNoArquivoEDecimalUsaOPadrao() {
        File arquivo = new File(pasta, "launcher.properties");
        Config ini = new Config(arquivo);
        ini.grava("nick", "Steve");
        ini.grava("escala", "1.5");
        // Each read uses a fresh Config on the same file, so the value must have reached disk.
        assertEquals("Steve", new Config(arquivo).texto("nick", ""));
        assertEquals(1.5, new Config(arquivo).decimal("escala", 1.0));

        ini.grava("escala", "grande");
        assertEquals(1.0, new Config(arquivo).decimal("escala", 1.0));
    }

    @Test
    void verificarDizQualArquivoFaltaEOnde() throws Exception {
        Core core = new Core(pasta);
        String erro = core.verificar();
        assertTrue(erro.contains("bin/minecraft.jar") && erro.contains(pasta.getAbsolutePath()), erro);

        new File(pasta, "bin").mkdirs();
        new File(pasta, "bin/minecraft.jar").createNewFile();
        assertNull(core.verificar());
    }

    @Test
    void lancarIniciaOJogoComONickEAMemoria() throws Exception {
        // o jogo: o stand-in de stubs/ num bin/minecraft.jar
        File classes = new File(pasta, "classes");
        // The source path is relative to the working directory, so the test must run two levels
        // below the folder holding stubs/.
        ToolProvider.findFirst("javac").get().run(System.out, System.err, "-d", classes.getPath(),
                "../../stubs/net/minecraft/client/Minecraft.java");
        new File(pasta, "bin").mkdirs();
        ToolProvider.findFirst("jar").get().run(System.out, System.err, "cf", new File(pasta, "bin/minecraft.jar").getPath(),
                "-C", classes.getPath(), ".");
        Core core = new Core(pasta);

        core.lancar("Steve");
        File saida = new File(pasta, "minecraft.txt");
        // lancar returns once the process starts, so this polls up to 200 × 100 ms, about 20 s,
        // for the file the child writes in pasta.
        for (int i = 0; i < 200 && saida.length() == 0; i++) Thread.sleep(100);
        // The child runs in pasta and echoes its -Xmx, so the line carries ramMb: 2048 on a 64-bit
        // JVM, else 1024.
        assertEquals("nick=Steve heap=" + core.ramMb + "M\n", Files.readString(saida.toPath()));
    }
}
