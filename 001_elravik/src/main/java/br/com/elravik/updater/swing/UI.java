package br.com.elravik.updater.swing;

public interface UI {

	void showText(String text);

	// progress: porcentagem, de 0 a 100
	void showText(String text, int progress);
}
