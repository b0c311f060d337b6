/*
 * Loads a PNG from /assets on the classpath and draws it scaled. carregar returns null both when
 * the resource is missing and when reading fails, so callers must check for null.
 */
package br.com.elravik.launcher;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.net.URL;

import javax.imageio.ImageIO;

/**
 * Uma imagem de /assets, desenhada na escala da janela.
 */
final class Sprites {
    final BufferedImage img;

    private Sprites(BufferedImage img) { this.img = img; }

    /** Null quando /assets/nome.png nao existe no jar. */
    static Sprites carregar(String nome) {
        URL url = Sprites.class.getResource("/assets/" + nome + ".png");
        if (url == null) return null;
        try {
            return new Sprites(ImageIO.read(url));
        } catch (IOException e) {
            Log.linha("falha ao carregar " + url + ": " + e);
            return null;
        }
    }

    void desenhar(Graphics2D g, int x, int y, double esc) {
        // Width and height are multiplied by esc and rounded. For example, 33 px at 1.5 gives
        // 49.5, which rounds to 50.
        g.drawImage(img, x, y, (int) Math.round(img.getWidth() * esc), (int) Math.round(img.getHeight() * esc), null);
    }
}
