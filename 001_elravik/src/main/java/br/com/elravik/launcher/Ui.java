/*
 * Draws an undecorated, fixed-size launcher window by hand from sprites, with one native text
 * field for the nick. mostrar() reads the scale, loads sprites and fonts, builds the frame and
 * wires keyboard and mouse input. Layout positions come from the B_ constants passed through S(),
 * so painting and mouse hit-testing use the same rectangles. Pressing JOGAR checks the nick, saves
 * it, disables input and runs Core.lancar on a separate thread, whose result comes back to the
 * event thread through terminou(). Input handlers set the flags btnEstado, btnOff, ocupado,
 * closeHot and minHot, and Painel reads them when it repaints.
 */
package br.com.elravik.launcher;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsEnvironment;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.font.TextAttribute;
import java.awt.geom.RoundRectangle2D;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

/**
 * Interface do ElraVik Launcher, desenhada sobre os sprites carregados de /assets.
 */
public final class Ui {

    // --- Paleta ---
    private static final Color C_GOLD = new Color(0xFF, 0xC9, 0x4A);
    private static final Color C_RULE = new Color(0x3E, 0x49, 0x3F);
    private static final Color C_LABEL = new Color(0x7E, 0x8C, 0x80);
    private static final Color C_TXT = new Color(0xE8, 0xED, 0xE6);
    private static final Color C_CUE = new Color(0x78, 0x85, 0x7A);
    private static final Color C_FIELD = new Color(0x12, 0x1A, 0x15);
    private static final Color C_BTN_TXT = new Color(0x10, 0x1A, 0x0C);
    private static final Color C_BTN_OFF = new Color(0x3C, 0x4A, 0x3A);
    private static final Color C_STATUS = new Color(0x8A, 0x97, 0x8C);
    private static final Color C_ERRO = new Color(0xE8, 0x79, 0x4A);
    private static final Color C_FOOTER = new Color(0x4E, 0x5A, 0x50);
    private static final Color C_GLIFO = new Color(0x7E, 0x8C, 0x80);

    // --- Layout (coordenadas em 1x, multiplicadas pela escala) ---
    private static final int B_CW = 420, B_CH = 600, B_MARGEM = 60, B_CONT = 300;
    /**
     * Unscaled pixel positions for a 420x600 window; the content column starts at x=60 and is 300
     * wide, leaving 60 on each side.
     */
    private static final int B_LOGOY = 30, B_WORDY = 314, B_RULEY = 324;
    private static final int B_LBLY = 360, B_FLDY = 386, B_FLDH = 48, B_BTNY = 460, B_BTNH = 56;
    private static final int B_STAY = 536, B_VERY = 564;
    private static final int B_GLIFO = 28;

    // Fator de escala da janela (config "escala"; 1.0 = tamanho original).
    private double esc = 1.0;
    /**
     * Rounds v*esc to the nearest pixel, e.g. with esc 1.25, S(420)=525 and S(9)=11 (11.25
     * rounded).
     */
    private int S(int v) { return (int) Math.round(v * esc); }

    private final Core core;
    private final boolean pronto;
    private final String erroInicial;

    private JFrame frame;
    private Painel painel;
    private JTextField campo;

    private Sprites spLogo, spBg, spBtnN, spBtnH, spBtnD, spFldN, spFldF;
    private Font fWord, fLbl, fInput, fBtn, fSta, fVer;

    /**
     * State 2 survives mouseMoved, so dragging off the button keeps the pressed look until release
     * decides the click.
     */
    private int btnEstado;       // 0 = normal, 1 = hover, 2 = pressionado
    /**
     * btnOff stops hover and clicks on the button while a launch runs; ocupado makes jogar return
     * at once and switches the label to INICIANDO.
     */
    private boolean btnOff;
    private boolean closeHot, minHot, ocupado;
    private String status, rodape;

    public Ui(Core core, boolean pronto, String erroInicial) {
        this.core = core;
        this.pronto = pronto;
        this.erroInicial = erroInicial;
    }

    /**
     * Scans every installed family name, case-insensitively, on each call; fonte calls it once or
     * twice per font it builds.
     */
    private static boolean temFamilia(String nome) {
        String[] fam = GraphicsEnvironment.getLocalGraphicsEnvironment().getAvailableFontFamilyNames();
        for (String f : fam) if (f.equalsIgnoreCase(nome)) return true;
        return false;
    }

    /** Segoe UI, com fallback para a fonte padrao. */
    private Font fonte(int tam, boolean semibold, boolean bold) {
        // The size is scaled first, so text grows with the window, e.g. 17 at esc 1.5 becomes 26
        // (25.5 rounded).
        tam = S(tam);
        if (bold) return new Font(temFamilia("Segoe UI") ? "Segoe UI" : "SansSerif", Font.BOLD, tam);
        // Prefers a dedicated semibold family; otherwise requests semibold weight through a
        // TextAttribute on the regular family.
        if (semibold) {
            if (temFamilia("Segoe UI Semibold")) return new Font("Segoe UI Semibold", Font.PLAIN, tam);
            Font b = new Font(temFamilia("Segoe UI") ? "Segoe UI" : "SansSerif", Font.PLAIN, tam);
            Map<TextAttribute, Object> a = new HashMap<TextAttribute, Object>();
            a.put(TextAttribute.WEIGHT, TextAttribute.WEIGHT_SEMIBOLD);
            return b.deriveFont(a);
        }
        return new Font(temFamilia("Segoe UI") ? "Segoe UI" : "SansSerif", Font.PLAIN, tam);
    }

    /**
     * Rectangles are rebuilt on each call from the scaled constants.
     */
    private Rectangle rcBtn() { return new Rectangle(S(B_MARGEM), S(B_BTNY), S(B_CONT), S(B_BTNH)); }
    private Rectangle rcField() { return new Rectangle(S(B_MARGEM), S(B_FLDY), S(B_CONT), S(B_FLDH)); }
    /**
     * At 1x the close box is 28x28 at (380,14); rcMin moves a copy 34 left, to x=346.
     */
    private Rectangle rcClose() { return new Rectangle(S(B_CW - 40), S(14), S(B_GLIFO), S(B_GLIFO)); }
    private Rectangle rcMin() { Rectangle r = rcClose(); r.x -= S(34); return r; }

    /** Largura de texto com espacamento entre letras. */
    private static int larguraEspacada(Graphics2D g, String s, int esp) {
        // Adds the gap after every character, the last one included, e.g. "AB" with gap 3 measures
        // wA+3+wB+3.
        FontMetrics fm = g.getFontMetrics();
        int w = 0;
        for (int i = 0; i < s.length(); i++) w += fm.charWidth(s.charAt(i)) + esp;
        return w;
    }

    /** Desenha texto letra a letra com espacamento; x informado e o inicio, não o centro. */
    private static void textoEspacado(Graphics2D g, String s, int x, int y, int esp) {
        FontMetrics fm = g.getFontMetrics();
        // Each character is drawn on its own, and the pen moves by its advance plus the gap.
        int cx = x;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            g.drawString(String.valueOf(c), cx, y);
            cx += fm.charWidth(c) + esp;
        }
    }

    /** Desenha texto centralizado na largura areaW; y e o topo do texto. */
    private void textoCentrado(Graphics2D g, String s, Font f, Color c, int y, int esp, int areaW) {
        g.setFont(f);
        g.setColor(c);
        FontMetrics fm = g.getFontMetrics();
        // Centres by x=(areaW-w)/2, e.g. areaW 420 and w 100 give x=160; adding the ascent turns
        // the top y into a baseline.
        int w = larguraEspacada(g, s, esp);
        int x = (areaW - w) / 2;
        int baseline = y + fm.getAscent();
        // With no gap the whole string is drawn in one call.
        if (esp == 0) g.drawString(s, x, baseline);
        else textoEspacado(g, s, x, baseline, esp);
    }

    public void mostrar() {
        // esc must be set before any sprite, font or rectangle is built, since all of them read
        // it; without an ini the scale stays 1.0.
        esc = core.ini != null ? core.ini.decimal("escala", 1.0) : 1.0;
        // Clamps to 0.75..3.0, e.g. 5 becomes 3.0 and gives a 1260x1800 window.
        if (esc < 0.75) esc = 0.75;
        if (esc > 3.0) esc = 3.0;

        // Each sprite may be null; every drawing site checks it, and only the background has a
        // solid-colour fallback.
        spBg = Sprites.carregar("bg");
        spLogo = Sprites.carregar("logo");
        spBtnN = Sprites.carregar("btn_n");
        spBtnH = Sprites.carregar("btn_h");
        spBtnD = Sprites.carregar("btn_d");
        spFldN = Sprites.carregar("fld_n");
        spFldF = Sprites.carregar("fld_f");

        fWord = fonte(13, true, false);
        fLbl = fonte(11, true, false);
        fInput = fonte(17, false, false);
        fBtn = fonte(17, false, true);
        fSta = fonte(12, false, false);
        fVer = fonte(11, false, false);

        // When the game is not ready the footer points at JOGAR, which then shows erroInicial
        // through jogar().
        if (pronto) {
            status = "Pronto para jogar";
            rodape = "v" + Versao.NUMERO + "   •   versão " + core.versao + "   •   " + core.ramMb
                    + " MB   •   Java " + (core.jvm64 ? 64 : 32) + " bits";
        } else {
            status = "Arquivos do jogo não encontrados";
            rodape = "v" + Versao.NUMERO + "   •   clique em JOGAR para ver os detalhes";
        }

        frame = new JFrame("ElraVik Launcher");
        frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        // With no native decorations, closing, minimizing and moving the window are handled by
        // Rato.
        frame.setUndecorated(true);
        frame.setResizable(false);
        frame.setIconImages(icones());

        painel = new Painel();
        // pack() later sizes the frame to this scaled preferred size.
        painel.setPreferredSize(new Dimension(S(B_CW), S(B_CH)));
        frame.setContentPane(painel);

        // Painel uses a null layout, so the field is placed by hand inside the field art: 16 in
        // from each side and 24 tall, centred. At 1x the field rectangle (60,386,300,48) gives
        // bounds (76,398,268,24).
        campo = new Campo();
        campo.setFont(fInput);
        Rectangle rf = rcField();
        final int pad = S(16), fh = S(24);
        campo.setBounds(rf.x + pad, rf.y + (rf.height - fh) / 2, rf.width - pad * 2, fh);
        painel.add(campo);

        // The border sprite switches between fld_f and fld_n with focus, so the panel must repaint
        // on each change.
        campo.addFocusListener(new FocusAdapter() {
            public void focusGained(FocusEvent e) { painel.repaint(); }
            public void focusLost(FocusEvent e) { painel.repaint(); }
        });
        campo.addKeyListener(new KeyAdapter() {
            public void keyPressed(KeyEvent e) {
                if (e.getKeyCode() == KeyEvent.VK_ENTER) jogar();
                if (e.getKeyCode() == KeyEvent.VK_ESCAPE) sair();
            }
        });

        // One instance serves both listener kinds, so the drag anchor set in mousePressed is seen
        // by mouseDragged.
        Rato rato = new Rato();
        painel.addMouseListener(rato);
        painel.addMouseMotionListener(rato);

        // WHEN_IN_FOCUSED_WINDOW makes Escape and Enter work whichever component holds focus.
        painel.registerKeyboardAction(new ActionListener() {
            public void actionPerformed(ActionEvent e) { sair(); }
        }, KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), JComponent.WHEN_IN_FOCUSED_WINDOW);
        painel.registerKeyboardAction(new ActionListener() {
            public void actionPerformed(ActionEvent e) { jogar(); }
        }, KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), JComponent.WHEN_IN_FOCUSED_WINDOW);

        frame.pack();
        frame.setLocationRelativeTo(null);
        // The rounded clip uses the scaled size and an 18-pixel scaled arc, so the corners follow
        // the window at any scale.
        frame.setShape(new RoundRectangle2D.Double(0, 0, S(B_CW), S(B_CH), S(18), S(18)));

        // A saved nick is filled in and selected, so typing replaces it.
        String salvo = core.ini != null ? core.ini.texto("nick", "") : "";
        if (!salvo.isEmpty()) {
            campo.setText(salvo);
            campo.selectAll();
        }
        frame.setVisible(true);
        // Focus is requested after setVisible, once the window is showing.
        campo.requestFocusInWindow();
    }

    /**
     * Centres the logo on a transparent square canvas so it is not stretched, then scales it
     * bilinearly to seven icon sizes; e.g. a 200x120 logo sits at y=40 on a 200x200 canvas.
     * Returns an empty list when the logo is missing.
     */
    private List<Image> icones() {
        List<Image> l = new ArrayList<Image>();
        if (spLogo == null) return l;
        BufferedImage img = spLogo.img;
        int lado = Math.max(img.getWidth(), img.getHeight());
        BufferedImage q = new BufferedImage(lado, lado, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = q.createGraphics();
        g.drawImage(img, (lado - img.getWidth()) / 2, (lado - img.getHeight()) / 2, null);
        g.dispose();
        for (int t : new int[] { 16, 24, 32, 48, 64, 128, 256 }) {
            BufferedImage i = new BufferedImage(t, t, BufferedImage.TYPE_INT_ARGB);
            Graphics2D gg = i.createGraphics();
            gg.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
            gg.drawImage(q, 0, 0, t, t, null);
            gg.dispose();
            l.add(i);
        }
        return l;
    }

    /**
     * Ends the whole JVM, not only the window.
     */
    private void sair() { frame.dispose(); System.exit(0); }

    private void erro(String msg) {
        JOptionPane.showMessageDialog(frame, msg, "ElraVik Launcher", JOptionPane.ERROR_MESSAGE);
    }

    /**
     * Checks run in order: the re-entry guard, the startup error when not ready, then nick
     * validation.
     */
    private void jogar() {
        if (ocupado) return;
        if (!pronto) { erro(erroInicial); return; }
        // Surrounding spaces are trimmed before validation; LimiteNick only caps the length, so
        // the allowed characters are checked by Core.nickValido.
        final String nick = campo.getText().trim();
        if (!Core.nickValido(nick)) {
            JOptionPane.showMessageDialog(frame,
                    "Nick inválido.\n\nUse de 3 a 16 caracteres, apenas letras, números e _ (underline).",
                    "ElraVik Launcher", JOptionPane.WARNING_MESSAGE);
            campo.requestFocusInWindow();
            return;
        }
        // The nick is saved before the launch starts, so it is kept even if the launch fails.
        core.ini.grava("nick", nick);
        Log.linha("JOGAR pressionado | nick=" + nick);
        // Controls are locked before the thread starts, so a second Enter or click is ignored
        // while the launch runs.
        ocupado = true;
        btnOff = true;
        campo.setEnabled(false);
        status = "Preparando os arquivos do jogo...";
        painel.repaint();

        // A Core.Falha message is shown as it is; any other RuntimeException gets a generic prefix
        // plus its toString. The result goes back through invokeLater, so terminou changes Swing
        // state only on the event thread.
        Thread t = new Thread(new Runnable() {
            public void run() {
                String falha = null;
                try { core.lancar(nick); } catch (Core.Falha f) {
                    falha = f.getMessage();
                } catch (RuntimeException e) {
                    falha = "Erro inesperado ao iniciar o jogo.\n\n" + e;
                }
                final String f = falha;
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() { terminou(f); }
                });
            }
        }, "launch");
        // A non-daemon thread keeps the JVM alive until the launch returns, unless sair calls
        // System.exit first.
        t.setDaemon(false);
        t.start();
    }

    /**
     * null means success: the status is shown, then a one-shot 1400 ms timer closes the launcher.
     * On failure the controls are unlocked and the message is shown, with newlines flattened for
     * the one-line log entry.
     */
    private void terminou(String falha) {
        if (falha == null) {
            Log.linha("jogo iniciado com sucesso");
            status = "Jogo iniciado. Bom jogo!";
            painel.repaint();
            Timer t = new Timer(1400, new ActionListener() {
                public void actionPerformed(ActionEvent e) { sair(); }
            });
            t.setRepeats(false);
            t.start();
        } else {
            ocupado = false;
            btnOff = false;
            campo.setEnabled(true);
            status = "Não foi possível iniciar o jogo.";
            painel.repaint();
            Log.linha("FALHA ao iniciar: " + falha.replace('\n', ' '));
            erro(falha);
        }
    }

    // ================= Campo de texto (borda desenhada pelo Painel) =================

    /** Limite do nick + placeholder "digite seu nick" centralizado quando vazio. */
    private final class Campo extends JTextField {
        private static final long serialVersionUID = 1L;
        /**
         * The field is transparent and borderless, so the border art drawn by Painel shows through
         * around the centred text.
         */
        Campo() {
            setOpaque(false);
            setBorder(BorderFactory.createEmptyBorder());
            setHorizontalAlignment(SwingConstants.CENTER);
            setForeground(C_TXT);
            setCaretColor(C_TXT);
            setBackground(C_FIELD);
            setDocument(new LimiteNick());
        }
        @Override protected void paintComponent(Graphics g) {
            super.paintComponent(g);
            // The placeholder is drawn only while the field is empty.
            if (!getText().isEmpty()) return;
            Graphics2D g2 = (Graphics2D) g.create();
            g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_LCD_HRGB);
            g2.setFont(getFont());
            g2.setColor(C_CUE);
            FontMetrics fm = g2.getFontMetrics();
            String cue = "digite seu nick";
            int x = (getWidth() - fm.stringWidth(cue)) / 2;
            // Centres the line box vertically, then adds the ascent to get the baseline.
            int y = (getHeight() - fm.getHeight()) / 2 + fm.getAscent();
            g2.drawString(cue, x, y);
            g2.dispose();
        }
    }

    /**
     * Caps the document at 16 characters and cuts longer inserts to the room left, e.g. with 14
     * typed, pasting "abcde" adds "ab". At 16 an insert is dropped; a null string is ignored.
     */
    private static final class LimiteNick extends PlainDocument {
        private static final long serialVersionUID = 1L;
        @Override public void insertString(int off, String s, AttributeSet a) throws BadLocationException {
            if (s == null) return;
            int falta = 16 - getLength();
            if (falta <= 0) return;
            if (s.length() > falta) s = s.substring(0, falta);
            super.insertString(off, s, a);
        }
    }

    // ================= Painel (tudo desenhado com a arte dos sprites) =================

    private final class Painel extends JPanel {
        private static final long serialVersionUID = 1L;

        /**
         * Null layout so campo keeps the bounds set in mostrar; not opaque so the rounded corners
         * stay clear.
         */
        Painel() { setOpaque(false); setLayout(null); }

        @Override protected void paintComponent(Graphics g0) {
            // Paints on a copy of the Graphics, disposed at the end, so hints and strokes do not
            // reach the child field; the order below sets what lies on top.
            Graphics2D g = (Graphics2D) g0.create();
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_LCD_HRGB);
            g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
            g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
            g.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_PURE);
            int W = getWidth();

            // Fundo.
            if (spBg != null) spBg.desenhar(g, 0, 0, esc);
            else { g.setColor(new Color(0x12, 0x19, 0x14)); g.fillRect(0, 0, W, getHeight()); }

            // Botoes da barra de titulo (canto superior direito).
            glifoFechar(g, rcClose(), closeHot ? C_GOLD : C_GLIFO);
            glifoMin(g, rcMin(), minHot ? C_GOLD : C_GLIFO);

            // Logotipo.
            if (spLogo != null) spLogo.desenhar(g, S(B_MARGEM), S(B_LOGOY), esc);

            // LAUNCHER com espacamento e linhas laterais.
            textoCentrado(g, "LAUNCHER", fWord, C_GOLD, S(B_WORDY), S(6), W);
            g.setColor(C_RULE);
            g.setStroke(new BasicStroke(1f));
            int ry = S(B_RULEY);
            // At 1x the rules run 60..148 and 272..360 on both sides of the centred LAUNCHER word.
            g.drawLine(S(B_MARGEM), ry, S(148), ry);
            g.drawLine(S(B_MARGEM + B_CONT - 88), ry, S(B_MARGEM + B_CONT), ry);

            // Rotulo SEU NICK.
            g.setFont(fLbl);
            g.setColor(C_LABEL);
            FontMetrics fm = g.getFontMetrics();
            textoEspacado(g, "SEU NICK", S(B_MARGEM), S(B_LBLY) + fm.getAscent(), S(2));

            // Campo de texto (nativo) com a borda/brilho da arte; varia com o foco.
            Sprites caixa = (campo != null && campo.hasFocus()) ? spFldF : spFldN;
            if (caixa != null) caixa.desenhar(g, S(B_MARGEM), S(B_FLDY), esc);

            // Botao JOGAR pintado em textura.
            Sprites btn = spBtnN;
            // Pressed takes priority; hover is shown only while the button is enabled.
            if (btnEstado == 2) btn = spBtnD;
            else if (btnEstado == 1 && !btnOff) btn = spBtnH;
            if (btn != null) btn.desenhar(g, S(B_MARGEM), S(B_BTNY), esc);

            Rectangle rb = rcBtn();
            g.setFont(fBtn);
            g.setColor(btnOff ? C_BTN_OFF : C_BTN_TXT);
            FontMetrics fb = g.getFontMetrics();
            String labBtn = ocupado ? "INICIANDO" : "JOGAR";
            int esp = S(3);
            int wb = larguraEspacada(g, labBtn, esp);
            // Centres the text's line box inside the button rectangle.
            int tyb = rb.y + (rb.height - fb.getHeight()) / 2 + fb.getAscent();
            int dy = btnEstado == 2 ? S(1) : 0; // afunda o texto no clique
            textoEspacado(g, labBtn, rb.x + (rb.width - wb) / 2, tyb + dy, esp);

            // Status e rodape centralizados.
            textoCentrado(g, status, fSta, pronto ? C_STATUS : C_ERRO, S(B_STAY), 0, W);
            textoCentrado(g, rodape, fVer, C_FOOTER, S(B_VERY), 0, W);

            g.dispose();
        }

        /* Glifos vetoriais desenhados dentro do seu retangulo, sem depender de fontes. */
        private void glifoFechar(Graphics2D g, Rectangle r, Color cor) {
            g.setColor(cor);
            // The stroke is 2 scaled pixels wide, never under 1; inset m=S(9) leaves a 10-pixel
            // cross in the 28-pixel box at 1x.
            g.setStroke(new BasicStroke(Math.max(1f, (float) (2.0 * esc)), BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER));
            int m = S(9);
            g.drawLine(r.x + m, r.y + m, r.x + r.width - m, r.y + r.height - m);
            g.drawLine(r.x + r.width - m, r.y + m, r.x + m, r.y + r.height - m);
        }

        private void glifoMin(Graphics2D g, Rectangle r, Color cor) {
            g.setColor(cor);
            g.setStroke(new BasicStroke(Math.max(1f, (float) (2.0 * esc)), BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER));
            int m = S(9);
            // The dash sits 3 scaled pixels below the box centre.
            int y = r.y + r.height / 2 + S(3);
            g.drawLine(r.x + m, y, r.x + r.width - m, y);
        }
    }

    // ================= Entrada do rato: hover, clique no botao, minimizar/fechar, arrastar =================

    private final class Rato extends MouseAdapter {
        /**
         * The press point in panel coordinates; null means no drag is under way.
         */
        private Point arraste;

        @Override public void mouseMoved(MouseEvent e) {
            int x = e.getX(), y = e.getY();
            boolean btn = !btnOff && rcBtn().contains(x, y);
            boolean cl = rcClose().contains(x, y);
            boolean mn = rcMin().contains(x, y);
            // Keeps state 2 while pressed so release can still decide the click.
            int novo = btnEstado == 2 ? 2 : (btn ? 1 : 0);
            if (novo != btnEstado || cl != closeHot || mn != minHot) {
                btnEstado = novo; closeHot = cl; minHot = mn;
                painel.repaint();
            }
            // The cursor is updated on every move, even when no repaint is needed.
            painel.setCursor(Cursor.getPredefinedCursor((btn || cl || mn) ? Cursor.HAND_CURSOR : Cursor.DEFAULT_CURSOR));
        }

        /**
         * Leaving the panel clears pressed state too, so a release outside then does nothing.
         */
        @Override public void mouseExited(MouseEvent e) {
            btnEstado = 0; closeHot = false; minHot = false;
            painel.repaint();
        }

        /**
         * Checked in order: close, minimize, button; any other press outside the field starts a
         * drag. The field rectangle includes the padding around campo, so presses on its border
         * art do not move the window.
         */
        @Override public void mousePressed(MouseEvent e) {
            int x = e.getX(), y = e.getY();
            if (rcClose().contains(x, y)) { sair(); return; }
            if (rcMin().contains(x, y)) { frame.setState(Frame.ICONIFIED); return; }
            if (!btnOff && rcBtn().contains(x, y)) { btnEstado = 2; painel.repaint(); return; }
            if (!rcField().contains(x, y)) arraste = e.getPoint();
        }

        /**
         * The panel moves with the frame, so the event point stays relative to the anchor and the
         * frame follows the pointer by that offset.
         */
        @Override public void mouseDragged(MouseEvent e) {
            if (arraste == null) return;
            Point p = frame.getLocation();
            frame.setLocation(p.x + e.getX() - arraste.x, p.y + e.getY() - arraste.y);
        }

        /**
         * A click fires only when a press on the button is released inside it; releasing outside
         * cancels it.
         */
        @Override public void mouseReleased(MouseEvent e) {
            arraste = null;
            if (btnEstado != 2) return;
            boolean dentro = rcBtn().contains(e.getX(), e.getY());
            btnEstado = dentro ? 1 : 0;
            painel.repaint();
            if (dentro) jogar();
        }
    }
}
