/*
 * Shows the given text in an undecorated window: light-gray panel, black line border, 10-pixel
 * padding, sized to fit and centered on screen.
 */
package de.ixnelin.dc.util;

import java.awt.Color;
import java.awt.GridBagLayout;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JWindow;

/**
 * A splash window to display some information
 */
public class SplashWindow extends JWindow {
	public SplashWindow(String text) {
		JPanel p=new JPanel(new GridBagLayout());
		p.setBorder( BorderFactory.createCompoundBorder(
			BorderFactory.createLineBorder(Color.black),
			BorderFactory.createEmptyBorder(10,10,10,10)
		) );
		p.setBackground(new Color(250,250,250));
		p.add(new JLabel(text),GBC.std());
		setContentPane(p);
		pack();
		setLocationRelativeTo(null);
	}
}
