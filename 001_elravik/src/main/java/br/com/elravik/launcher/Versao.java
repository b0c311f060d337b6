/*
 * Holds the launcher version number shown in the window footer.
 */
package br.com.elravik.launcher;

public final class Versao {
    public static final String NUMERO = "1.3.5";
    public static final String DATA = "2026-10-04 16:09 UTC";
    private Versao() { }
}
