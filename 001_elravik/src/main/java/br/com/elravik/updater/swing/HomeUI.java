/*
 * A frame showing a status label above a 0–100 progress bar. Both showText methods post their
 * change through invokeLater, so any thread may call them. The changes then apply on the event
 * thread in the order they were called.
 */
package br.com.elravik.updater.swing;

import java.awt.BorderLayout;
import java.awt.Dimension;

import javax.swing.BorderFactory;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;

public class HomeUI extends JFrame implements UI {

	/**
	 * The initial space gives the label its text height before the first message arrives.
	 */
	private final JLabel text = new JLabel(" ");
	private final JProgressBar progressBar = new JProgressBar(0, 100);

	public HomeUI() {
		JPanel panel = new JPanel(new BorderLayout(0, 10));
		panel.setBorder(BorderFactory.createEmptyBorder(20, 20, 20, 20));
		panel.setPreferredSize(new Dimension(480, 100));
		panel.add(text, BorderLayout.CENTER);
		panel.add(progressBar, BorderLayout.SOUTH);
		setContentPane(panel);
	}

	@Override
	public void showText(String text) {
		SwingUtilities.invokeLater(() -> this.text.setText(text));
	}

	@Override
	public void showText(String text, int progress) {
		SwingUtilities.invokeLater(() -> {
			this.text.setText(text);
			// JProgressBar clamps values outside 0–100 to the nearest bound.
			progressBar.setValue(progress);
		});
	}
}
